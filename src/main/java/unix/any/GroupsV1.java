/*
 * Reads /etc/group into two row sets, one of groups (name, GID) and one of memberships (GID,
 * user), then adds each /etc/passwd user to its primary group. executeV2 resets the shared lists,
 * and innerExecute puts a header row of column names into each message before either file is read.
 * The group pass must run before the passwd pass, because the passwd pass relies on memberGuid and
 * notExcludedGuids, which the group pass fills. The GROUPS and EXCLUDE parameters filter groups by
 * name, and primary-group rows are written only for GIDs of groups that were kept. Failures are
 * returned as error messages instead of being thrown.
 */
package unix.any;

import any.common.CollectorException;
import any.common.InputFixableStreamReader;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class GroupsV1 extends CollectorV2 {		
	private static final int RELEASE=3;
	/**
	 * Order matters: index 0 is the groups table and index 1 the membership table, and messages
	 * and TABLE_DEFINITION use the same indexes.
	 */
	private static final String[] TABLENAME={"UNIX_GROUPS_V1","UNIX_GROUP_MEMBERS_V1"};
	private static final String DESCRIPTION="Description: Collects group and group member information from the /etc/group file.";
	private static final CollectorTable.Column[][] TABLE_DEFINITION={
		{new CollectorTable.Column("GROUP_NAME",Types.VARCHAR,50), 
		 new CollectorTable.Column("GID",Types.BIGINT,0)},
		{new CollectorTable.Column("GID",Types.BIGINT,0), 
		 new CollectorTable.Column("USER_NAME",Types.VARCHAR,32)}
	};
	private static final String[] COMPATIBLE_OS={"LINUX","SUNOS","HP-UX","AIX"};
	
	private static final String DEFAULT_FILENAME="/etc/group";
	private static final String DEFAULT_PRIMARY_GROUP_FILE="/etc/passwd";
	private static final String COMMENT_CHAR="#";
	private static final char FIELD_SEPARATOR=':';
	private static final String USER_SEPARATOR_CHAR=",";
	/**
	 * Index 0 names the group-name filter list and index 1 the flag read by getExcludeParam.
	 */
	private static final String[] PARAMETERS={"GROUPS", "EXCLUDE"};
	/**
	 * Holds one "user - gid" key per membership row taken from /etc/group, such as "alice - 100",
	 * so the passwd pass can skip users already listed in that group.
	 */
	private ArrayList  memberGuid = new ArrayList();
	/**
	 * Holds the Long GIDs of groups that passed the filter and parsed, so the passwd pass adds
	 * users only to these groups.
	 */
	private ArrayList  notExcludedGuids = new ArrayList();
	
	
	public String[] getCompatibleOS(){
		return COMPATIBLE_OS;
	}
	
	public int getReleaseNumber(){
		return RELEASE;
    }
	
	public String getDescription(){
		return DESCRIPTION;
    }
	
	public Vector getParameters(){
		Vector parms= new Vector();
		parms.addAll(Arrays.asList(PARAMETERS));
		return parms;
    }
	
	public CollectorV2.CollectorTable[] getTables(){
		// Column order here sets the order of the header row that innerExecute writes, and row
		// arrays must follow the same order.
		CollectorV2.CollectorTable[] tables=new CollectorTable[TABLENAME.length];
		for (int i=0;i<TABLENAME.length;i++){
			tables[i]=new CollectorTable(TABLENAME[i]);
			for (int j=0;j<TABLE_DEFINITION[i].length;j++){
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	public Message[] executeV2(){
		Message[] messages=null;
		// Resetting here stops a reused instance from carrying keys and GIDs over from an earlier
		// run.
		memberGuid=new ArrayList();
		notExcludedGuids=new ArrayList();
		try {
			messages=innerExecute();
		} catch (CollectorException ce) {
			messages=ce.getErrorMessages(this);
		} catch (Exception e) {
			messages=CollectorException.createErrorMessagesFromException(this,e);
		}
		return messages;
	}
	
	private Message[] innerExecute() throws CollectorException{
		entry(this,"executeV2");
		// Each message starts with a String array of column names as its first data element, and
		// data rows follow it.
		Message[] messages=new Message[TABLENAME.length];
		Vector cols[]=new Vector[TABLENAME.length];
		CollectorV2.CollectorTable[] tables=getTables();
		for (int j=0;j<TABLENAME.length;j++){
			messages[j]=new Message(TABLENAME[j]);
			cols[j]=tables[j].getColumns();
			String[] cdef=new String[cols[j].size()];
			for (int k=0;k<cols[j].size();k++){
				cdef[k]=((CollectorTable.Column)cols[j].elementAt(k)).getName();
			}
			messages[j].getDataVector().addElement(cdef);
		}
		// The group pass must come first, because it fills the lists the passwd pass reads.
		processGroupsFile(messages);
		processPasswdFile(messages);
		return messages;
	}
	
	private void processPasswdFile(Message[] messages) throws CollectorException{
		BufferedReader in=null;
		String str="";
		boolean error=true;
		Vector tokens=null;
		File file=new File(DEFAULT_PRIMARY_GROUP_FILE);
		try {
			if (file.exists()) {
				in=new BufferedReader(new InputFixableStreamReader(new FileInputStream(file),'?'));
			}else{
				logMessage("HCVHC0011W","com.ibm.jac.msg.CollectorMessages","File {0} does not exist.",new Object[]{DEFAULT_PRIMARY_GROUP_FILE});
				return;
			}
			// Each line is trimmed first, so indented comments and whitespace-only lines are
			// skipped too.
			while ((str=in.readLine())!=null){
				str=str.trim();
				if ((!str.startsWith(COMMENT_CHAR))&&(str.length()!=0)) {
					tokens=getAllTokens(str,FIELD_SEPARATOR);
					// A passwd entry counts only with exactly seven fields, a non-blank user
					// name and a numeric primary GID in field 3.
					if ((tokens.size()!=7)||(((String)tokens.elementAt(0)).trim().length()==0)){
						logMessage("HCVUA0100W","unix.any.GroupsV1Messages", "An entry that is not valid was found in the group configuration file: {0}. The unrecognized entry is: {1}.",new Object[]{DEFAULT_PRIMARY_GROUP_FILE,str});
					}else{
						String userName=((String) tokens.elementAt(0)).trim();
						Long guid;
						try {
							// In the standard passwd layout field 3 is the primary GID, so
							// "bob:x:1001:100:Bob:/home/bob:/bin/sh" yields GID 100.
							guid = new Long(((String)tokens.elementAt(3)).trim());
						}catch (NumberFormatException nfe){
							logMessage("HCVUA0100W","unix.any.GroupsV1Messages", "An entry that is not valid was found in the group configuration file: {0}. The unrecognized entry is: {1}.",new Object[]{DEFAULT_PRIMARY_GROUP_FILE,str});
							continue;
						}
						// Set once any line parses, even if no row is added, so the warning below
						// means only that no line was valid.
						error=false;

						// add the user to its primary group unless already listed as a member of it
						if ((!memberGuid.contains(userName+" - "+guid.toString())) && (notExcludedGuids.contains(guid))){
									messages[1].getDataVector().add(new Object[]{guid,userName});
						}
									
					}
				}
			}
		}catch(IOException e) {
			stackTrace(e,this,"processPasswdFile");
			throw new CollectorException("HCVHC0001E","com.ibm.jac.msg.CollectorMessages","An error occurred opening the file {0}.",new Object[]{DEFAULT_PRIMARY_GROUP_FILE});
		}finally{
			// A failure on close is only traced, so it cannot hide the rows already collected.
			if(in!=null) { try {in.close();} catch(Exception e) {stackTrace(e,this,"processPasswdFile");} }
		}
		if (error){
			logMessage("HCVHC0029W","com.ibm.jac.msg.CollectorMessages","The file {0} exists but does not contain any valid data.",new Object[]{DEFAULT_PRIMARY_GROUP_FILE});
		}	
	}
	
	private void processGroupsFile(Message[] messages) throws CollectorException {
		BufferedReader in=null;
		String str="";
		boolean error=true;
		Vector tokens=null;
		File file=new File(DEFAULT_FILENAME);
		try {
			if (file.exists()) {
				in=new BufferedReader(new InputFixableStreamReader(new FileInputStream(file),'?'));
			}else{
				logMessage("HCVHC0011W","com.ibm.jac.msg.CollectorMessages","File {0} does not exist.",new Object[]{DEFAULT_FILENAME});
				return;
			}
			while ((str=in.readLine())!=null){
				str=str.trim();
				if ((!str.startsWith(COMMENT_CHAR))&&(str.length()!=0)) {
					// The row is filled in two steps and added only after the GID parses, so a bad
					// GID leaves no partial row.
					Object[] row=new Object[2];
					tokens=getAllTokens(str,FIELD_SEPARATOR);
					// A group line must have exactly four fields (name:password:gid:members). A
					// trailing colon adds a fifth empty field and the line is rejected.
					if ((tokens.size()!=4)||(((String)tokens.elementAt(0)).trim().length()==0)){
						logMessage("HCVUA0100W","unix.any.GroupsV1Messages", "An entry that is not valid was found in the group configuration file: {0}. The unrecognized entry is: {1}.",new Object[]{DEFAULT_FILENAME,str});
					}else{
						String group=((String) tokens.elementAt(0)).trim();
						// check if group excluded
						if (excludeGroup(group))
							continue;
						row[0]=group;

						Long guid=null;
						try {
							guid = new Long(((String)tokens.elementAt(2)).trim());
							row[1]=guid;
							notExcludedGuids.add(guid);
						}catch (NumberFormatException nfe){
							logMessage("HCVUA0100W","unix.any.GroupsV1Messages", "An entry that is not valid was found in the group configuration file: {0}. The unrecognized entry is: {1}.",new Object[]{DEFAULT_FILENAME,str});
                           	continue;
						}
						error=false;
						messages[0].getDataVector().addElement(row);
						String groups=((String)tokens.elementAt(3)).trim();
						// An empty member list still keeps the group row but adds no membership
						// rows.
						if (groups.length()==0) continue;
						// StringTokenizer drops empty pieces and each name is trimmed, so "alice,,
						// bob" with GID 100 gives (100,"alice") and (100,"bob").
						StringTokenizer st=new StringTokenizer(groups,USER_SEPARATOR_CHAR);
						while (st.hasMoreTokens()){
							Object[] memrow=new Object[2];
							memrow[0]=row[1];
							String username=st.nextToken();
							memrow[1]=username.trim();
							messages[1].getDataVector().addElement(memrow);
							// The key uses the trimmed name so that it matches the trimmed passwd
							// user name.
							memberGuid.add(username.trim() + " - " + guid.toString());
						}
					}					
				}
			}
		}catch(IOException e) {
			stackTrace(e,this,"processGroupsFile");
			throw new CollectorException("HCVHC0001E","com.ibm.jac.msg.CollectorMessages","An error occurred opening the file {0}.",new Object[]{DEFAULT_FILENAME});
		}finally{
			if(in!=null) { try {in.close();} catch(Exception e) {stackTrace(e,this,"processGroupsFile");} }
		}
		if (error){
			logMessage("HCVHC0029W","com.ibm.jac.msg.CollectorMessages","The file {0} exists but does not contain any valid data.",new Object[]{DEFAULT_FILENAME});
		}
	}
	
	/**
	 * Splits on every separator and keeps empty fields, which StringTokenizer would drop. "a::b:"
	 * gives "a", "", "b", "" because the last remainder, even when empty, is added once no
	 * separator is left. The field-count checks depend on this.
	 */
	private static Vector getAllTokens(String strin,char separator){
		Vector v=new Vector();
		String str=strin;
		int pos=0;
		boolean fini=false;
		try{
			while (fini==false){
				pos=str.indexOf(separator);
				if (pos<0){
					v.add(str);
					fini=true;
				} else {
					v.add(str.substring(0,pos));
					str=str.substring(pos+1);
				}
			}
		}catch (IndexOutOfBoundsException iobe){}
		return v;
	}
	
	private boolean excludeGroup(String groupName){
		// All values of the GROUPS parameter, handed to excludeVector with the exclude flag.
		Vector groups=getParameterValues(PARAMETERS[0]);
		return excludeVector(groupName,groups);
	}
	
	/**
	 * With EXCLUDE true, listed names are dropped. Otherwise only listed names are kept. An empty
	 * list, or one of blank entries only, keeps everything. Matching ignores case, and blank
	 * entries are skipped.
	 */
	private boolean excludeVector(String value,Vector container){
		boolean exclude=getExcludeParam();
		// With no GROUPS values, every group is kept whatever EXCLUDE says.
		if (container.isEmpty()) return false;
		boolean listed=false;
		for (Enumeration e=container.elements();e.hasMoreElements();){
			String test=(String) e.nextElement();
			if (test==null || test.trim().length()==0) continue;
			listed=true;
			// A match returns the flag itself. With GROUPS={"staff"} and EXCLUDE=true, "staff" is
			// dropped and "wheel" kept. With EXCLUDE false, "staff" is kept and "wheel" dropped by
			// the return below.
			if (value.equalsIgnoreCase(test)) return exclude;
		}
		return listed && !exclude;
	}

    private boolean getExcludeParam(){
		boolean excludeBoolean = false;
		String parm = null;
		// A missing EXCLUDE parameter means false, so a GROUPS list then acts as an include list.
		if (getParameterValues(PARAMETERS[1]).isEmpty()) return excludeBoolean;
		parm=(String) getParameterValues(PARAMETERS[1]).get(0);
		// Only the first value counts, and only "true", "yes" or "1" in any case turn exclusion
		// on. Any other value, null included, means false.
		if ((parm!=null) && ((parm.equalsIgnoreCase("true")) || (parm.equalsIgnoreCase("yes")) || (parm.equalsIgnoreCase("1")))) {
		   excludeBoolean=true;
		} else {
    	  excludeBoolean = false;
		} 
	    return excludeBoolean;
		
	}
}
