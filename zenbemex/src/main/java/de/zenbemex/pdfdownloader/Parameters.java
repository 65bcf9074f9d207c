/*
 * Process-wide settings kept in static fields: Main sets them once at startup, and the watcher,
 * loader and downloader threads read them afterwards. Each getter replaces an unset value with a
 * default on every read, so callers never get a null folder or a zero count.
 */
package de.zenbemex.pdfdownloader;

import java.io.File;

public class Parameters
{
	/**
	 * Folder where DownloadPDF writes each job's .property file.
	 */
	private static File m_configFolder = null;

	public static File getConfigFolder()
	{
		if (m_configFolder == null)
		{
			m_configFolder = new File("");
		}
		return m_configFolder;
	}

	public static void setConfigFolder(final File configFolder)
	{
		m_configFolder = configFolder;
	}

	private static File m_downloadFolder = null;

	public static File getDownloadFolder()
	{
		if (m_downloadFolder == null)
		{
			m_downloadFolder = new File("");
		}
		return m_downloadFolder;
	}

	public static void setDownloadFolder(final File downloadFolder)
	{
		m_downloadFolder = downloadFolder;
	}

	private static File m_errorFolder = null;

	public static File getErrorFolder()
	{
		if (m_errorFolder == null)
		{
			m_errorFolder = new File("");
		}
		return m_errorFolder;
	}

	public static void setErrorFolder(final File errorFolder)
	{
		m_errorFolder = errorFolder;
	}

	private static File m_fileFolder = null;

	public static File getFileFolder()
	{
		if (m_fileFolder == null)
		{
			m_fileFolder = new File("");
		}
		return m_fileFolder;
	}

	public static void setFileFolder(final File fileFolder)
	{
		m_fileFolder = fileFolder;
	}

	private static File m_testFolder = null;

	public static File getTestFolder()
	{
		if (m_testFolder == null)
		{
			m_testFolder = new File("");
		}
		return m_testFolder;
	}

	public static void setTestFolder(final File testFolder)
	{
		m_testFolder = testFolder;
	}

	/**
	 * Number of open attempts per job file in PropertyDaten.loadFileStream; 0 means unset, so
	 * setVersuche(0) still yields 3 on the next read.
	 */
	private static int versuche = 0;

	public static int getVersuche()
	{
		if (versuche == 0)
		{
			versuche = 3;
		}
		return versuche;
	}

	public static void setVersuche(final int value)
	{
		versuche = value;
	}

	/**
	 * Pause in milliseconds between those open attempts; 0 likewise falls back to 25.
	 */
	private static int delaytime = 0;

	public static int getDelayTime()
	{
		if (delaytime == 0)
		{
			delaytime = 25;
		}
		return delaytime;
	}

	public static void setDelayTime(final int value)
	{
		delaytime = value;
	}
}
