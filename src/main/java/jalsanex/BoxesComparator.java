/*
 * Ranks boxes by getCls, highest first, by swapping Float.compare's arguments.
 */
package jalsanex;

import java.util.Comparator;

public class BoxesComparator implements Comparator<Box> {

	@Override
	public int compare(Box p1, Box p2) {
		return Float.compare(p2.getCls(), p1.getCls());
	}
}
