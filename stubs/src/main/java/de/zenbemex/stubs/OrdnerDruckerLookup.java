/*
 * Stand-in for the printers of a machine: a javax.print lookup provider that offers folders as
 * printers, because this machine has none. It offers printers only when the system property
 * zenbemex.drucker names a folder: each subfolder is a printer of its name, the first by name is
 * the default printer. What a printer receives is written into its folder (see OrdnerDrucker).
 */
package de.zenbemex.stubs;

import java.io.File;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class OrdnerDruckerLookup extends PrintServiceLookup {

	public static final String PROPERTY = "zenbemex.drucker";

	@Override
	public PrintService[] getPrintServices() {
		String ordner = System.getProperty(PROPERTY);
		File[] drucker = ordner == null ? null : new File(ordner).listFiles(File::isDirectory);
		if (drucker == null) {
			return new PrintService[0];
		}
		Arrays.sort(drucker);
		return Arrays.stream(drucker).map(OrdnerDrucker::new).toArray(PrintService[]::new);
	}

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return Arrays.stream(getPrintServices())
				.filter(drucker -> flavor == null || drucker.isDocFlavorSupported(flavor))
				.toArray(PrintService[]::new);
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		PrintService[] drucker = getPrintServices();
		return drucker.length == 0 ? null : drucker[0];
	}
}
