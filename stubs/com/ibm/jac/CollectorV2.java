// Stand-in for the collector host framework, which cannot be had here: not the real one.
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class CollectorV2 implements Collector {
	private final Map<String,Vector> parameters=new HashMap<>();

	public abstract String[] getCompatibleOS();

	public abstract int getReleaseNumber();

	public abstract String getDescription();

	public abstract Vector getParameters();

	public abstract CollectorTable[] getTables();

	public abstract Message[] executeV2();

	/** The values the host set under this name, empty when none. */
	public Vector getParameterValues(String name){
		Vector values=parameters.get(name);
		return values==null ? new Vector() : values;
	}

	public void setParameterValues(String name, Vector values){
		parameters.put(name,values);
	}

	public void logMessage(String id, String bundle, String defaultText, Object[] args){
		String text=defaultText;
		try {
			text=ResourceBundle.getBundle(bundle).getString(id);
		} catch (MissingResourceException e) {}
		System.err.println(id+" "+MessageFormat.format(text,args));
	}

	public void entry(Object source, String method){
		System.err.println("ENTRY "+source.getClass().getName()+"."+method);
	}

	public void stackTrace(Throwable t, Object source, String method){
		System.err.println("EXCEPTION "+source.getClass().getName()+"."+method);
		t.printStackTrace();
	}

	public static class CollectorTable {
		private final String name;
		private final Vector columns=new Vector();

		public CollectorTable(String name){
			this.name=name;
		}

		public String getName(){
			return name;
		}

		public void addColumn(Column column){
			columns.add(column);
		}

		public Vector getColumns(){
			return columns;
		}

		public static class Column {
			private final String name;
			private final int sqlType;
			private final int size;

			public Column(String name, int sqlType, int size){
				this.name=name;
				this.sqlType=sqlType;
				this.size=size;
			}

			public String getName(){
				return name;
			}

			public int getSqlType(){
				return sqlType;
			}

			public int getSize(){
				return size;
			}
		}
	}
}
