/*
 * Drives the PDF downloader in its own JVM against a local HTTP server that serves two generated
 * PDFs, one and two pages long. Jobs are moved into the download folder. The tests check that each
 * PDF lands byte for byte in the files and test folders with a property file in the config folder.
 * They also check that unreadable entries leave Downloader_ error files and are not rescanned, and
 * that a print server reading the same config and files folders prints both jobs exactly once.
 */
package de.zenbemex.pdfdownloader;

import static de.zenbemex.Dienst.geschrieben;
import static de.zenbemex.Dienst.jobs;
import static de.zenbemex.Dienst.lade;
import static de.zenbemex.Dienst.pdf;
import static de.zenbemex.Dienst.warte;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import de.zenbemex.Dienst;

class PdfDownloaderTest {

	@TempDir
	Path m_tmp;
	Path m_download, m_error, m_files, m_config, m_test, m_drucker;
	HttpServer m_server;
	Map<String, byte[]> m_pdfs;
	/**
	 * Delay in milliseconds before each response; it is volatile because the server's handler
	 * thread reads what the test thread sets.
	 */
	volatile int m_wartezeit;

	@BeforeEach
	void ordner() throws Exception {
		for (String name : new String[] { "download", "error", "files", "config", "test", "drucker/Zebra" }) {
			Files.createDirectories(m_tmp.resolve(name));
		}
		m_download = m_tmp.resolve("download");
		m_error = m_tmp.resolve("error");
		m_files = m_tmp.resolve("files");
		m_config = m_tmp.resolve("config");
		m_test = m_tmp.resolve("test");
		m_drucker = m_tmp.resolve("drucker");
		m_pdfs = Map.of("/eins.pdf", pdf(1), "/zwei.pdf", pdf(2));
		// Port 0 lets the system pick a free port, which the job URLs read back from getAddress.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			// Only /eins.pdf and /zwei.pdf have a body in m_pdfs, and the jobs built by legeJobsAb
			// ask for exactly these paths.
			byte[] pdf = m_pdfs.get(exchange.getRequestURI().getPath());
			try {
				Thread.sleep(m_wartezeit);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, pdf.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(pdf);
			}
		});
		m_server.start();
	}

	@AfterEach
	void stoppeServer() {
		m_server.stop(0);
	}

	private Dienst starteDownloader() throws Exception {
		return Dienst.starte(m_drucker, Main.class, m_tmp.resolve("downloader.log"), m_download, m_error, m_files, m_config, m_test, 50, 3);
	}

	/** Drops the job files together: written beside the folder, then moved in with any other job there. */
	private void legeJobsAb(String... namen) throws Exception {
		for (String name : namen) {
			// Writing beside the download folder and then moving the file means the downloader
			// never sees a half-written job. JOBNUMMER is the name's length, so it is 4 for both
			// eins and zwei.
			Files.writeString(m_tmp.resolve(name + ".job"), "STATUS=open\nPDFNAME=" + name + "\nURL=http://127.0.0.1:" + m_server.getAddress().getPort() + "/"
					+ name + ".pdf\nPRINTERNAME=Zebra\nJOBNUMMER=" + name.length() + "\nSPOOLNAME=WEB\nPDFEMULATE=false\nCOPIES=1\nZEBRAPRINT=false\n");
		}
		// The glob also picks up any *.job left in the temp folder beforehand, such as ohne.job.
		try (DirectoryStream<Path> jobs = Files.newDirectoryStream(m_tmp, "*.job")) {
			for (Path job : jobs) {
				Files.move(job, m_download.resolve(job.getFileName()));
			}
		}
	}

	@Test
	void downloadsEachJobAndWritesItsPropertyFile() throws Exception {
		// A job without a usable URL keeps none of the others from being downloaded.
		Files.writeString(m_tmp.resolve("ohne.job"), "STATUS=open\nPDFNAME=ohne\nURL=keine Adresse\n");
		try (Dienst downloader = starteDownloader()) {
			legeJobsAb("eins", "zwei");
			warte(() -> geschrieben(m_config.resolve("eins.property")) && geschrieben(m_config.resolve("zwei.property")), "Property-Dateien");
		}
		for (String name : new String[] { "eins", "zwei" }) {
			assertArrayEquals(m_pdfs.get("/" + name + ".pdf"), Files.readAllBytes(m_files.resolve(name + ".pdf")));
			assertArrayEquals(m_pdfs.get("/" + name + ".pdf"), Files.readAllBytes(m_test.resolve(name + ".pdf")));
			// The property file drops URL, appends .pdf to PDFNAME and turns STATUS open into
			// false.
			assertEquals(Map.of("STATUS", "false", "PRINTERNAME", "Zebra", "JOBNUMMER", "" + name.length(), "PDFNAME", name + ".pdf", "SPOOLNAME", "WEB",
					"PDFEMULATE", "false", "COPIES", "1", "ZEBRAPRINT", "false"), lade(m_config.resolve(name + ".property")));
		}
		// Every job file, ohne.job included, has been removed from the download folder.
		assertEquals(0, m_download.toFile().list().length);
	}

	@Test
	void reportsEntryThatCannotBeOpenedOrRead() throws Exception {
		// A folder with content stays in the download folder.
		Files.createDirectories(m_tmp.resolve("kaputt").resolve("inhalt"));
		Files.writeString(m_tmp.resolve("pfad.job"), "STATUS=open\nPDFNAME=C:\\users\\auftrag\n");
		try (Dienst downloader = starteDownloader()) {
			Files.move(m_tmp.resolve("kaputt"), m_download.resolve("kaputt"));
			Files.move(m_tmp.resolve("pfad.job"), m_download.resolve("pfad.job"));
			// Each failed entry gets an error file named Downloader_ plus its own name.
			warte(() -> geschrieben(m_error.resolve("Downloader_kaputt")) && geschrieben(m_error.resolve("Downloader_pfad.job")), "Fehlerdateien");
			// Without a change in the download folder it is not scanned again.
			Thread.sleep(500);
			FileTime vorher = Files.getLastModifiedTime(m_error.resolve("Downloader_kaputt"));
			Thread.sleep(1000);
			assertEquals(vorher, Files.getLastModifiedTime(m_error.resolve("Downloader_kaputt")));
		}
		for (String name : new String[] { "Downloader_kaputt", "Downloader_pfad.job" }) {
			assertEquals("ERROR : Dokumentenfehler", lade(m_error.resolve(name)).getProperty("STATUS DOWNLOAD"));
		}
		// The folder stays in place, while the unreadable job file is removed.
		assertEquals(List.of("kaputt"), List.of(m_download.toFile().list()));
	}

	@Test
	void printsJobsTogetherWithThePrintServerWhenDownloadsAreSlow() throws Exception {
		// Each HTTP response is held back 500 ms, so both services run side by side while the
		// downloads are under way.
		m_wartezeit = 500;
		// The print server reads the downloader's config folder and shares its files folder, so
		// the property files the downloader writes become its print jobs.
		try (Dienst printserver = Dienst.starte(m_drucker, de.zenbemex.printserver.Main.class, m_tmp.resolve("printserver.log"), m_config, m_error, m_files, 50, 3);
				Dienst downloader = starteDownloader()) {
			legeJobsAb("eins", "zwei");
			warte(() -> jobs(m_drucker.resolve("Zebra")).size() == 2 && m_files.toFile().list().length == 0, "beide gedruckt");
			// The extra second lets a late duplicate print or error file show up before the counts
			// are checked.
			Thread.sleep(1000);
		}
		assertEquals(0, m_error.toFile().list().length, String.join(",", m_error.toFile().list()));
		assertEquals(2, jobs(m_drucker.resolve("Zebra")).size());
	}
}
