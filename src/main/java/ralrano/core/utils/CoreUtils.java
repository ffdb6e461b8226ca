/*
 * Static helper that turns HTML text into a Spanned for display.
 */
package ralrano.core.utils;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * 通用工具
 */
public class CoreUtils {

	/**
	 * 把HTML文本转为可显示的Spanned；null按空串处理
	 */
	public static Spanned convertHtmlToText(String html) {
		// Null yields an empty SpannableString and never reaches Html.fromHtml.
		if (html == null) {
			return new SpannableString("");
		}
		return Html.fromHtml(html);
	}
}
