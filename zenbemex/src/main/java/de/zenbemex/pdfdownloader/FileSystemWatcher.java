package de.zenbemex.pdfdownloader;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Thread that rescans the download folder whenever an entry in it is created or modified.
 */
public class FileSystemWatcher extends Thread
{
	public void startWatcher() throws Exception
	{
		// Dateisystem holen
		final WatchService watchService = FileSystems.getDefault().newWatchService();
		// Properties-Klasse Daten laden
		final PropertyDaten propertyDaten = new PropertyDaten();

		// Watching begins before the files already present are processed once, so a file that
		// arrives in between still raises an event.
		WatchKey watchKey = Paths.get(Parameters.getDownloadFolder().toURI()).register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
		propertyDaten.loadConfigDatein();

		while (true)
		{

			watchKey = watchService.take();
			TimeUnit.MILLISECONDS.sleep(25);
			// Events left pending would re-queue the key at once on reset, and the folder would be
			// rescanned without end.
			watchKey.pollEvents();
			if (watchKey != null)
			{
				propertyDaten.loadConfigDatein();
			}
			// Without reset the key stops queuing events, and take() would block forever.
			watchKey.reset();
		}
	} // ENDE startWatcher() ---

	public static void main(final String[] args)
	{

	} // ENDE main(final String[] args) ---

	@Override
	public void run()
	{
		try
		{
			this.startWatcher();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
			// A service whose folder is not watched does nothing, so it stops with an error code.
			WrapperManager.stop(1);
		}

	} // ENDE run() ---

} // ENDE public class FileSystemWatcher extends Thread --
