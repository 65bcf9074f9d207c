package de.zenbemex.printserver;

import java.io.File;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Entry point run under the Java Service Wrapper, which calls start, stop and controlEvent.
 */
public class Main implements WrapperListener {
	
	/**
	 * Created in start; stop never touches it.
	 */
	private FileSystemWatcher m_watcher;
	
    private Main() {
    }

    /**
     * The start method is called when the WrapperManager is signalled by the
     *  native wrapper code that it can start its application.  This
     *  method call is expected to return, so a new thread should be launched
     *  if necessary.
     *
     * @param args List of arguments used to initialize the application.
     *
     * @return Any error code if the application should exit on completion
     *         of the start method.  If there were no problems then this
     *         method should return null.
     */
    public Integer start(final String[] args) {
        // Initialize the application
    	Parameters.setConfigFolder(new File(args[0]));
        // Arguments are positional: config folder, error folder, file folder, delay, attempts.
        // Fewer than five throws ArrayIndexOutOfBoundsException.
        Parameters.setErrorFolder(new File(args[1]));
        Parameters.setFileFolder(new File(args[2]));
    	// The delay and attempt arguments must parse as plain integers, otherwise
    	// NumberFormatException leaves start.
    	Parameters.setDelayTime(Integer.parseInt(args[3]));
    	Parameters.setVersuche(Integer.parseInt(args[4]));
    	
    	System.out.println("DELAY = " + Parameters.getDelayTime());
    	System.out.println("VERSUCHE = " + Parameters.getVersuche());
    	
    	m_watcher = new FileSystemWatcher();
    	
    	try {
			m_watcher.start();
		} catch (Exception e) {
			// The watcher fails on its own thread, and there it stops the service.
		}
    	
        // Printed even when the watcher failed to start.
        System.out.println("STARTED");

        // Start the application.  If the JVM was launched from the native
        //  Wrapper then the application will wait for the native Wrapper to
        //  call the application's stop method.  Otherwise the application
        //  will exit.
        return null;
    }

    /**
     * Called when the application is shutting down.  The Wrapper assumes that
     *  this method will return fairly quickly.  If the shutdown code code
     *  could potentially take a long time, then WrapperManager.signalStopping()
     *  should be called to extend the timeout period.  If for some reason,
     *  the stop method can not return, then it must call
     *  WrapperManager.stopped() to avoid warning messages from the Wrapper.
     *
     * @param exitCode The suggested exit code that will be returned to the OS
     *                  when the JVM exits.
     *
     * @return The exit code to actually return to the OS.  In most cases, this
     *         should just be the value of exitCode, however the user code has
     *         the option of changing the exit code if there are any problems
     *         during shutdown.
     */
    public int stop(final int exitCode) {
        // Return the exit code to the Wrapper so it can be returned to the
        //  O/S.  In general, this value should just be the same as the int
        //  passed into the method, but the user code has the option of changing
        //  the exit code here if there was a problem during shutdown.
        return exitCode;
    }

    /**
     * Called whenever the native wrapper code traps a system control signal
     *  against the Java process.  It is up to the callback to take any actions
     *  necessary.  Possible values are: WrapperManager.WRAPPER_CTRL_C_EVENT,
     *    WRAPPER_CTRL_CLOSE_EVENT, WRAPPER_CTRL_LOGOFF_EVENT, or
     *    WRAPPER_CTRL_SHUTDOWN_EVENT
     *
     * @param event The system control signal.
     */
    public void controlEvent(final int event) {
        // A logoff is ignored only when running as a service or when logoffs are set to be
        // ignored. Every other event stops the JVM with exit code 0.
        if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT) && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs())) {
            // Ignore
        } else {
            WrapperManager.stop(0);
            // Will not get here.
        }
    }

    /**
     *
     * @param args List of arguments used to initialize the application.
     */
    public static void main(final String[] args) {
        // Start the application.  If the JVM was launched from the native
        //  Wrapper then the application will wait for the native Wrapper to
        //  call the application's start method.  Otherwise the start method
        //  will be called immediately.
        WrapperManager.start(new Main(), args);
    }
}
