/*
 * Runs the print server in its own JVM over temporary config, error and files folders. The printer
 * folders Alpha and Zebra sit under the folder handed over as zenbemex.drucker. Each job is
 * written outside the config folder and then moved in whole. The tests then read the printers'
 * jobs.log lines, the files each job leaves beside them, and the error folder. One test covers
 * every print path and the clearing of files and config, while the other covers each kind of
 * unprintable job and the error file it leaves.
 */
package de.zenbemex.printserver;

import static de.zenbemex.Dienst.jobs;
import static de.zenbemex.Dienst.lade;
import static de.zenbemex.Dienst.pdf;
import static de.zenbemex.Dienst.warte;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.zenbemex.Dienst;

class PrintServerTest {

	@TempDir
	Path m_tmp;
	Path m_config, m_error, m_files, m_drucker;

	@BeforeEach
	void ordner() throws Exception {
		m_config = Files.createDirectory(m_tmp.resolve("config"));
		m_error = Files.createDirectory(m_tmp.resolve("error"));
		m_files = Files.createDirectory(m_tmp.resolve("files"));
		m_drucker = Files.createDirectory(m_tmp.resolve("drucker"));
		// Alpha is the default printer, the first by name.
		Files.createDirectory(m_drucker.resolve("Alpha"));
		Files.createDirectory(m_drucker.resolve("Zebra"));
	}

	private Dienst starte() throws Exception {
		return Dienst.starte(m_drucker, Main.class, m_tmp.resolve("printserver.log"), m_config, m_error, m_files, 50, 3);
	}

	/**
	 * Every job names Zebra, job 4711 and spool LAGER. Extra keys are appended one per line, and a
	 * later PRINTERNAME overrides the first because Properties keeps the last value of a key.
	 */
	private void job(String name, String pdfname, String... keys) throws Exception {
		String text = "PRINTERNAME=Zebra\nJOBNUMMER=4711\nSPOOLNAME=LAGER\nPDFNAME=" + pdfname + "\n" + String.join("\n", keys);
		Files.writeString(m_tmp.resolve(name), text);
		Files.move(m_tmp.resolve(name), m_config.resolve(name));
	}

	@Test
	void printsEachKindOfJobAndDeletesItsFiles() throws Exception {
		byte[] pdf = pdf(2);
		byte[] zpl = "^XA^FO50,50^FDHallo^FS^XZ".getBytes();
		Files.write(m_files.resolve("roh.pdf"), pdf);
		Files.write(m_files.resolve("emuliert.pdf"), pdf);
		Files.write(m_files.resolve("zebra.pdf"), pdf);
		Files.write(m_files.resolve("etikett.zpl"), zpl);
		try (Dienst dienst = starte()) {
			job("roh.property", "roh.pdf", "COPIES=2", "MEDIASIZE=ISO_A5");
			job("emuliert.property", "emuliert.pdf", "PDFEMULATE=true");
			job("zebra.property", "zebra.pdf", "ZEBRAPRINT=true");
			job("etikett.property", "etikett.zpl");
			// Five lines are expected on Zebra: two for roh with COPIES=2, and one each for
			// emuliert, zebra and etikett.
			warte(() -> jobs(m_drucker.resolve("Zebra")).size() == 5, "alle Jobs gedruckt");
			// Then waits until every PDF, the ZPL file and every config file has been deleted.
			warte(() -> m_files.toFile().list().length == 0 && m_config.toFile().list().length == 0, "Dateien geloescht");
		}
		List<String> zebra = jobs(m_drucker.resolve("Zebra"));
		// The spool name is padded to ten characters before the job number, so LAGER is followed
		// by five spaces and then 4711. A raw job goes out as octet-stream, and MEDIASIZE ISO_A5
		// becomes iso-a5. Its two copies appear as two lines with copies=1 each.
		String roh = "name=LAGER     4711 flavor=application/octet-stream media=iso-a5 copies=1 bytes=" + pdf.length;
		assertEquals(2, zebra.stream().filter(zeile -> zeile.contains(roh)).count(), zebra.toString());
		// ZEBRAPRINT and PDFEMULATE both render on the named printer.
		assertEquals(2, zebra.stream().filter(zeile -> zeile.contains("flavor=java.awt.print.Pageable media=iso-a4 copies=1 pages=2")).count(), zebra.toString());
		// The ZPL file is sent raw too, and its line is found by its byte count.
		String etikett = zebra.stream().filter(zeile -> zeile.contains("bytes=" + zpl.length)).findFirst().orElseThrow();
		// The first word of a jobs.log line names the job, and the printer folder keeps the raw
		// bytes under that name plus .raw.
		assertArrayEquals(zpl, Files.readAllBytes(m_drucker.resolve("Zebra").resolve(etikett.split(" ")[0] + ".raw")));
		try (Stream<Path> seiten = Files.list(m_drucker.resolve("Zebra"))) {
			// The emulated job and the Zebra job both render the two-page PDF, and each leaves a
			// file for its second page.
			assertEquals(2, seiten.filter(seite -> seite.toString().endsWith("-page2.png")).count());
		}
		// Nothing goes to Alpha, the default printer, so every job used its PRINTERNAME.
		assertEquals(List.of(), jobs(m_drucker.resolve("Alpha")));
		assertEquals(0, m_error.toFile().list().length);
	}

