/* Stand-in for the app-modified EBookDroid viewer's PDFConfig: the slide direction between PDF sections. */
package org.ebookdroid.ui.viewer;

public class PDFConfig {

	public enum Direct {
		None, ToPrevious, ToNext
	}

	/** The direction of the last move between sections; None for a document opened afresh. */
	public static Direct currentSlideMode = Direct.None;
}
