package de.zenbemex.pdfdownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Worker thread that downloads each job's PDF into the file folder and the test folder, then
 * writes a property file for every job in the map.
 */
public class DownloadPDF extends Thread
{
	private final Map<File, Property> m_propertyMap;

	/***********************************************************
	 * -- PDF herunterladen und in Datei- und Testordner kopieren
	 **********************************************************/
	public void downloadAndCopy() throws MalformedURLException
	{
		try
		{
			for (final File elem : this.m_propertyMap.keySet())
			{
				// A malformed or null URL skips only this job's download.
				final URL url;
				try
				{
					url = new URL(this.m_propertyMap.get(elem).getURL());
				}
				catch (final MalformedURLException e)
				{
					e.printStackTrace();
					continue;
				}

				// The URL is opened once per target folder. A failed copy is only printed, and the
				// second copy and the property write still run.
				try (InputStream in = url.openStream())
				{
					Files.copy(in, resolveInFolder(Parameters.getFileFolder(), this.m_propertyMap.get(elem).getPdfname() + ".pdf"), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}

				try (InputStream in = url.openStream())
				{
					Files.copy(in, resolveInFolder(Parameters.getTestFolder(), this.m_propertyMap.get(elem).getPdfname() + ".pdf"), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
			// Only after every PDF is downloaded is the property file of every job written.
			this.writePropertyData();

		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}

	} // ENDE downloadAndCopy ---

	/***********************************************************
	 * -- Property-Datei schreiben
	 **********************************************************/
	public void writePropertyData() throws IOException
	{
		try
		{
			for (final File elem : this.m_propertyMap.keySet())
			{
				// List of lines into property file
				final List<String> lines = Arrays.asList("STATUS:false", "PRINTERNAME:" + this.m_propertyMap.get(elem).getPrinterName(), "JOBNUMMER:" + this.m_propertyMap.get(elem).getJobNummer(),
						"PDFNAME:" + this.m_propertyMap.get(elem).getPdfname() + ".pdf", "SPOOLNAME:" + this.m_propertyMap.get(elem).getSpoolName(), "PDFEMULATE:" + this.m_propertyMap.get(elem).getEmulate(),
						"COPIES:" + this.m_propertyMap.get(elem).getCopies(), "ZEBRAPRINT:" + this.m_propertyMap.get(elem).getZebraPrint());
				final Path file = resolveInFolder(Parameters.getConfigFolder(), this.m_propertyMap.get(elem).getPdfname() + ".property");
				// file will be written with the above as text lines
				Files.write(file, lines, StandardCharsets.UTF_8);

			} // ENDE for ---
		}
		catch (final Exception e)
		{
			e.printStackTrace();

		}
	} // ENDE writePropertyData() ---

	/***********************************************************
	 * -- Pfad einer Datei innerhalb eines Ordners ermitteln
	 **********************************************************/
	private static Path resolveInFolder(final File folder, final String fileName) throws IOException
	{
		// Resolving a dummy child "x" and taking its parent gives the folder's normalized absolute
		// path. For example, "out" yields "<cwd>/out".
		final Path base = Paths.get(folder + File.separator + "x").toAbsolutePath().normalize().getParent();
		final Path target = Paths.get(folder + File.separator + fileName).toAbsolutePath().normalize();
		// Rejects names that normalize outside the folder, such as "../a.pdf", and names that
		// resolve to the folder itself.
		if (base == null || !target.startsWith(base) || target.equals(base))
		{
			throw new IOException("Ungueltiger Dateiname: " + fileName);
		}
		return target;
	}

	/***********************************************************
	 * -- Konstruktor
	 **********************************************************/
	public DownloadPDF(final Map<File, Property> propertyMap)
	{

		this.m_propertyMap = propertyMap;

	} // ENDE DownloadPDF(final Map<File, Property> propertyMap) ---

	/***********************************************************
	 * -- Run
	 **********************************************************/
	@Override
	public void run()
	{
		try
		{
			this.downloadAndCopy();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}

	}

}
