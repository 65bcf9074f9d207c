/*
 * Stand-in for the Java Service Wrapper's WrapperListener: the callbacks that WrapperManager
 * (the stand-in beside it) makes on the application. Not the wrapper's own code.
 */
package org.tanukisoftware.wrapper;

public interface WrapperListener {

	Integer start(String[] args);

	int stop(int exitCode);

	void controlEvent(int event);
}
