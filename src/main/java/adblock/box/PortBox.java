/*
 * Parses the port list once; matches then scans the ranges, and both ends of each range count.
 */
package adblock.box;

/**
 * The ports of a port= option: numbers and from-to ranges joined by '|', e.g. "80|8000-8080".
 */
public class PortBox {
	private final int[][] ranges;

	public PortBox(String ports) {
		String[] list = ports.split("\\|");
		ranges = new int[list.length][];
		for (int i = 0; i < list.length; i++) {
			// A single number such as "80" splits into one element, so both ends read it and the
			// range is 80 to 80; "8000-8080" gives {8000, 8080}.
			String[] range = list[i].split("-", 2);
			// Text that is not a number makes Integer.parseInt throw NumberFormatException from
			// this constructor; a reversed range such as "90-80" matches no port.
			ranges[i] = new int[]{Integer.parseInt(range[0].trim()), Integer.parseInt(range[range.length - 1].trim())};
		}
	}

	public boolean matches(int port) {
		for (int[] range : ranges) {
			if (port >= range[0] && port <= range[1]) {
				return true;
			}
		}
		return false;
	}
}
