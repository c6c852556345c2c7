package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error that ends a collector's run: executeV2 returns it as an error message in place of rows.
 */
public class CollectorException extends Exception {
	private static final String UNEXPECTED_ID="HCVHC0000E";
	private static final String UNEXPECTED_TEXT="An unexpected error occurred: {0}.";
	private final String id;
	private final String bundle;
	private final String defaultText;
	private final Object[] args;

	public CollectorException(String id, String bundle, String defaultText, Object[] args){
		super(id);
		this.id=id;
		this.bundle=bundle;
		this.defaultText=defaultText;
		this.args=args;
	}

	/** Logs this error and returns it as the one message of the run. */
	public Message[] getErrorMessages(Collector collector){
		collector.logMessage(id,bundle,defaultText,args);
		String text=defaultText;
		try {
			text=ResourceBundle.getBundle(bundle).getString(id);
		} catch (MissingResourceException e) {}
		return new Message[]{Message.createErrorMessage(id,MessageFormat.format(text,args))};
	}

	/** Logs the stack trace of any other exception and returns an error message with its text. */
	public static Message[] createErrorMessagesFromException(Collector collector, Exception e){
		collector.stackTrace(e,collector,"executeV2");
		return new CollectorException(UNEXPECTED_ID,"com.ibm.jac.msg.CollectorMessages",UNEXPECTED_TEXT,new Object[]{e.toString()}).getErrorMessages(collector);
	}
}
