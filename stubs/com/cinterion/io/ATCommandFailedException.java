// Stand-in for the module's exception for a failed AT command (com.cinterion.io).
package com.cinterion.io;

public class ATCommandFailedException extends Exception {
	public ATCommandFailedException(String message) {
		super(message);
	}
}
