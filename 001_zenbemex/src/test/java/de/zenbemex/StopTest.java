package de.zenbemex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StopTest {

	@TempDir
	Path m_tmp;

	/** Without Main.controlEvent stopping the JVM, SIGTERM would end it with 143. */
	@Test
	void bothServicesStopThroughControlEvent() throws Exception {
		Path ordner = Files.createDirectory(m_tmp.resolve("ordner"));
		try (Dienst printserver = Dienst.starte(ordner, de.zenbemex.printserver.Main.class, m_tmp.resolve("printserver.log"), ordner, ordner, ordner, 50, 3);
				Dienst downloader = Dienst.starte(ordner, de.zenbemex.pdfdownloader.Main.class, m_tmp.resolve("downloader.log"), ordner, ordner, ordner, ordner, ordner, 50, 3)) {
			assertEquals(0, printserver.stoppe());
			assertEquals(0, downloader.stoppe());
		}
	}
}