	@Test
	void reportsJobsItCannotPrint() throws Exception {
		Files.write(m_tmp.resolve("fremd.pdf"), pdf(1));
		Files.write(m_files.resolve("da.pdf"), pdf(1));
		// A folder with content stays in the config folder.
		Files.createDirectories(m_tmp.resolve("ordner.property").resolve("inhalt"));
		try (Dienst dienst = starte()) {
			job("fehlt.property", "fehlt.pdf");
			// ../fremd.pdf resolves to the temp folder, outside the files folder.
			job("fremd.property", "../fremd.pdf");
			// COPIES=zwei is not a number.
			job("kopien.property", "da.pdf", "COPIES=zwei");
			job("niemand.property", "da.pdf", "PRINTERNAME=Niemand");
			// A job with no other key than its missing PDF.
			Files.writeString(m_tmp.resolve("nurpdf.property"), "PDFNAME=nurpdf.pdf\n");
			Files.move(m_tmp.resolve("nurpdf.property"), m_config.resolve("nurpdf.property"));
			Files.move(m_tmp.resolve("ordner.property"), m_config.resolve("ordner.property"));
			String[] namen = { "fehlt.property", "fremd.property", "kopien.property", "niemand.property", "nurpdf.property", "ordner.property" };
			// Waits until all six error files have content and only the folder is left in the
			// config folder.
			warte(() -> Stream.of(namen).allMatch(name -> m_error.resolve(name).toFile().length() > 0) && m_config.toFile().list().length == 1, "sechs Fehlerdateien");
			// Without a change in the config folder it is not scanned again.
			Thread.sleep(500);
			FileTime vorher = Files.getLastModifiedTime(m_error.resolve("ordner.property"));
			Thread.sleep(1000);
			assertEquals(vorher, Files.getLastModifiedTime(m_error.resolve("ordner.property")));
		}
		Properties fehlt = lade(m_error.resolve("fehlt.property"));
		assertEquals("ERROR : Dokument nicht gefunden!", fehlt.getProperty("STATUS"));
		assertEquals("Zebra", fehlt.getProperty("PRINTERNAME"));
		assertEquals("4711", fehlt.getProperty("JOBNUMMER"));
		assertEquals("LAGER", fehlt.getProperty("SPOOLNAME"));
		// The expected path joins folder and name with /, which matches File.separator on
		// Unix-like systems.
		assertEquals(m_files + "/fehlt.pdf", fehlt.getProperty("PDFNAME"));
		Properties niemand = lade(m_error.resolve("niemand.property"));
		assertEquals("ERROR : Drucker nicht gefunden!", niemand.getProperty("STATUS"));
		assertEquals("Niemand", niemand.getProperty("PRINTERNAME"));
		assertEquals("ERROR : Dokument nicht gefunden!", lade(m_error.resolve("nurpdf.property")).getProperty("STATUS"));
		// These three jobs leave an error file with STATUS as its only key.
		for (String name : new String[] { "fremd.property", "kopien.property", "ordner.property" }) {
			Properties fehler = lade(m_error.resolve(name));
			assertEquals("ERROR : Dokument nicht gefunden!", fehler.getProperty("STATUS"));
			assertEquals(1, fehler.size(), name);
		}
		// The PDF outside the files folder is not deleted.
		assertTrue(Files.exists(m_tmp.resolve("fremd.pdf")));
		assertEquals(List.of(), jobs(m_drucker.resolve("Zebra")));
	}
}
