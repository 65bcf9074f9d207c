/*
 * Fixed status texts that PrintMap writes as STATUS into error property files.
 */
package de.zenbemex.printserver;

public enum ErrorCodes {

	PRINTER("ERROR : Drucker nicht gefunden!"),
	DOKUMENT("ERROR : Dokument nicht gefunden!");
	
	ErrorCodes(String v) {
		value=v;
	}

	private String value = "0";

	
	public String getValue() {
		return value;
	}
}
