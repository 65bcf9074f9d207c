/*
 * Calls Printer directly in the test JVM. Each test sets the folders on Parameters and the printer
 * folder through the system property zenbemex.drucker before any Printer is made. start() is
 * checked as soon as it returns, for a PDF job, for unreadable config files, and for a missing PDF
 * or printer. A last test prints a PDF loaded from a file URI.
 */
package de.zenbemex.printserver;

import static de.zenbemex.Dienst.jobs;
import static de.zenbemex.Dienst.lade;
import static de.zenbemex.Dienst.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinterTest {

	@TempDir
	Path m_tmp;
	Path m_config, m_error, m_files, m_drucker;

	@BeforeEach
	void ordner() throws Exception {
		m_config = Files.createDirectory(m_tmp.resolve("config"));
		m_error = Files.createDirectory(m_tmp.resolve("error"));
		m_files = Files.createDirectory(m_tmp.resolve("files"));
		// createDirectories returns drucker/Alpha, so getParent yields the printer folder, with
		// Alpha as its only printer.
		m_drucker = Files.createDirectories(m_tmp.resolve("drucker/Alpha")).getParent();
		// The system property and the Parameters folders are static, so they are set again before
		// every test.
		System.setProperty("zenbemex.drucker", m_drucker.toString());
		Parameters.setConfigFolder(m_config.toFile());
		Parameters.setErrorFolder(m_error.toFile());
		Parameters.setFileFolder(m_files.toFile());
	}

	private void config(String name, String pdfname, String printer) throws Exception {
		Files.writeString(m_config.resolve(name), "STATUS=open\nPDFNAME=" + pdfname + "\nPRINTERNAME=" + printer + "\nJOBNUMMER=7\nSPOOLNAME=API\n");
	}

	private String status(String name) throws Exception {
		return lade(m_error.resolve(name)).getProperty("STATUS");
	}

	@Test
	void startPrintsOpenConfigFileAsPdf() throws Exception {
		byte[] pdf = pdf(1);
		Files.write(m_files.resolve("a.pdf"), pdf);
		config("a.property", "a.pdf", "Alpha");
		// Config files without STATUS or with a malformed escape are left unprinted, and the
		// others are still printed.
		Files.writeString(m_config.resolve("ohnestatus.property"), "PDFNAME=a.pdf\nPRINTERNAME=Alpha\n");
		Files.writeString(m_config.resolve("pfad.property"), "STATUS=open\nPDFNAME=C:\\users\\a.pdf\n");
		new Printer().start();
		// Only a.property is printed, as job1. The spool name is padded to ten characters, API
		// plus seven spaces, before the job number 7. The PDF goes out as application/pdf with no
		// media and one copy.
		assertEquals(List.of("job1 name=API       7 flavor=application/pdf media=null copies=1 bytes=" + pdf.length), jobs(m_drucker.resolve("Alpha")));
		// The config files without STATUS and with the bad escape are deleted as well.
		assertEquals(0, m_config.toFile().list().length);
		assertEquals(0, m_files.toFile().list().length);
	}

	@Test
	void startReportsMissingPdfAndMissingPrinter() throws Exception {
		Files.write(m_files.resolve("b.pdf"), pdf(1));
		config("ohnepdf.property", "fehlt.pdf", "Alpha");
		config("ohnedrucker.property", "b.pdf", "Niemand");
		new Printer().start();
		// These status texts differ from the ones the print server writes for the same cases.
		assertEquals("fehler:pdf nicht gefunden", status("ohnepdf.property"));
		assertEquals("fehler:drucker nicht gefunden", status("ohnedrucker.property"));
		assertEquals(0, m_config.toFile().list().length);
		// The PDF is kept when its printer is missing.
		assertTrue(Files.exists(m_files.resolve("b.pdf")));
		assertEquals(List.of(), jobs(m_drucker.resolve("Alpha")));
	}

	@Test
	void printerLoadsAndPrintsPdfFromAnAddress() throws Exception {
		Path quelle = Files.write(m_tmp.resolve("quelle.pdf"), pdf(2));
		// A file URI serves as the address the PDF is loaded from.
		Printer printer = new Printer(quelle.toUri().toString());
		printer.setPrinterName("Alpha");
		assertTrue(printer.print());
		assertTrue(jobs(m_drucker.resolve("Alpha")).get(0).contains("flavor=java.awt.print.Pageable"));
		assertTrue(jobs(m_drucker.resolve("Alpha")).get(0).endsWith("pages=2"));
		printer.loadUrl(quelle.toUri().toString());
		// m_pdDocument is reachable from this package and holds the document loadUrl read, here
		// with two pages.
		assertEquals(2, printer.m_pdDocument.getNumberOfPages());
		// The folders come from Parameters, as for new Printer().
		printer.start();
		assertEquals(m_config.toFile(), printer.getConfigFolder());
	}
}
