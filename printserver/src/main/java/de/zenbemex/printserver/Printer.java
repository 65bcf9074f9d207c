/*
 * Prints PDF files described by small property files that arrive in a config folder. start walks
 * that folder and hands each file to holeConfigDatei. That method reads STATUS, PDFNAME,
 * JOBNUMMER, SPOOLNAME and PRINTERNAME into the instance fields, checks that the PDF lies inside
 * the file folder and sends it through printAlternativ. Failures are written back as a property
 * file in the error folder. The instance fields are shared state between these calls, so each job
 * overwrites the values of the one before. print and the load methods offer a second path that
 * renders the document through PDFBox instead of sending raw PDF bytes.
 */
package de.zenbemex.printserver;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class Printer {
	// PRIVATE VARIABLES
	private String m_jobNummer = null;

	// SETTER AND GETTER
	public String getJobNummer() {
		return m_jobNummer;
	}

	public void setJobNummer(String jobNummer) {
		this.m_jobNummer = jobNummer;
	}

	/**
	 * Set by loadPdf and printAlternativ once the PDF file could be opened; holeConfigDatei reads
	 * it to tell a missing PDF from a printer failure.
	 */
	private boolean m_loaded = false;

	public boolean getLoaded() {
		return m_loaded;
	}

	public void setLoaded(boolean loaded) {
		this.m_loaded = loaded;
	}

	private File m_configFolder = null;

	public File getConfigFolder() {
		return m_configFolder;
	}

	public void setConfigFolder(File folder) {
		m_configFolder = folder;
	}

	private File m_errorFolder = null;

	public File getErrorFolder() {
		return m_errorFolder;
	}

	public void setErrorFolder(File folder) {
		m_errorFolder = folder;
	}

	private File m_fileFolder = null;

	public File getFileFolder() {
		return m_fileFolder;
	}

	public void setFileFolder(File folder) {
		m_fileFolder = folder;
	}

	/**
	 * Filled by the load methods; print reads it and closes it when done.
	 */
	PDDocument m_pdDocument = null;

	private String m_printerName = null;

	public String getPrinterName() {
		return m_printerName;
	}

	public void setPrinterName(String printerName) {
		this.m_printerName = printerName;
	}

	private String m_pdfName = null;

	public String getPdfName() {
		return m_pdfName;
	}

	public void setPdfName(String pdfName) {
		this.m_pdfName = pdfName;
	}

	private String m_spoolName = null;

	public String getSpoolName() {
		return m_spoolName;
	}

	public void setSpoolName(String spoolName) {
		this.m_spoolName = spoolName;
	}
	
	public void loadInputStream(InputStream inputStream) throws IOException {
		m_pdDocument = PDDocument.load(inputStream);
	}

	public void loadUrl(String urlAdresse) throws IOException {
		// Copies the URL's content to a new temporary .pdf file first and then parses that file; a
		// malformed address, a failed download or a parse error propagates as IOException.
		File file = File.createTempFile("zenbemex", ".pdf");
		FileUtils.copyURLToFile(new URL(urlAdresse), file);
		m_pdDocument = PDDocument.load(file);
	}

	/**
	 * Unlike the other load methods, failure is reported through m_loaded instead of an exception,
	 * and m_pdDocument then keeps whatever it held before.
	 */
	public void loadPdf(String pdfName) {
		try {
			m_pdDocument = PDDocument.load(new File(pdfName));
			setLoaded(true);

		} catch (IOException e) {
			setLoaded(false);

		}
	}

	public void loadByteArray(byte[] pdfBytes) throws IOException {
		m_pdDocument = PDDocument.load(new ByteArrayInputStream(pdfBytes));
	}

	/**
	 * Parses the file named by getPdfName with PDFBox, renders it through a java.awt PrinterJob on
	 * the named service, and returns false if loading, printing or closing fails.
	 */
	public boolean print() throws PrinterException, IOException {
		boolean status = true;
		System.out.println(getPdfName());
		loadPdf(getPdfName());
		if (m_pdDocument == null) {
			return false;
		} else {
			if (getLoaded() == false) {
				return false;
			}
		}
		try {
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPageable(new PDFPageable(m_pdDocument));
			printerJob.setPrintService(findPrintService(getPrinterName()));
			// Pads the spool name to ten characters so the job name is spool name then job number;
			// SPOOLNAME "LABEL" and JOBNUMMER "123" give "LABEL     123".
			setSpoolName(Printer.fillString(getSpoolName(), 10, " ", false));
			printerJob.setJobName(getSpoolName() + getJobNummer());
			printerJob.print();
		} catch (PrinterException pe) {
			status = false;
		} finally {
			// The document is closed whether or not printing worked, and a close failure also
			// turns the result into false.
			if (m_pdDocument != null)
				try {
					m_pdDocument.close();
				} catch (IOException io) {
					status = false;
				}
		}
		return status;
	}

	// CONSTRUCTOR
	public Printer() {
		// The folders are copied from Parameters once, so later changes there do not reach this
		// instance.
		setConfigFolder(Parameters.getConfigFolder());
		setErrorFolder(Parameters.getErrorFolder());
		setFileFolder(Parameters.getFileFolder());
	}

	/**
	 * Takes the folders from Parameters, as Printer() does, and downloads the PDF at the address
	 * into a temporary file that print() then prints.
	 */
	public Printer(String pdfPfad) {
		this();
		File file = null;
		try {
			file = File.createTempFile("zenbemex", ".pdf");
			FileUtils.copyURLToFile(new URL(pdfPfad), file);
		} catch (Exception e) {

		}
		// If the download fails the exception is swallowed; the name still points at the temporary
		// file, or is the text "null" when creating it failed.
		setPdfName(String.valueOf(file));
	}

	/**
	 * Resolves name against the absolute, normalized folder and accepts it only if the result
	 * stays inside it. "a.pdf" passes, while "../x.pdf" or an absolute path elsewhere fails. A
	 * null folder or name is checked as the text "null", and an invalid path gives false.
	 */
	private static boolean liegtImOrdner(File folder, String name) {
		try {
			Path base = Paths.get(String.valueOf(folder)).toAbsolutePath().normalize();
			Path target = base.resolve(String.valueOf(name)).normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Returns the first installed service whose trimmed name equals printerName exactly, case
	 * included, and null when none matches or printerName is null.
	 */
	private static PrintService findPrintService(String printerName) {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(
				null, null);
		for (PrintService printService : printServices) {
			if (printService.getName().trim().equals(printerName)) {
				return printService;
			}
		}
		return null;
	}

	/**
	 * Reads one job file and tries to print it, returning true only when STATUS is "open", PDFNAME
	 * stays inside the file folder and printAlternativ succeeds. On a failed print the properties
	 * are written to the error folder under the same file name, with STATUS replaced by an error
	 * text.
	 */
	public boolean holeConfigDatei(File configDatei) {
		Properties props = new Properties();
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			fileInputStream = new FileInputStream(configDatei);
			props.load(fileInputStream);
			System.out.println("LOAD INPUTSTREAM");
			String status = props.getProperty("STATUS");
			System.out.println("STATUS:" + status);
			if ("open".equals(status)) {
				// The folder check runs on the raw PDFNAME before it is joined to the folder path.
				boolean pdfImOrdner = liegtImOrdner(getFileFolder(), props.getProperty("PDFNAME"));
				setPdfName(getFileFolder() + File.separator + props.getProperty("PDFNAME"));
				System.out.println(getPdfName());
				setJobNummer(props.getProperty("JOBNUMMER"));
				setSpoolName(props.getProperty("SPOOLNAME"));
				setPrinterName(props.getProperty("PRINTERNAME"));
				try {
					// A PDFNAME outside the folder skips printing through short-circuit, so the
					// else branch below always reports a missing PDF for it.
					if (pdfImOrdner && printAlternativ()) {
						System.out.println("printed");
						return true;
					} else {
						System.out.println("not printed!!");
						// printAlternativ sets m_loaded when it could open the PDF.
						if (pdfImOrdner && getLoaded() == true) {
							props.setProperty("STATUS", "fehler:drucker nicht gefunden");
							fileOutputStream = new FileOutputStream(getErrorFolder() + File.separator + configDatei.getName());
							props.store(fileOutputStream, null);
						} else {
							props.setProperty("STATUS", "fehler:pdf nicht gefunden");
							fileOutputStream = new FileOutputStream(getErrorFolder() + File.separator + configDatei.getName());
							props.store(fileOutputStream, null);
						}
						return false;
					}

				} catch (Exception e) {
					configDatei.delete();
					e.printStackTrace();
				} finally {
					// This finally deletes the job file on every path through the block, including
					// the true and false returns; an exception falls through to the false at the
					// end.
					configDatei.delete();
					fileInputStream.close();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				}
			} else {
				// A STATUS other than "open", or none, leaves the file unprinted and ends in the
				// false return below.
				System.out.println("Hier kommt keiner hin");
				fileInputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException | IllegalArgumentException e) {
			// A malformed unicode escape in the config file throws IllegalArgumentException.
			e.printStackTrace();
		}
		System.out.println("ICH BIN UNTEN BEIM FALSE");
		return false;
	}

	/**
	 * Processes every regular file in the config folder in listing order. On success both the job
	 * file and its PDF are deleted; on failure only the job file is deleted and the PDF remains.
	 */
	public void start() {
		File[] listoffiles = getConfigFolder().listFiles();
		File pdffile = null;
		boolean printStatus;
		for (File file : listoffiles) {
			if (file.isFile()) {
				System.out.println(file);
				printStatus = holeConfigDatei(file);

				System.out.println("PRINTSTATUS: " + printStatus);
				if (printStatus) {
					// getPdfName still holds the path holeConfigDatei set for this file.
					pdffile = new File(getPdfName());
					file.delete();
					pdffile.delete();
				} else {
					file.delete();
				}
			}
			pdffile = null;
		}
	}

	// Pads value with filler up to length; left puts the padding before the value.
	public static String fillString(Object value, int length, String filler,
			boolean left) {
		StringBuffer stringFueller = new StringBuffer();
		if (value == null)
			value = "";
		// Nothing is cut when value already reaches length, and filler is appended fillCount
		// times, so a two-character filler doubles the padding. For example, "AB", 4, "*", false
		// gives "AB**", and null counts as the empty string.
		int fillCount = length - value.toString().length();
		for (int i = 0; i < fillCount; i++) {
			stringFueller.append(filler);
		}
		if (left)
			return stringFueller.toString() + value;
		else
			return value + stringFueller.toString();
	}

	/**
	 * Sends the PDF bytes unchanged as DocFlavor INPUT_STREAM.PDF, so the service must accept PDF
	 * directly. m_loaded is reset first and set only after the file opens, which lets
	 * holeConfigDatei choose its error text.
	 */
	public boolean printAlternativ() {
		FileInputStream fis = null;
		System.out.println("Print Alternativ");
		setLoaded(false);
		try {

			fis = new FileInputStream(getPdfName());
			setLoaded(true);
			System.out.println("HALLO " + getPdfName());
			DocFlavor psInFormat = DocFlavor.INPUT_STREAM.PDF;
			Doc pdfDoc = new SimpleDoc(fis, psInFormat, null);
			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
			// With no matching printer findPrintService returns null and this call throws
			// NullPointerException, caught below as a failed print while m_loaded is already true.
			DocPrintJob printJob = findPrintService(getPrinterName()).createPrintJob();
			PrintJobAttributeSet printJobAttributeSet = printJob.getAttributes();
			System.out.println("printJobAttributeSet: " + printJobAttributeSet.size());
			// Padding repeats on each call but changes nothing once the name has ten or more
			// characters.
			setSpoolName(Printer.fillString(getSpoolName(), 10, " ", false));
			aset.add(new JobName(getSpoolName() + getJobNummer(), null));
			printJob.print(pdfDoc, aset);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fis != null) {
					// The stream is closed only after print returns, and a close failure also
					// yields false.
					fis.close();
				}
			} catch (IOException io) {
				io.printStackTrace();
				return false;
			}
		}
		return true;

	}

	public static void main(String[] args) {

	}

}
