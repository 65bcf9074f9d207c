package de.zenbemex.printserver;

import static de.zenbemex.Dienst.geschrieben;
import static de.zenbemex.Dienst.jobs;
import static de.zenbemex.Dienst.pdf;
import static de.zenbemex.Dienst.warte;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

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

	private void job(String name, String pdfname, String... keys) throws Exception {
		String text = "PRINTERNAME=Zebra\nJOBNUMMER=4711\nSPOOLNAME=LAGER\nPDFNAME=" + pdfname + "\n" + String.join("\n", keys);
		Files.writeString(m_tmp.resolve(name), text);
		Files.move(m_tmp.resolve(name), m_config.resolve(name));
	}

	private static Properties lade(Path datei) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(datei.toFile())) {
			props.load(in);
		}
		return props;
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
			warte(() -> jobs(m_drucker.resolve("Zebra")).size() == 4 && jobs(m_drucker.resolve("Alpha")).size() == 1, "alle Jobs gedruckt");
			warte(() -> m_files.toFile().list().length == 0 && m_config.toFile().list().length == 0, "Dateien geloescht");
		}
		List<String> zebra = jobs(m_drucker.resolve("Zebra"));
		String roh = "name=LAGER     4711 flavor=application/octet-stream media=iso-a5 copies=1 bytes=" + pdf.length;
		assertEquals(2, zebra.stream().filter(zeile -> zeile.contains(roh)).count(), zebra.toString());
		assertTrue(zebra.stream().anyMatch(zeile -> zeile.contains("flavor=java.awt.print.Pageable media=iso-a4 copies=1 pages=2")), zebra.toString());
		String etikett = zebra.stream().filter(zeile -> zeile.contains("bytes=" + zpl.length)).findFirst().orElseThrow();
		assertArrayEquals(zpl, Files.readAllBytes(m_drucker.resolve("Zebra").resolve(etikett.split(" ")[0] + ".raw")));
		assertTrue(jobs(m_drucker.resolve("Alpha")).get(0).contains("flavor=java.awt.print.Pageable media=iso-a4 copies=1 pages=2"));
		assertTrue(Files.exists(m_drucker.resolve("Alpha").resolve("job1-page2.png")));
		assertEquals(0, m_error.toFile().list().length);
	}

	@Test
	void reportsJobsItCannotPrint() throws Exception {
		Files.write(m_tmp.resolve("fremd.pdf"), pdf(1));
		try (Dienst dienst = starte()) {
			job("fehlt.property", "fehlt.pdf");
			job("fremd.property", "../fremd.pdf");
			Files.createDirectory(m_config.resolve("ordner.property"));
			warte(() -> geschrieben(m_error.resolve("fehlt.property")) && geschrieben(m_error.resolve("fremd.property"))
					&& geschrieben(m_error.resolve("ordner.property")) && m_config.toFile().list().length == 0, "drei Fehlerdateien");
		}
		Properties fehlt = lade(m_error.resolve("fehlt.property"));
		assertEquals("ERROR : Dokument nicht gefunden!", fehlt.getProperty("STATUS"));
		assertEquals("Zebra", fehlt.getProperty("PRINTERNAME"));
		assertEquals("4711", fehlt.getProperty("JOBNUMMER"));
		assertEquals("LAGER", fehlt.getProperty("SPOOLNAME"));
		assertEquals(m_files + "/fehlt.pdf", fehlt.getProperty("PDFNAME"));
		for (String name : new String[] { "fremd.property", "ordner.property" }) {
			Properties fehler = lade(m_error.resolve(name));
			assertEquals("ERROR : Dokument nicht gefunden!", fehler.getProperty("STATUS"));
			assertEquals(1, fehler.size(), name);
		}
		assertTrue(Files.exists(m_tmp.resolve("fremd.pdf")));
		assertEquals(List.of(), jobs(m_drucker.resolve("Zebra")));
	}
}
