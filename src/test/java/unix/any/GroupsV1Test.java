/*
 * Tests GroupsV1 against this machine's real /etc files, against GROUPS and EXCLUDE filters on a
 * reused collector, and against crafted, missing or unreadable /etc files. The last of these run
 * the RunCollector example in a child process with /etc bind-mounted inside a private mount
 * namespace. They need unshare and mount rights and a built target/classes.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupsV1Test {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Joins each row's cells with '/', so the header row reads "GROUP_NAME/GID" and a group root
	 * with gid 0 reads "root/0".
	 */
	private static List<String> rows(Message message){
		return ((Vector<?>) message.getDataVector()).stream()
			.map(row -> Arrays.stream((Object[]) row).map(String::valueOf).collect(Collectors.joining("/")))
			.collect(Collectors.toList());
	}

	private static Message[] run(GroupsV1 collector, String groups, String exclude){
		// split with limit -1 keeps trailing empty strings, so "ROOT," gives the two values "ROOT"
		// and "". A null argument sets an empty vector, meaning no values.
		collector.setParameterValues("GROUPS",groups==null ? new Vector() : new Vector(Arrays.asList(groups.split(",",-1))));
		collector.setParameterValues("EXCLUDE",exclude==null ? new Vector() : new Vector(Arrays.asList(exclude)));
		return collector.executeV2();
	}

	@Test
	public void collectsThisMachinesFiles(){
		// Assumes the machine has a group root with gid 0 and a user root listed under gid 0. The
		// first row of each table holds the column names.
		Message[] messages=new GroupsV1().executeV2();
		assertEquals("UNIX_GROUPS_V1",messages[0].getTableName());
		assertEquals("UNIX_GROUP_MEMBERS_V1",messages[1].getTableName());
		assertEquals("GROUP_NAME/GID",rows(messages[0]).get(0));
		assertEquals("GID/USER_NAME",rows(messages[1]).get(0));
		assertTrue(rows(messages[0]).contains("root/0"));
		assertTrue(rows(messages[1]).contains("0/root"));
	}

	@Test
	public void filtersGroupsOnEachRun(){
		GroupsV1 collector=new GroupsV1();
		// Expects the name match to ignore case and the empty value to add nothing, so only root/0
		// is left and every member row has gid 0.
		Message[] messages=run(collector,"ROOT,",null);
		assertEquals(Arrays.asList("GROUP_NAME/GID","root/0"),rows(messages[0]));
		assertTrue(rows(messages[1]).stream().skip(1).allMatch(row -> row.startsWith("0/")));
		// Reusing the collector checks that the earlier filter does not carry over. With EXCLUDE
		// set, the named group is dropped instead of kept.
		messages=run(collector,"root","yes");
		assertFalse(rows(messages[0]).contains("root/0"));
		assertFalse(rows(messages[1]).stream().anyMatch(row -> row.startsWith("0/")));
		messages=run(collector,"",null);
		assertTrue(rows(messages[0]).contains("root/0"));
	}

	/** Runs the example in a private mount namespace where the shell command has set up /etc. */
	private String runExample(String setup) throws Exception {
		String java=System.getProperty("java.home")+"/bin/java";
		// unshare -m gives the shell its own mount namespace, so the bind mounts leave the host's
		// /etc alone. exec makes the exit status java's own, and stderr goes to a file so log
		// lines stay out of the compared output.
		Process p=new ProcessBuilder("unshare","-m","sh","-c",setup+" && exec \""+java+"\" -cp target/classes RunCollector")
			.redirectError(tmp.newFile()).start();
		// Reading all of stdout before waitFor keeps a child with a full pipe from blocking
		// forever.
		String out=new String(p.getInputStream().readAllBytes());
		assertEquals(0,p.waitFor());
		return out;
	}

	@Test
	public void readsCraftedFiles() throws Exception {
		String out=runExample("mount --bind src/test/resources/group /etc/group && mount --bind src/test/resources/passwd /etc/passwd");
		// The comparison starts at the first table name, skipping the description and definition
		// lines.
		assertEquals("UNIX_GROUPS_V1\nGROUP_NAME\tGID\nstaff\t50\nempty\t60\npair\t70\nself\t80\ncaf?\t90\n"
			+"UNIX_GROUP_MEMBERS_V1\nGID\tUSER_NAME\n50\talice\n50\tbob\n70\ta\n70\tb\n80\tcarol\n60\teve\n",
			out.substring(out.indexOf("\nUNIX_GROUPS_V1\n")+1));
	}

	/** Runs the example over a copy of /etc whose given file is removed, or made a directory. */
	private String runWithout(String file, boolean directory) throws Exception {
		// The folder's etc subpath does not exist yet, so cp -a copies /etc to exactly that path.
		String etc=tmp.newFolder()+"/etc";
		// With directory set, the file is replaced by a directory of the same name, so opening it
		// fails instead of finding nothing.
		String remove=" && rm "+etc+"/"+file+(directory ? " && mkdir "+etc+"/"+file : "");
		return runExample("cp -a /etc "+etc+remove+" && mount --bind "+etc+" /etc");
	}

	@Test
	public void warnsOfAMissingFileAndReportsAnUnreadableOne() throws Exception {
		String out=runWithout("group",false);
		// The last definition line ends in ")". A missing group file still yields both tables with
		// only their header rows and no error.
		assertTrue(out, out.endsWith(")\nUNIX_GROUPS_V1\nGROUP_NAME\tGID\nUNIX_GROUP_MEMBERS_V1\nGID\tUSER_NAME\n"));
		out=runWithout("passwd",false);
		assertTrue(out, out.contains("\nroot\t0\n") && !out.contains("ERROR"));
		out=runWithout("group",true);
		// A directory in place of the file ends the run with HCVHC0001E as its only message.
		assertTrue(out, out.endsWith(")\nERROR HCVHC0001E An error occurred opening the file /etc/group.\n"));
	}
}
