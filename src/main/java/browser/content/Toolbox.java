package browser.content;

/**
 * The toolbox of the main screen: the page tools that the bottom bar's toolbox menu offers.
 */
public class Toolbox {

	/**
	 * What the toolbox asks of the main screen.
	 */
	public interface Callback {
		/**
		 * Brings the bottom bar, which holds the toolbox, back into view.
		 */
		void showToolbox();
	}
}
