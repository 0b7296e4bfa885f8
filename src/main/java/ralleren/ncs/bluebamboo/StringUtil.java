package ralleren.ncs.bluebamboo;

public class StringUtil {

	/**
	 * Text between the first open tag and the close tag after it, or "" when either is missing.
	 */
	public static String getDataBetweenTags(String text, String open, String close) {
		int start = text.indexOf(open);
		if (start < 0)
			return "";
		start += open.length();
		int end = text.indexOf(close, start);
		if (end < 0)
			return "";
		return text.substring(start, end);
	}
}
