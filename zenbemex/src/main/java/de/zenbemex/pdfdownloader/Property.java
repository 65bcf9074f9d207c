package de.zenbemex.pdfdownloader;

/**
 * Holds one job's keys as read from a property file. A field stays null when its key is missing.
 */
public class Property
{
	/***********************************************************
	 * -- Felder
	 **********************************************************/
	private String status = null;
	/**
	 * Stored without extension. ".pdf" or ".property" is appended wherever file names are built.
	 */
	private String pdfname = null;
	/**
	 * A value that does not parse as a URL skips only this job's download.
	 */
	private String url = null;
	private String printerName = null;
	private String jobNummer = null;
	private String spoolName = null;
	private String emulate = null;
	/**
	 * Kept as text and written back unchanged, never parsed.
	 */
	private String copies = null;
	private String zebraPrint = null;
	/***********************************************************
	 * -- Getter for Status
	 **********************************************************/
	public String getStatus()
	{
		return this.status;
	}

	/***********************************************************
	 * -- Setter for Status
	 **********************************************************/
	public void setStatus(final String status)
	{
		this.status = status;
	}

	/***********************************************************
	 * -- Getter for URL
	 **********************************************************/
	public String getURL()
	{
		return this.url;
	}

	/***********************************************************
	 * -- Setter for URL
	 **********************************************************/
	public void setURL(final String url)
	{
		this.url = url;
	}

	/***********************************************************
	 * -- Getter for PDF-Name
	 **********************************************************/
	public String getPdfname()
	{
		return this.pdfname;
	}

	/***********************************************************
	 * -- Setter for PDF-Name
	 **********************************************************/
	public void setPdfname(final String pdfname)
	{
		this.pdfname = pdfname;
	}

	/***********************************************************
	 * -- Getter for PRINTERNAME
	 **********************************************************/
	public String getPrinterName()
	{
		return this.printerName;
	} // ENDE getPrinterName() ---

	/***********************************************************
	 * -- Setter for PRINTERNAME
	 **********************************************************/
	public void setPrinterName(final String printerName)
	{
		this.printerName = printerName;
	} // ENDE setPrinterName(final String printerName) ---

	/***********************************************************
	 * -- Getter for JOBNUMMER
	 **********************************************************/
	public String getJobNummer()
	{
		return this.jobNummer;
	} // ENDE getJobNummer() ---

	/***********************************************************
	 * -- Setter for JOBNUMMER
	 **********************************************************/
	public void setJobNummer(final String jobNummer)
	{
		this.jobNummer = jobNummer;
	} // ENDE setJobNummer(final String jobNummer) ---

	/***********************************************************
	 * -- Getter for SPOOLNAME
	 **********************************************************/
	public String getSpoolName()
	{
		return this.spoolName;
	} // ENDE getSpoolName() ---

	/***********************************************************
	 * -- Setter for SPOOLNAME
	 **********************************************************/
	public void setSpoolName(final String spoolName)
	{
		this.spoolName = spoolName;
	} // ENDE setSpoolName(final String spoolName) ---

	/***********************************************************
	 * -- Getter for PDFEMULATE
	 **********************************************************/
	public String getEmulate()
	{
		return this.emulate;
	} // ENDE getEmulate() ---

	/***********************************************************
	 * -- Setter for PDFEMULATE
	 **********************************************************/
	public void setEmulate(final String emulate)
	{
		this.emulate = emulate;
	} // ENDE setEmulate(final String emulate) ---

	/***********************************************************
	 * -- Getter for COPIES
	 **********************************************************/
	public String getCopies()
	{
		return this.copies;
	} // ENDE getCopies() ---

	/***********************************************************
	 * -- Setter for COPIES
	 **********************************************************/
	public void setCopies(final String copies)
	{
		this.copies = copies;
	} // ENDE setCopies(final String copies) ---

	/***********************************************************
	 * -- Getter for ZEBRAPRINT
	 **********************************************************/
	public String getZebraPrint()
	{
		return this.zebraPrint;
	} // ENDE getZebraPrint() ---

	/***********************************************************
	 * -- Setter for ZEBRAPRINT
	 **********************************************************/
	public void setZebraPrint(final String zebraPrint)
	{
		this.zebraPrint = zebraPrint;
	} // ENDE setZebraPrint(final String zebraPrint) ---

}
