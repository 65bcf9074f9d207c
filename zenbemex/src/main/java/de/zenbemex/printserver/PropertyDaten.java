/*
 * Reads every job file in the config folder as Java properties, turns each into a Property, and
 * starts one PrintMap over all jobs that were read. Opening a file is retried after a pause up to
 * the configured number of attempts. A file that cannot be opened, whose PDFNAME resolves outside
 * the file folder, or that fails to parse gets an error file with the document status in the error
 * folder. Every config file is then deleted, whatever its outcome.
 */
package de.zenbemex.printserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class PropertyDaten {

	public FileInputStream loadFileStream(File fileName) {
		return loadFileStream(fileName, 0);	
	}
	
	/**
	 * Each failed open sleeps and recurses with zaehler one higher. With Versuche 3 it tries at
	 * counts 0, 1 and 2, then returns null at 3. With Versuche 0 it returns null without trying.
	 */
	public FileInputStream loadFileStream(File fileName, int zaehler) {

		FileInputStream fileInputStream = null;

		if (zaehler == Parameters.getVersuche()) {
			return null;
		}

		try {

			fileInputStream = new FileInputStream(fileName);

		} catch (Exception e) {

			// Wait and retry until the configured number of attempts is reached
			try {
				TimeUnit.MILLISECONDS.sleep(Parameters.getDelayTime());

			} catch (InterruptedException e1) {

				e1.printStackTrace();
			}

			zaehler++;

			fileInputStream = loadFileStream(fileName, zaehler);
		}

		return fileInputStream;
	}

	public void loadConfigDatein() {

		File[] listoffiles = Parameters.getConfigFolder().listFiles();
		Map<File, Property> propertyMap = new HashMap<>();
		Properties props = null;
		FileInputStream fileInputStream = null;
		Property property = null;
		PrintMap printMap;

		for (File file : listoffiles) {
			try {
				props = new Properties();

				property = new Property();
				fileInputStream = loadFileStream(file);

				if (fileInputStream == null) {

					createErrorProperty(file);
					continue;
				}

				props.load(fileInputStream);

				property.setStatus(props.getProperty("STATUS"));
				property.setPrintername(props.getProperty("PRINTERNAME"));
				property.setJobnummer(props.getProperty("JOBNUMMER"));
				// Folder and name are joined with the platform separator.
				String pdfname = Parameters.getFileFolder() + File.separator + props.getProperty("PDFNAME");

				// A PDFNAME that resolves outside the file folder, such as "../x.pdf", gets an
				// error file instead of a print job.
				if (!liegtImOrdner(Parameters.getFileFolder(), new File(pdfname))) {

					createErrorProperty(file);
					continue;
				}

				property.setPdfname(pdfname);
				property.setSpoolname(props.getProperty("SPOOLNAME"));
				property.setPdfemulate(Boolean.parseBoolean(props.getProperty("PDFEMULATE", "false")));
				property.setCopies(Integer.parseInt(props.getProperty("COPIES", "1")));
				property.setZebraPrinter(Boolean.parseBoolean(props.getProperty("ZEBRAPRINT", "false")));
				property.setMediaSize(props.getProperty("MEDIASIZE", "ISO_A4"));
				property.setOrientation(props.getProperty("ORIENTATION", "AUTO"));

				propertyMap.put(file, property);

			} catch (Exception e) {

				e.printStackTrace();
				// A job that cannot be read, such as one with a non-numeric COPIES, leaves an
				// error file before its config file is deleted.
				try {
					createErrorProperty(file);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} finally {
				if (fileInputStream != null) {

					try {
						fileInputStream.close();

					} catch (IOException e) {
						e.printStackTrace();
					}

					fileInputStream = null;
				}

				// A finally block also runs on continue, so files that got an error file are
				// deleted too.
				file.delete();
			}
		}

		// The PrintMap is only created when at least one job was read.
		if (propertyMap.size() > 0) {
			printMap = new PrintMap(propertyMap);
			printMap.start();
		}
	}

	/**
	 * Walks up from the canonical parent of the file. For folder /data and /data/sub/a.pdf it
	 * checks /data/sub, then /data, and returns true. Canonical paths resolve "..", so
	 * /data/../x.pdf becomes /x.pdf and fails.
	 */
	private boolean liegtImOrdner(File ordner, File datei) throws IOException {
		File basis = ordner.getCanonicalFile();
		for (File f = datei.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(basis)) {
				return true;
			}
		}
		return false;
	}

	private void createErrorProperty(File file) throws IOException {

		FileOutputStream fileOutputStream = null;
		Properties props = new Properties();

		try {
			props.setProperty("STATUS", ErrorCodes.DOKUMENT.getValue());

			// The error file takes the config file's name, so an earlier error file of that name
			// is overwritten.
			fileOutputStream = new FileOutputStream(
					Parameters.getErrorFolder() + File.separator + file.getName());
			props.store(fileOutputStream, null);

		} catch (Exception e) {

			// A failed write is only printed, so the caller still deletes the config file.
			System.out.println(ErrorCodes.DOKUMENT.getValue());

		} finally {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}

	}	
}
