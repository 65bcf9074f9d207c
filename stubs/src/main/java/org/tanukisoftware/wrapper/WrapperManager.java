/*
 * Stand-in for the Java Service Wrapper's WrapperManager, which Maven Central serves only in a
 * version without isIgnoreUserLogoffs(). It plays the host for a start from the console: it
 * calls the listener's start, hands Ctrl-C (SIGINT) and SIGTERM to the listener as control
 * events, and ends the JVM with the listener's stop result. It is not a service and ignores no
 * logoffs. Not the wrapper's own code.
 */
package org.tanukisoftware.wrapper;

import sun.misc.Signal;

public final class WrapperManager {

	public static final int WRAPPER_CTRL_C_EVENT = 1;
	public static final int WRAPPER_CTRL_LOGOFF_EVENT = 2;
	public static final int WRAPPER_CTRL_TERM_EVENT = 3;

	private static WrapperListener m_listener;

	private WrapperManager() {
	}

	public static void start(WrapperListener listener, String[] args) {
		m_listener = listener;
		Signal.handle(new Signal("INT"), signal -> listener.controlEvent(WRAPPER_CTRL_C_EVENT));
		Signal.handle(new Signal("TERM"), signal -> listener.controlEvent(WRAPPER_CTRL_TERM_EVENT));
		Integer exitCode = listener.start(args);
		if (exitCode != null) {
			stop(exitCode);
		}
	}

	public static void stop(int exitCode) {
		System.exit(m_listener.stop(exitCode));
	}

	public static boolean isLaunchedAsService() {
		return false;
	}

	public static boolean isIgnoreUserLogoffs() {
		return false;
	}
}
