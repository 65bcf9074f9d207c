/*
 * Stand-in for a printer (see OrdnerDruckerLookup): a print service that writes what it receives
 * into its folder. Streams (AUTOSENSE, PDF) are written as received to job<n>.raw; Pageable and
 * Printable documents, which PrinterJob hands a service that is not the JDK's own, are drawn page
 * by page into job<n>-page<p>.png. Each job appends one line to jobs.log: job name, flavor, paper
 * size, copies, and pages or bytes. Only the members that this needs do real work.
 */
package de.zenbemex.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Serves one folder as a printer. createPrintJob hands out an inner job whose print first checks
 * the flavor, then takes a lock on the class, so jobs from all instances run one at a time. Under
 * that lock it names the job after the number of lines already in the folder's jobs.log plus one,
 * writes the output, and appends the log line. Two services are equal when their folders are.
 */
public class OrdnerDrucker implements PrintService {

	private static final DocFlavor[] FLAVORS = { DocFlavor.INPUT_STREAM.AUTOSENSE, DocFlavor.INPUT_STREAM.PDF,
			DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };

	private final File m_ordner;

	public OrdnerDrucker(File ordner) {
		m_ordner = ordner;
	}

	@Override
	public String getName() {
		return m_ordner.getName();
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new Auftrag();
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return Arrays.asList(FLAVORS).contains(flavor);
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		return new HashPrintServiceAttributeSet();
	}

	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return null;
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		// Every attribute query answers as if nothing is supported, and getUnsupportedAttributes
		// gives null, which the PrintService contract reads as all attributes supported; a real
		// printer service checks them.
		return false;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return false;
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof OrdnerDrucker && ((OrdnerDrucker) other).m_ordner.equals(m_ordner);
	}

	@Override
	public int hashCode() {
		return m_ordner.hashCode();
	}

	@Override
	public String toString() {
		return "OrdnerDrucker " + getName();
	}

	private class Auftrag implements DocPrintJob {

		private final List<PrintJobListener> m_listeners = new ArrayList<>();

		@Override
		public PrintService getPrintService() {
			return OrdnerDrucker.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		@Override
		public void addPrintJobListener(PrintJobListener listener) {
			m_listeners.add(listener);
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
			m_listeners.remove(listener);
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			DocFlavor flavor = doc.getDocFlavor();
			if (!isDocFlavorSupported(flavor)) {
				throw new PrintException("Nicht unterstuetzt: " + flavor);
			}
			synchronized (OrdnerDrucker.class) {
				try {
					File log = new File(m_ordner, "jobs.log");
					String job = "job" + (log.exists() ? Files.readAllLines(log.toPath()).size() + 1 : 1);
					String inhalt;
					if (flavor.getRepresentationClassName().equals(InputStream.class.getName())) {
						try (InputStream in = doc.getStreamForBytes()) {
							inhalt = "bytes=" + Files.copy(in, new File(m_ordner, job + ".raw").toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					} else {
						inhalt = "pages=" + zeichne(doc.getPrintData(), job);
					}
					PrintRequestAttributeSet attrs = attributes == null ? new HashPrintRequestAttributeSet() : attributes;
					Object name = attrs.get(JobName.class);
					// Copies and Media are read only for the log line and change nothing that is
					// written, unlike a printer, which prints that many copies.
					Object copies = attrs.get(Copies.class);
					String zeile = job + " name=" + (name == null ? "" : ((JobName) name).getValue()) + " flavor="
							+ (flavor instanceof DocFlavor.SERVICE_FORMATTED ? flavor.getRepresentationClassName() : flavor.getMimeType())
							+ " media=" + attrs.get(Media.class) + " copies=" + (copies == null ? 1 : ((Copies) copies).getValue()) + " " + inhalt
							+ System.lineSeparator();
					Files.write(log.toPath(), zeile.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				} catch (Exception e) {
					throw new PrintException(e);
				}
			}
			for (PrintJobListener listener : m_listeners) {
				listener.printJobCompleted(new PrintJobEvent(this, PrintJobEvent.JOB_COMPLETE));
			}
		}

		/**
		 * Draws pages until the document has no more, also when its page count is unknown.
		 */
		private int zeichne(Object daten, String job) throws Exception {
			Pageable pageable = daten instanceof Pageable ? (Pageable) daten : null;
			int seiten = pageable == null ? Pageable.UNKNOWN_NUMBER_OF_PAGES : pageable.getNumberOfPages();
			int seite = 0;
			for (; seiten == Pageable.UNKNOWN_NUMBER_OF_PAGES || seite < seiten; seite++) {
				PageFormat format = pageable == null ? new PageFormat() : pageable.getPageFormat(seite);
				Printable printable = pageable == null ? (Printable) daten : pageable.getPrintable(seite);
				BufferedImage bild = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = bild.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, bild.getWidth(), bild.getHeight());
				int antwort = printable.print(g, format, seite);
				g.dispose();
				if (antwort == Printable.NO_SUCH_PAGE) {
					break;
				}
				if (!ImageIO.write(bild, "png", new File(m_ordner, job + "-page" + (seite + 1) + ".png"))) {
					throw new IOException("PNG nicht geschrieben");
				}
			}
			return seite;
		}
	}
}
