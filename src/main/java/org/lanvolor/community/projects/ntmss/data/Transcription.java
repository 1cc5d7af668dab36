package org.lanvolor.community.projects.ntmss.data;

/**
 * Transcription text of a page.
 */
public class Transcription {

	public static class Convert {
		/** Whether the text holds a combining overline (U+0305), as nomina sacra do. */
		public static boolean hasOverline(String text) {
			return text!=null && text.indexOf('\u0305')>-1;
		}
	}

	/**
	 * Gives the text's first page break tag the page's folio number when it has none; otherwise
	 * the text is returned as stored.
	 */
	public static String fixTranscription(String text, Page page) {
		int pb = text.indexOf("<pb");
		if(page==null || pb<0) return text;
		int end = text.indexOf(">", pb);
		if(end<0 || text.substring(pb, end).contains(" n=")) return text;
		return text.substring(0, pb+3)+" n=\""+page.getFolioNumber()+"\""+text.substring(pb+3);
	}
}
