package de.zenbemex.printserver;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import org.tanukisoftware.wrapper.WrapperManager;

public class FileSystemWatcher extends Thread {

	public void startWatcher() throws Exception {
		WatchService watchService = FileSystems.getDefault().newWatchService();
		PropertyDaten propertyDaten = new PropertyDaten();
		
		WatchKey key = Paths.get(Parameters.getConfigFolder().toURI()).register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY);

		// Load once, because only later changes raise events. Watching began first, so a file
		// that arrives in between is not missed.
		propertyDaten.loadConfigDatein();

		while (true) {
			// Any create or modify event reloads every config file, and the key must be reset or
			// it stops delivering events. Its events are taken first, as pending ones would
			// re-queue it at once.
			key = watchService.take();
			TimeUnit.MILLISECONDS.sleep(25);
			key.pollEvents();
			if (key != null) propertyDaten.loadConfigDatein();

			key.reset();
		}
	}

	public static void main(String[] args) {

	}

	@Override
	public void run() {

		try {
			startWatcher();
		}
		catch (Exception e) {
			e.printStackTrace();
			// A service whose folder is not watched does nothing, so it stops with an error code.
			WrapperManager.stop(1);
		}
	}
}
