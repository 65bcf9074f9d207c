/*
 * Collects all job files from the config folder into Property objects and hands them in one batch
 * to PrintMap. loadConfigDatein reads each file through loadFileStream, which retries opening
 * after a delay, then validates PDFNAME against the file folder and fills defaults for optional
 * keys. A file that cannot be opened or parsed is replaced by an error file in the error folder,
 * and each job file is deleted after reading, whether it succeeded or not.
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
	
	public InputStream loadFileStream(String filename) {
		return loadFileStream(filename, 0);
	}
	
	
	// Retries opening the file after a delay until the configured number of attempts is reached.
	public InputStream loadFileStream(String filename, int zaehler) {
		InputStream fileInputStream = null;
		// Attempts count from zero: with getVersuche() of 3 the opens run with counts 0, 1 and 2,
		// and the call with 3 returns null. Each retry is a recursive call made after sleeping
		// getDelayTime() milliseconds.
		if (zaehler == Parameters.getVersuche()) {
			return null;
		}
		try {
			 fileInputStream = Files.newInputStream(Paths.get(Parameters.getConfigFolder() + File.separator + filename));
		} catch(Exception e) {
			try {
				TimeUnit.MILLISECONDS.sleep(Parameters.getDelayTime());
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			zaehler++;
			return loadFileStream(filename, zaehler);
		}
		return fileInputStream;
	}
	
	
	public void loadConfigDatein() {
		File[] listoffiles = Parameters.getConfigFolder().listFiles();
		Map<File, Property> propertyMap = new HashMap<File, Property>();
    	Properties props = null;
		InputStream fileInputStream = null;
		Property property = null;
		PrintMap printMap = null;
		for (File file : listoffiles) {
			try {
				props = new Properties();
				property = new Property();
				fileInputStream = loadFileStream(file.getName());
				if (fileInputStream == null) {
					createErrorProperty(file);
					continue;
				}
				props.load(fileInputStream);
				property.setStatus(props.getProperty("STATUS"));
				property.setPrintername(props.getProperty("PRINTERNAME"));
				property.setJobnummer(props.getProperty("JOBNUMMER"));
				Path pdfBase = Paths.get(String.valueOf(Parameters.getFileFolder())).toAbsolutePath().normalize();
				// A PDFNAME resolving outside the file folder, such as "../x.pdf", sends this file
				// to the error path, and a missing PDFNAME is checked as the text "null".
				if (!pdfBase.resolve(String.valueOf(props.getProperty("PDFNAME"))).normalize().startsWith(pdfBase)) {
					throw new IOException("PDFNAME liegt nicht im Dateiordner: " + props.getProperty("PDFNAME"));
				}
				property.setPdfname(Parameters.getFileFolder() + File.separator
						+ props.getProperty("PDFNAME"));
				property.setSpoolname(props.getProperty("SPOOLNAME"));
				property.setPdfemulate(Boolean.parseBoolean(props.getProperty("PDFEMULATE", "false")));
				// A non-numeric COPIES throws NumberFormatException, which also sends the file to
				// the error folder.
				property.setCopies(Integer.parseInt(props.getProperty("COPIES", "1")));
				property.setZebraPrinter(Boolean.parseBoolean(props.getProperty("ZEBRAPRINT", "false")));
				property.setMediaSize(props.getProperty("MEDIASIZE", "ISO_A4"));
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
				// The job file is deleted on every path, so only the parsed values in the map
				// survive.
				file.delete();
			}
		}
		// PrintMap is created only when at least one file parsed.
		if (propertyMap.size() > 0) {
			printMap = new PrintMap(propertyMap);
			System.out.println("Start PRINT");
			printMap.start();
		}

	}
	
	/**
	 * Writes a properties file holding only STATUS, set to the DOKUMENT error code, under the job
	 * file's name. Write errors are only printed, while a failing close is thrown to the caller.
	 */
	private void createErrorProperty(File file) throws IOException {
		FileOutputStream fileOutputStream = null;
		Properties props = new Properties();
		try {
			props.setProperty("STATUS", ErrorCodes.DOKUMENT.getValue());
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
