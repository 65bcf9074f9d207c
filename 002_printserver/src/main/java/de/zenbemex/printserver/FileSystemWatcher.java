package de.zenbemex.printserver;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

public class FileSystemWatcher extends Thread {

	public void startWatcher() throws Exception {
		WatchService watchService = FileSystems.getDefault().newWatchService();
		PropertyDaten propertyDaten = new PropertyDaten();
		
		// Load once before watching, because only later changes raise events.
		propertyDaten.loadConfigDatein();

		WatchKey key = Paths.get(Parameters.getConfigFolder().toURI()).register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY);

		while (true) {
			// Any create or modify event reloads every config file, and the key must be reset or
			// it stops delivering events.
			key = watchService.take();
			TimeUnit.MILLISECONDS.sleep(25);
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
		}
	}
}
