// Stand-in for the collector host framework, which cannot be had here: not the real one.
package com.ibm.jac;

import java.util.Vector;

/** The rows of one table, or an error in their place. */
public class Message {
	private final String tableName;
	private final Vector dataVector=new Vector();
	private String messageId;
	private String messageText;

	public Message(String tableName){
		this.tableName=tableName;
	}

	public static Message createErrorMessage(String messageId, String messageText){
		Message message=new Message(null);
		message.messageId=messageId;
		message.messageText=messageText;
		return message;
	}

	public String getTableName(){
		return tableName;
	}

	public Vector getDataVector(){
		return dataVector;
	}

	/** The error's id, or null where the message holds rows. */
	public String getMessageId(){
		return messageId;
	}

	public String getMessageText(){
		return messageText;
	}
}
