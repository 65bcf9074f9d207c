/*
 * Service entry point run under the Java Service Wrapper: main hands control to WrapperManager,
 * which then calls start with the command-line arguments. start copies seven arguments into the
 * static Parameters before it launches the folder watcher thread, so every later read sees them;
 * stop returns the exit code unchanged.
 */
package de.zenbemex.pdfdownloader;

import java.io.File;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class Main implements WrapperListener
{
	private Main()
	{

	} // ENDE Main() ---

	private FileSystemWatcher m_watcher;

	@Override
	public Integer start(final String[] args)
	{
		// Needs at least seven arguments in this fixed order: download, error, file, config and
		// test folders, then delay and number of attempts.
		Parameters.setDownloadFolder(new File(args[0]));

		Parameters.setErrorFolder(new File(args[1]));

		Parameters.setFileFolder(new File(args[2]));

		Parameters.setConfigFolder(new File(args[3]));

		Parameters.setTestFolder(new File(args[4]));

		// A non-numeric value throws NumberFormatException, and 0 falls back to the getter
		// default.
		Parameters.setDelayTime(Integer.parseInt(args[5]));
		Parameters.setVersuche(Integer.parseInt(args[6]));

		System.out.println("DELAY = " + Parameters.getDelayTime());
		System.out.println("VERSUCHE = " + Parameters.getVersuche());

		this.m_watcher = new FileSystemWatcher();
		try
		{
			this.m_watcher.start();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
		System.out.println("STARTED");
		// Returning null tells the wrapper that startup succeeded and the JVM should keep running.
		return null;
	}

	@Override
	public int stop(final int exitCode)
	{
		return exitCode;
	}

	@Override
	public void controlEvent(final int event)
	{
		if (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs()))
		{
			// Ignore
		}
		else
		{
			WrapperManager.stop(0);
		}
	}

	public static void main(final String[] args)
	{
		WrapperManager.start(new Main(), args);
	}
}
