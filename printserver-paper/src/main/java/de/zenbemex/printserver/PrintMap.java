/*
 * Prints the jobs in a map from job file to Property on a background thread, sending each one down
 * one of four print paths chosen by file extension and by the property's Zebra and emulate flags.
 * The run method calls print, which loads each entry first through loadPdf or loadZPL. loadPdf
 * fills the shared m_pdDocument and pdffile fields, which the PDFBox print paths and the cleanup
 * after each entry then use, so loading must come before printing. A failed entry gets an error
 * properties file in the error folder, and entries that printed may be removed from the map at the
 * end.
 */
package de.zenbemex.printserver;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

public class PrintMap extends Thread {

	/**
	 * File of the entry being processed; loadPdf or loadZPL sets it, and print's cleanup deletes
	 * and clears it after each entry.
	 */
	private File pdffile = null;

	/**
	 * Shared by all instances; the job listener sets it to false when the print service reports a
	 * completed job.
	 */
	private static boolean jobRunning = true;

	/**
	 * Document that loadPdf loaded for the current entry; printPdfToZebra and printPdfEmulate
	 * print and close it, and print closes it again before deleting its file.
	 */
	PDDocument m_pdDocument = null;

	/**
	 * Maps each job file to its settings; createErrorProperty reads it to write error files, and
	 * print removes entries from it at the end.
	 */
	private final Map<File, Property> m_propertyMap;

	public PrintMap(Map<File, Property> propertyMap) {
		m_propertyMap = propertyMap;
	}

	/**
	 * Sends the file as `copies` separate jobs. The result is false if any job failed, and copies
	 * of 0 or less returns true without printing.
	 */
	public boolean printPdfNotEmulate(Property property, int copies) {

		boolean status = true;

		for (int i = 0; i < copies; i++) {
			// The call comes before the && so that every copy is still sent after one fails: with
			// copies of 3 and the second job failing, all three jobs run and the result is false.
			status = printPdfNotEmulate(property) && status;
		}

		return status;

	}

