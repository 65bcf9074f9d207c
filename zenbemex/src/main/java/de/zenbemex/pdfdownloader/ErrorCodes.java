/*
 * Holds fixed error message texts; PropertyDaten writes the DOKUMENTE text into each error
 * property file and to the console.
 */
package de.zenbemex.pdfdownloader;

public enum ErrorCodes
{
	DOKUMENTE("ERROR : Dokumentenfehler"), 
	DOWNLOAD("ERROR : Beim Downloaden ist was schief gegangen");
	
	private String value = "0";
	
	ErrorCodes(String v) { this.value = v;}
	
	public String getValue() { return this.value; }
} // ENDE enum ErrorCodes ---
