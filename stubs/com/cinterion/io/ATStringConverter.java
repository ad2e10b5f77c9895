// Stand-in for the module's converter between Java text and the GSM 03.38 default alphabet (com.cinterion.io).
package com.cinterion.io;

public class ATStringConverter {
	/** The character at index n is the one that GSM code n stands for; 0x1B (escape) stands for none. */
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final int ESCAPE = 0x1B;

	/** One char per GSM code; null when a character has no code in the default alphabet. */
	public static String Java2GSM(String text) {
		StringBuffer gsm = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			int code = GSM.indexOf(text.charAt(i));
			if (code == -1 || code == ESCAPE) {
				return null;
			}
			gsm.append((char) code);
		}
		return gsm.toString();
	}

	/** Maps GSM codes back; a char that is no code of the default alphabet stays as it is. */
	public static String GSM2Java(String gsm) {
		StringBuffer text = new StringBuffer(gsm.length());
		for (int i = 0; i < gsm.length(); i++) {
			char code = gsm.charAt(i);
			text.append(code < GSM.length() && code != ESCAPE ? GSM.charAt(code) : code);
		}
		return text.toString();
	}
}
