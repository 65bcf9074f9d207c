/*
 * Runs the print server and the PDF downloader as separate JVMs through Dienst and checks how they
 * end. After SIGTERM both must exit with 0. When their first folder argument does not exist, both
 * must exit on their own with 1 within 20 seconds.
 */
package de.zenbemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StopTest {

	@TempDir
	Path m_tmp;

	/** Without Main.controlEvent stopping the JVM, SIGTERM would end it with 143. */
	@Test
	void bothServicesStopThroughControlEvent() throws Exception {
		Path ordner = Files.createDirectory(m_tmp.resolve("ordner"));
		// One folder serves as every folder argument and as the printer folder, and the two
		// numbers follow the folders in each argument list.
		try (Dienst printserver = Dienst.starte(ordner, de.zenbemex.printserver.Main.class, m_tmp.resolve("printserver.log"), ordner, ordner, ordner, 50, 3);
				Dienst downloader = Dienst.starte(ordner, de.zenbemex.pdfdownloader.Main.class, m_tmp.resolve("downloader.log"), ordner, ordner, ordner, ordner, ordner, 50, 3)) {
			assertEquals(0, printserver.stoppe());
			assertEquals(0, downloader.stoppe());
		}
	}

	/** A service that cannot watch its folder stops with an error code instead of idling. */
	@Test
	void bothServicesStopWithAnErrorWhenTheirFolderIsMissing() throws Exception {
		Path fehlt = m_tmp.resolve("fehlt");
		Process printserver = Dienst.prozess(m_tmp, de.zenbemex.printserver.Main.class, m_tmp.resolve("printserver.log"), fehlt, m_tmp, m_tmp, 50, 3);
		Process downloader = Dienst.prozess(m_tmp, de.zenbemex.pdfdownloader.Main.class, m_tmp.resolve("downloader.log"), fehlt, m_tmp, m_tmp, m_tmp, m_tmp, 50, 3);
		try {
			// waitFor returns false on timeout, so a service that idles instead of exiting fails
			// here rather than hanging the test.
			assertTrue(printserver.waitFor(20, TimeUnit.SECONDS));
			assertTrue(downloader.waitFor(20, TimeUnit.SECONDS));
			assertEquals(1, printserver.exitValue());
			assertEquals(1, downloader.exitValue());
		} finally {
			printserver.destroyForcibly();
			downloader.destroyForcibly();
		}
	}
}