	private boolean printPdfToZebra(Property property) {

		boolean status = true;

		PrinterJob printerJob = null;

		try {

			printerJob = PrinterJob.getPrinterJob();

			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

			// Uses shrink-to-fit scaling, no page border and centred pages; a dpi of 0 has PDFBox
			// draw the pages directly instead of rasterizing them first.
			PDFPrintable printable = new PDFPrintable(m_pdDocument, Scaling.SHRINK_TO_FIT, false, 0, true);

			printerJob.setPrintable(printable);

			// Name of the Printservice
			printerJob.setPrintService(findPrintService(property.getPrintername()));
			// The spool name is padded to ten characters before the job number, so spool name
			// "LABEL" and job "123" give "LABEL     123".
			printerJob.setJobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer());

			aset = findMediaSize(aset, property.getMediaSize());

			// All copies go out as one job with a copy count; a count of 1 or less leaves the
			// job's default.
			if (property.getCopies() > 1) {

				printerJob.setCopies(property.getCopies());
				System.out.println("Kopien: " + property.getCopies());

			}

			printerJob.print(aset);

		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			// The document is closed whether or not printing worked, so it must be loaded again
			// before it can be printed again.
			if (m_pdDocument != null) {
				try {
					m_pdDocument.close();
				} catch (Exception e) {
				}
			}
		}
		return status;
	}

	/**
	 * Sends the file's raw bytes to the named printer as one AUTOSENSE job, so the printer gets
	 * the ZPL text unchanged; the copy count is not used here.
	 */
	public boolean printZPLToZebra(Property property) {
		FileInputStream fis = null;
		boolean status = true;

		try {

			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

			// das Dokument zum Drucken einlesen:
			fis = new FileInputStream(property.getPdfname());
			PrintService service = findPrintService(property.getPrintername());

			// Einstellen des gewünschten Datentyps
			DocFlavor psInFormat = DocFlavor.INPUT_STREAM.AUTOSENSE;

			// das Druckobjekt erzeugen
			Doc pdfDoc = new SimpleDoc(fis, psInFormat, null);

			// jetzt einen Druckauftrag erstellen:
			aset.add(new JobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer(), null));
			// When no printer matches, service is null and this call throws, so the method returns
			// false.
			DocPrintJob printJob = service.createPrintJob();

			// Findet die Papiergroße
			aset = findMediaSize(aset, property.getMediaSize());

			printJob.addPrintJobListener(new JobCompleteMonitor());

			// Abschicken des Druckauftrags an den Drucker
			printJob.print(pdfDoc, aset);

		} catch (Exception e) {
			status = false;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				status = false;
			}
		}
		return status;
	}

	/**
	 * Sends the file's bytes as one AUTOSENSE job and leaves format detection to the print service
	 * instead of rendering through PDFBox; it does not use m_pdDocument or the copy count.
	 */
	public boolean printPdfNotEmulate(Property property) {
		boolean status = true;

		FileInputStream fis = null;

		try {

			// das Dokument zum Drucken einlesen:
			fis = new FileInputStream(property.getPdfname());
			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
			PrintService service = findPrintService(property.getPrintername());

			// Einstellen des gewünschten Datentyps
			DocFlavor psInFormat = DocFlavor.INPUT_STREAM.AUTOSENSE;

			// das Druckobjekt erzeugen
			Doc pdfDoc = new SimpleDoc(fis, psInFormat, null);

			// jetzt einen Druckauftrag erstellen:
			DocPrintJob printJob = service.createPrintJob();

			printJob.addPrintJobListener(new JobCompleteMonitor());

			aset.add(new JobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer(), null));

			// Findet die Papiergroße
			aset = findMediaSize(aset, property.getMediaSize());

			// Abschicken des Druckauftrags an den Drucker
			printJob.print(pdfDoc, aset);

		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				status = false;
			}
		}

		return status;
	}

	/**
	 * Job listener that logs completion and clears the shared jobRunning flag; it is static, so it
	 * holds no reference to a PrintMap.
	 */
	private static class JobCompleteMonitor extends PrintJobAdapter {
		@Override
		public void printJobCompleted(PrintJobEvent jobEvent) {
			System.out.println("Job completed");
			jobRunning = false;
		}
	}

	/**
	 * Handles each entry in turn: load it, choose a print path, write an error file on failure,
	 * then close and delete its file. A .zpl name goes raw to the printer; otherwise the Zebra
	 * flag or the emulate flag sends it through PDFBox; otherwise the raw-bytes path runs, once
	 * per copy when copies exceed 1.
	 */
	public void print() {

		boolean status = true;

		// Stays true only while no entry fails to load or throws; once it is false, no entry is
		// removed from the map at the end, not even the ones that printed.
		boolean delete = true;

		FileOutputStream fileOutputStream = null;

		// Keys are collected here and removed after the loop, because removing from the map while
		// iterating its key set would break the iteration.
		ArrayList<File> removeFile = new ArrayList<>();

		for (File elem : m_propertyMap.keySet()) {
			status = true;
			Property property = m_propertyMap.get(elem);

			// Any name not ending in .zpl is treated as a PDF and parsed; a ZPL file is only
			// checked for existence.
			if (!property.getPdfname().endsWith(".zpl")) {
				status = this.loadPdf(property.getPdfname());
			} else {
				status = this.loadZPL(property.getPdfname());
			}

			try {

				if (!status) {
					createErrorProperty(ErrorCodes.DOKUMENT.getValue(), elem);
					delete = false;
					// The continue still runs the finally block, so the file of an unreadable
					// entry is deleted as well.
					continue;
				}

				if (property.getPdfname().endsWith(".zpl")) {

					status = printZPLToZebra(property);

				} else if (property.getZebraPrinter()) {

					status = printPdfToZebra(property);

				} else {

					if (property.getPdfemulate()) {

						status = printPdfEmulate(property);

					} else {

						if (property.getCopies() > 1) {
							status = printPdfNotEmulate(property, property.getCopies());
						} else {
							status = printPdfNotEmulate(property);
						}
					}
				}

				// A print method that returns false, for example for an unknown printer, is a
				// printer error too.
				if (!status) {
					createErrorProperty(ErrorCodes.PRINTER.getValue(), elem);
				}

			} catch (Exception e) {
				delete = false;
				createErrorProperty(ErrorCodes.PRINTER.getValue(), elem);
			} finally {

				System.out.println("STATUS: " + status);
				// Only entries whose print call returned true are queued for removal from the map.
				if (status) {
					System.out.println("MediaSize: " + property.getMediaSize());
					System.out.println("Success: " + elem);
					removeFile.add(elem);
				}

				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The document is closed before its file is deleted. The source file is deleted
				// whether printing succeeded or not, so the error file is the only record of a
				// failure.
				if (m_pdDocument != null) {
					try {
						m_pdDocument.close();
						pdffile.delete();
						pdffile = null;
					} catch (IOException e) {
					}
				} else {
					try {
						pdffile.delete();
						pdffile = null;
					} catch (Exception e) {
					}
				}
			}
		}

		if (delete) {
			for (File elem : removeFile) {
				m_propertyMap.remove(elem);
			}
		}
	}

	/**
	 * Renders the document through PDFBox on the printer named in the property.
	 */
	private boolean printPdfEmulate(Property property) {

		boolean status = true;

		PrinterJob printerJob = null;

		try {

			printerJob = PrinterJob.getPrinterJob();

			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

			PDFPrintable printable = new PDFPrintable(m_pdDocument, Scaling.SHRINK_TO_FIT, false, 0, true);

			printerJob.setPrintable(printable);

			printerJob.setPrintService(findPrintService(property.getPrintername()));

			// Name der Spoolterdatei
			printerJob.setJobName(fillString(property.getSpoolname(), 10, " ", false) + property.getJobnummer());

			aset = findMediaSize(aset, property.getMediaSize());

			// Unlike the non-emulated path, copies here form one job with a copy count rather than
			// separate jobs.
			if (property.getCopies() > 1) {

				printerJob.setCopies(property.getCopies());
				System.out.println("Kopien: " + property.getCopies());

			}

			printerJob.print(aset);

		} catch (Exception e) {
			status = false;
		} finally {
			if (m_pdDocument != null) {
				try {
					m_pdDocument.close();
				} catch (Exception e) {
				}
			}
		}
		return status;
	}

	/**
	 * Returns false when the file is missing or PDFBox cannot parse it; on success m_pdDocument
	 * holds the open document, and pdffile is set in both cases so it can be deleted later.
	 */
	public boolean loadPdf(String pdfFileName) {
		boolean status = false;
		try {
			pdffile = new File(pdfFileName);
			if (pdffile.exists()) {
				m_pdDocument = PDDocument.load(pdffile);
				status = true;
			}
		} catch (IOException e) {
			status = false;
		}
		return status;
	}

	/**
	 * Only checks that the file exists; printZPLToZebra reads the ZPL content later.
	 */
	public boolean loadZPL(String zplName) {
		boolean status = false;
		try {
			pdffile = new File(zplName);
			if (pdffile.exists()) {
				status = true;
			}
		} catch (Exception e) {
			status = false;
		}
		return status;
	}

	/**
	 *
	 * @param data         - text data
	 * @param totalLength - length of the string to be returned
	 * @param fillWith     - sign to be filled
	 * @param isRight      - true left side/false right side
	 * @return
	 */
	public static String fillString(Object data, int totalLength, String fillWith, boolean isRight) {
		// get Data
		StringBuffer stringFueller = new StringBuffer();
		if (data == null) {
			data = "";
		}

		// Appends fillWith once for each missing character: "AB" with length 4, fill "0" and
		// isRight true gives "00AB". Data longer than totalLength comes back unchanged, not cut,
		// and a multi-character fillWith makes the result longer than totalLength.
		for (int i = 0; i < totalLength - data.toString().length(); i++) {
			stringFueller.append(fillWith);
		}

		return isRight ? stringFueller.toString() + data : data + stringFueller.toString();
	}

	/**
	 * Diese Methode sucht den Drucker und lädt den korrekten Druckservice
	 * 
	 * @param printerName
	 * @return
	 */
	private PrintService findPrintService(String printerName) {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printService : printServices) {
			// Only the service name is trimmed, so printerName must match it exactly, including
			// case and with no surrounding spaces; the first match wins, and null means no printer
			// has that name.
			if (printService.getName().trim().equals(printerName)) {
				return printService;
			}
		}
		return null;
	}

	/**
	 * Diese Methode sucht die benötigte Papiergröße.
	 * 
	 * @param aset
	 * @param mediaSize
	 * @return
	 */
	private PrintRequestAttributeSet findMediaSize(PrintRequestAttributeSet aset, String mediaSize) {

		// A switch on a String throws NullPointerException for null, and any unlisted name such as
		// "LETTER" falls back to ISO_A4; the set passed in is changed and returned.
		switch (mediaSize) {
		case "ISO_A1":
			aset.add(MediaSizeName.ISO_A1);
			break;
		case "ISO_A2":
			aset.add(MediaSizeName.ISO_A2);
			break;
		case "ISO_A3":
			aset.add(MediaSizeName.ISO_A3);
			break;
		case "ISO_A4":
			aset.add(MediaSizeName.ISO_A4);
			break;
		case "ISO_A5":
			aset.add(MediaSizeName.ISO_A5);
			break;
		case "ISO_A6":
			aset.add(MediaSizeName.ISO_A6);
			break;
		case "ISO_A7":
			aset.add(MediaSizeName.ISO_A7);
			break;
		case "ISO_A8":
			aset.add(MediaSizeName.ISO_A8);
			break;
		case "ISO_A9":
			aset.add(MediaSizeName.ISO_A9);
			break;
		case "ISO_A10":
			aset.add(MediaSizeName.ISO_A10);
			break;
		default:
			aset.add(MediaSizeName.ISO_A4);
			break;
		}

		return aset;

	}

	/**
	 * Diese Methode erstellt im Fehlerfall die Propertydatei im
	 * ERROR-Verzeichnis
	 * 
	 * @param status
	 * @param file
	 */
	private void createErrorProperty(String status, File file) {
		FileOutputStream fileOutputStream = null;
		Properties props = new Properties();

		System.out.println(status + ", FILE : " + file);
		try {
			props.setProperty("STATUS", status);
			// A key the job lacks is written empty.
			props.setProperty("PRINTERNAME", Objects.toString(m_propertyMap.get(file).getPrintername(), ""));
			props.setProperty("JOBNUMMER", Objects.toString(m_propertyMap.get(file).getJobnummer(), ""));
			// PDFNAME is written as the resolved path including the file folder, not as the name
			// in the job file; the loader always sets PDFNAME and MEDIASIZE.
			props.setProperty("PDFNAME", m_propertyMap.get(file).getPdfname());
			props.setProperty("SPOOLNAME", Objects.toString(m_propertyMap.get(file).getSpoolname(), ""));
			props.setProperty("PDFEMULATE", m_propertyMap.get(file).getPdfemulate().toString());
			props.setProperty("COPIES", m_propertyMap.get(file).getCopies().toString());
			props.setProperty("ZEBRAPRINT", m_propertyMap.get(file).getZebraPrinter().toString());
			props.setProperty("MEDIASIZE", m_propertyMap.get(file).getMediaSize());
			// The error file takes the job file's name in the error folder and overwrites any
			// earlier file of that name.
			fileOutputStream = new FileOutputStream(Parameters.getErrorFolder() + File.separator + file.getName());

			props.store(fileOutputStream, null);

		} catch (Exception e) {

			// A failed write is only printed; the entry has already been judged failed by the
			// caller.
			e.printStackTrace();

		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	@Override
	public void run() {
		try {
			print();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
