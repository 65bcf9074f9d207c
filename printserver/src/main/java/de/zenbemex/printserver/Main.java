/*
 * Runs as a Java Service Wrapper listener. start reads five positional arguments into Parameters
 * (config folder, error folder, file folder, delay and attempt count), starts the config watcher
 * thread, and returns without waiting for it.
 */
package de.zenbemex.printserver;

import java.io.File;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class Main implements WrapperListener {

	private FileSystemWatcher m_watcher;

	private Main() {
	}

	public Integer start(String[] args) {		

		// args needs at least five entries; with fewer, an ArrayIndexOutOfBoundsException is
		// thrown, and a non-numeric delay or count throws NumberFormatException.
		Parameters.setConfigFolder(new File(args[0]));
		Parameters.setErrorFolder(new File(args[1]));
		Parameters.setFileFolder(new File(args[2]));
		
		Parameters.setDelayTime(Integer.parseInt(args[3]));
		Parameters.setVersuche(Integer.parseInt(args[4]));
		
		System.out.println("DELAY = "+ Parameters.getDelayTime());
		System.out.println("VERSUCHE = "+ Parameters.getVersuche());
		
		
		m_watcher = new FileSystemWatcher();
	
		try {
			m_watcher.start();			
		}
		catch (Exception e) {
		}
		System.out.println("STARTED");
		// A null return tells the wrapper that startup succeeded.
		return null;
	}

	public int stop(int exitCode) {
		return exitCode;
	}

	public void controlEvent(int event) {
		// Every control event stops the JVM with code 0, except a user logoff while running as a
		// service or while logoffs are set to be ignored.
		if ((event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT) || (!WrapperManager.isLaunchedAsService() && !WrapperManager.isIgnoreUserLogoffs())) {
			WrapperManager.stop(0);
		}
	}

	public static void main(String[] args) {
		WrapperManager.start(new Main(), args);
	}
}
