/*
 * Reads every job file in the config folder as Java properties into a Property keyed by that file,
 * then starts one PrintMap thread on the collected map. Each file is opened with retries, and its
 * PDFNAME is resolved under the file folder and must stay inside it. Optional keys get defaults.
 * Any failure writes an error file that holds only a STATUS, and each job file is deleted after it
 * is read, whatever the outcome.
 */
package de.zenbemex.printserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class PropertyDaten {

	public InputStream loadFileStream(String fileName) {
		return loadFileStream(fileName,0);
	}	
	
	/**
	 * Opens the config file, retrying after a delay until the configured
	 * number of attempts is reached; returns null if it never succeeds.
	 * The caller is responsible for closing the returned stream.
	 */
	public InputStream loadFileStream(String fileName,int zaehler) {

		// The counter starts at 0 and rises by one with each failed open: with getVersuche of 3,
		// opens are tried at counts 0, 1 and 2, each failure is followed by a sleep, and count 3
		// returns null.
		if(zaehler == Parameters.getVersuche()) {
			return null;
		}
		
		try {
			return Files.newInputStream(Paths.get(Parameters.getConfigFolder() + File.separator + fileName));
		} catch (Exception e) {
			try {
				TimeUnit.MILLISECONDS.sleep(Parameters.getDelayTime());
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			return loadFileStream(fileName,++zaehler);
		}
	}
	
	

	public void loadConfigDatein() {

		File[] listoffiles = Parameters.getConfigFolder().listFiles();

		Map<File, Property> propertyMap = new HashMap<>();

		Properties props = null;
		
		InputStream fileInputStream = null;

		Property property = null;

		PrintMap printMap = null;

		for (File file : listoffiles) {

			try {

				// A fresh Properties and Property for each file keep values from carrying over
				// between jobs.
				props = new Properties();

				property = new Property();

				fileInputStream = loadFileStream(file.getName());
				
				if(fileInputStream == null) {
					createErrorProperty(file);
					continue;
				}

				props.load(fileInputStream);

				property.setStatus(props.getProperty("STATUS"));
				property.setPrintername(props.getProperty("PRINTERNAME"));
				property.setJobnummer(props.getProperty("JOBNUMMER"));
				String pdfname = Parameters.getFileFolder() + File.separator + props.getProperty("PDFNAME");
				// Rejects names that point outside the file folder after normalizing; the job file
				// still reaches the finally block and is deleted.
				if (!liegtImDateiordner(pdfname)) {
					createErrorProperty(file);
					continue;
				}
				property.setPdfname(pdfname);
				property.setSpoolname(props.getProperty("SPOOLNAME"));
				// parseBoolean gives true only for "true" in any letter case; any other value or a
				// missing key means false.
				property.setPdfemulate(Boolean.parseBoolean(props.getProperty("PDFEMULATE", "false")));
				// A non-numeric COPIES throws here, and the entry gets an error file instead.
				property.setCopies(Integer.parseInt(props.getProperty("COPIES", "1")));
				property.setZebraPrinter(Boolean.parseBoolean(props.getProperty("ZEBRAPRINT", "false")));
				property.setMediaSize(props.getProperty("MEDIASIZE", "ISO_A4"));
				property.setOrientation(props.getProperty("ORIENTATION", "AUTO"));

				// Only entries that were read in full are added; PrintMap later removes the ones
				// that printed.
				propertyMap.put(file, property);

			} catch (Exception e) {
				e.printStackTrace();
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
				// The job file is removed whether it succeeded or failed, so a failure remains
				// only as the error file.
				file.delete();
			}
		}

		// An empty map starts no thread; each call that finds jobs starts its own PrintMap with
		// its own map.
		if (propertyMap.size() > 0) {
			printMap = new PrintMap(propertyMap);
			printMap.start();
		}
	}

	/**
	 * normalize resolves ".." before the check: with file folder /data/files, a PDFNAME of
	 * "../x.pdf" becomes /data/x.pdf and is rejected. startsWith compares whole path elements, so
	 * /data/files2/x.pdf does not count as inside /data/files.
	 */
	private boolean liegtImDateiordner(String pfad) {
		Path basis = Paths.get(String.valueOf(Parameters.getFileFolder())).toAbsolutePath().normalize();
		Path ziel = Paths.get(pfad).toAbsolutePath().normalize();
		return ziel.startsWith(basis);
	}

	/**
	 * Diese Methode erstellt im Fehlerfall die Propertydatei im
	 * ERROR-Verzeichnis
	 * 
	 * @param file
	 * @throws IOException
	 */
	private void createErrorProperty(File file) throws IOException {
		FileOutputStream fileOutputStream = null;
		Properties props = new Properties();

		try {
			props.setProperty("STATUS", ErrorCodes.DOKUMENT.getValue());
			// Writes only STATUS, set to the document error code, under the job file's name; a
			// failed write is only logged with that code, while a failing close throws to the
			// caller.
			fileOutputStream = new FileOutputStream(Parameters.getErrorFolder() + File.separator + file.getName());

			props.store(fileOutputStream, null);

		} catch (Exception e) {
			System.out.println(ErrorCodes.DOKUMENT.getValue());
		} finally {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}

	}
}
