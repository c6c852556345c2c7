// Stand-in for the collector host framework, which cannot be had here: not the real one.
package com.ibm.jac;

/** The type the host knows every collector by. */
public interface Collector {
	void logMessage(String id, String bundle, String defaultText, Object[] args);

	void stackTrace(Throwable t, Object source, String method);
}
