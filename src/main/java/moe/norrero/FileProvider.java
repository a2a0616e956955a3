/*
 * Subclasses the support-library FileProvider to give the app its own provider class and a shared
 * AUTHORITY constant.
 */
package moe.norrero;

/**
 * The app's file provider: shares the files under the paths of R.xml.file_path.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
	public static final String AUTHORITY = "moe.browser.fileprovider";
}
