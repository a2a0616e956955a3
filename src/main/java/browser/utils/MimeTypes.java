/*
 * Classifies URLs and file names by extension. A case-insensitive regex spots media or playlist
 * URLs and returns the matched suffix, while MIME lookup uses Android's extension table with a
 * binary fallback.
 */
package browser.utils;

import android.webkit.MimeTypeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MimeTypes {
	
	private static Pattern mPattern = Pattern.compile(
			"(?i)(" + 
				"(/m3u8\\.)|(/m3u8/)|" + 
				"\\.(" +
					"m3u8|m3u8d|" + // m3u8 文件
					"m3u|" + // m3u 文件
					"avi|dl|mid|midi|mod|moov|mov|movie|" +
					"mp3|mpe|mpeg|rm|rmvb|" + 
					"wav|" + 
					"amr|" +
					"mp4|mp4g|m4a|" +
					"flac|" +
					"wma|wmv|" + 
					"flv|3gp|f4v|webm" + 
					")(\\?|$|&)" +
				")");

	public static String getMediaSuffix(String url) {
		Matcher matcher = mPattern.matcher(url);
		// group(0) includes the leading dot or slash and any trailing ? or &, so stripping turns
		// ".mp4?" into "mp4" and "/m3u8/" into "m3u8".
		return matcher.find() ? matcher.group(0).replaceAll("[^a-zA-Z0-9]", "") : null;
	}

	/**
	 * The MIME type the file name's extension tells, or application/octet-stream.
	 */
	public static String getTypeFromPath(String path) {
		// With no dot, lastIndexOf gives -1 and the whole lowercased path is looked up as the
		// extension.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}

	public static boolean isImage(String name) {
		return getTypeFromPath(name).startsWith("image/");
	}
}
