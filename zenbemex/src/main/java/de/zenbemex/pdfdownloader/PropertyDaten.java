/*
 * Turns job files dropped into the download folder into Property objects and hands them to a
 * DownloadPDF thread. loadConfigDatein reads each file there as a Java properties file, opening it
 * with bounded retries through loadFileStream; a file that cannot be opened or parsed produces an
 * error file instead. Each file is deleted after its turn, and all jobs parsed in one scan go to
 * one new download thread.
 */
package de.zenbemex.pdfdownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class PropertyDaten
{
	public FileInputStream loadFileStream(final File fileName)
	{
		return this.loadFileStream(fileName, 0);
	}

	/***********************************************************
	 * -- Datei in die Stream laden
	 **********************************************************/
	public FileInputStream loadFileStream(final File fileName, int zaehler)
	{
		// The counter starts at 0 and grows by one per failed open, so with the defaults of 3
		// attempts and 25 ms the file is tried three times with three 25 ms pauses, then null is
		// returned.
		if (zaehler == Parameters.getVersuche())
		{
			return null;
		}

		try
		{
			return new FileInputStream(fileName);
		}
		catch (final Throwable e)
		{
			try
			{
				TimeUnit.MILLISECONDS.sleep(Parameters.getDelayTime());
			}
			catch (final InterruptedException e1)
			{
				e1.printStackTrace();
			}
			zaehler++;
			return this.loadFileStream(fileName, zaehler);

		}

	}

	/***********************************************************
	 * Config-Datein laden
	 **********************************************************/
	public void loadConfigDatein()
	{

		final File[] listoffiles = Parameters.getDownloadFolder().listFiles();
		final Map<File, Property> propertyMap = new HashMap<File, Property>();

		Properties props = null;
		FileInputStream fileInputStream = null;
		Property property = null;
		DownloadPDF downloadPDF = null;

		for (final File file : listoffiles)
		{
			try
			{
				props = new Properties();
				property = new Property();

				// loadStream Datei
				fileInputStream = this.loadFileStream(file);
				// Null means every attempt failed; the job is reported in the error folder and is
				// not downloaded.
				if (fileInputStream == null)
				{
					this.createErrorProperty(file);
				}
				else
				{
					props.load(fileInputStream);

					// Keys absent from the file leave the matching field null.
					property.setStatus(props.getProperty("STATUS"));
					property.setPdfname(props.getProperty("PDFNAME"));
					property.setURL(props.getProperty("URL"));
					property.setPrinterName(props.getProperty("PRINTERNAME"));
					property.setJobNummer(props.getProperty("JOBNUMMER"));
					property.setSpoolName(props.getProperty("SPOOLNAME"));
					property.setEmulate(props.getProperty("PDFEMULATE"));
					property.setCopies(props.getProperty("COPIES"));
					property.setZebraPrint(props.getProperty("ZEBRAPRINT"));
					propertyMap.put(file, property);

				}

			}
			catch (final Throwable e)
			{
				System.out.println("HIER LOAD CONFIG");
				e.printStackTrace();
				// A job file that cannot be read, such as one with a malformed escape, is reported
				// as well.
				try
				{
					this.createErrorProperty(file);
				}
				catch (final IOException e1)
				{
					e1.printStackTrace();
				}
			}
			finally
			{
				if (fileInputStream != null)
				{
					try
					{
						fileInputStream.close();
					}
					catch (final IOException e)
					{
						e.printStackTrace();
					}
					fileInputStream = null;
				}

				// Each file is removed whether it parsed or not, so a later scan does not handle
				// it again; the stream is closed first so no handle from here stays open on it.
				file.delete();
			}
		}

		// Each scan starts its own thread with its own map, and only when at least one job parsed.
		if (propertyMap.size() > 0)
		{
			downloadPDF = new DownloadPDF(propertyMap);
			downloadPDF.start();
		}
	} // ENDE loadConfigDatein() ---

	/***********************************************************
	 * -- Property für error file
	 **********************************************************/
	private void createErrorProperty(final File file) throws IOException
	{
		FileOutputStream fileOutputStream = null;
		// Properties-Datei erstellen
		final Properties props = new Properties();

		try
		{
			// Dokumentenfehler
			props.setProperty("STATUS DOWNLOAD", ErrorCodes.DOKUMENTE.getValue());
			// The error file takes the job file's name with a Downloader_ prefix, inside the error
			// folder.
			fileOutputStream = new FileOutputStream(Parameters.getErrorFolder() + File.separator + "Downloader_" + file.getName());
			// Properties.store escapes the space in the key, so the file shows it as STATUS\
			// DOWNLOAD.
			props.store(fileOutputStream, null);
		}
		catch (final Throwable ex)
		{
			System.out.println(ErrorCodes.DOKUMENTE.getValue());
		}
		finally
		{
			if (fileOutputStream != null)
			{
				// A failing close is the only exception that leaves this method; the caller's
				// Throwable handler catches it.
				fileOutputStream.close();
			}
		}

	} // ENDE createErrorProperty(final File file) ---

} // ENDE public class PropertyDaten ---
