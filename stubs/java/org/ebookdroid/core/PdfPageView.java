/*
 * Stand-in for EBookDroid's PDF page renderer (MuPDF underneath): reads an uncompressed PDF, takes its
 * pages in the order of the page tree's /Kids and draws the text each page's content stream shows
 * (the "(...) Tj" strings), one line each, on a white page.
 */
package org.ebookdroid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfPageView extends View {

	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+0\\s+obj(.*?)endobj", Pattern.DOTALL);
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+0\\s+R");
	private static final Pattern TEXT = Pattern.compile("\\((.*?)\\)\\s*Tj");

	private final List<List<String>> pages = new ArrayList<List<String>>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int current;

	public PdfPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
	}

	/** Reads the document; false when the file is no PDF this renderer can read. */
	public boolean open(File file) {
		pages.clear();
		try {
			String pdf = new String(Files.readAllBytes(file.toPath()), Charset.forName("ISO-8859-1"));
			if (!pdf.startsWith("%PDF-")) {
				return false;
			}
			Map<String, String> objects = new HashMap<String, String>();
			String kids = null;
			for (Matcher m = OBJ.matcher(pdf); m.find(); ) {
				objects.put(m.group(1), m.group(2));
				if (m.group(2).contains("/Type /Pages")) {
					kids = m.group(2).substring(m.group(2).indexOf("/Kids"));
				}
			}
			for (Matcher kid = REF.matcher(kids.substring(0, kids.indexOf(']'))); kid.find(); ) {
				String page = objects.get(kid.group(1));
				Matcher contents = REF.matcher(page.substring(page.indexOf("/Contents")));
				List<String> lines = new ArrayList<String>();
				if (contents.find()) {
					for (Matcher t = TEXT.matcher(objects.get(contents.group(1))); t.find(); ) {
						lines.add(t.group(1));
					}
				}
				pages.add(lines);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			pages.clear();
		}
		current = 0;
		invalidate();
		return !pages.isEmpty();
	}

	public int getPageCount() {
		return pages.size();
	}

	public int getCurrentPage() {
		return current;
	}

	public void showPage(int page) {
		current = page;
		invalidate();
	}

	/** The text lines the shown page draws. */
	public List<String> getPageText() {
		return pages.isEmpty() ? new ArrayList<String>() : pages.get(current);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		paint.setTextSize(getWidth() / 24f);
		float y = getWidth() / 8f;
		for (String line : getPageText()) {
			canvas.drawText(line, getWidth() / 16f, y, paint);
			y += paint.getTextSize() * 1.6f;
		}
	}
}
