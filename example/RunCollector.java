/*
 * Runs one GroupsV1 collection from the command line as a host would. Each NAME=VALUE argument is
 * added to that parameter's values before the run. The collector's description, release, OS list,
 * parameters and table definitions are printed next. Each message the run returns is then printed,
 * either as an ERROR line or as its table name followed by tab-separated rows.
 */
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

import java.sql.JDBCType;
import java.util.Arrays;
import java.util.Vector;
import java.util.stream.Collectors;

import unix.any.GroupsV1;

/**
 * Does the host agent's part for one run of GroupsV1:
 * java -cp target/classes RunCollector [NAME=VALUE ...]
 */
public class RunCollector {
	public static void main(String[] args){
		GroupsV1 collector=new GroupsV1();
		for (String arg : args){
			// The name ends at the first '=', so A=b=c gives name A and value b=c. An argument
			// with no '=' makes indexOf return -1, and substring then throws.
			String name=arg.substring(0,arg.indexOf('='));
			Vector values=collector.getParameterValues(name);
			values.add(arg.substring(name.length()+1));
			// Storing the vector back after each add lets repeated NAME=... arguments pile up as
			// several values of one parameter.
			collector.setParameterValues(name,values);
		}
		System.out.println(collector.getDescription());
		System.out.println("Release: "+collector.getReleaseNumber());
		System.out.println("Compatible OS: "+String.join(" ",collector.getCompatibleOS()));
		System.out.println("Parameters: "+String.join(" ",collector.getParameters()));
		for (CollectorTable table : collector.getTables()){
			StringBuilder definition=new StringBuilder("Table "+table.getName()+":");
			for (Object o : table.getColumns()){
				CollectorTable.Column column=(CollectorTable.Column) o;
				// JDBCType.valueOf maps the java.sql.Types code to its name, such as VARCHAR, and
				// throws IllegalArgumentException for a code it does not know.
				definition.append(" "+column.getName()+" "+JDBCType.valueOf(column.getSqlType())+"("+column.getSize()+")");
			}
			System.out.println(definition);
		}
		for (Message message : collector.executeV2()){
			// A non-null id marks an error message, which holds no rows, so only its id and text
			// are printed.
			if (message.getMessageId()!=null){
				System.out.println("ERROR "+message.getMessageId()+" "+message.getMessageText());
				continue;
			}
			System.out.println(message.getTableName());
			for (Object row : message.getDataVector()){
				// Each row is an Object array. A null cell prints as "null" through
				// String.valueOf.
				System.out.println(Arrays.stream((Object[]) row).map(String::valueOf).collect(Collectors.joining("\t")));
			}
		}
	}
}
