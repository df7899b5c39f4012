package jalsanex;

import java.util.Comparator;

/**
 * Orders boxes by getCls, highest first.
 */
public class BoxesComparator implements Comparator<Box> {

	@Override
	public int compare(Box p1, Box p2) {
		// Equal scores also return 1, not 0.
		if (p1.getCls() <= p2.getCls()) {
			return 1;
		} else {
			return -1;
		}
	}
}
