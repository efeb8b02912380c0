package lv.commons.cbutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers for comparing arrays of values.
 */
public final class CBArray {

	private CBArray() {
	}

	/**
	 * The elements of a that have no equal element in b, in the order of a.
	 * @param a the array to take elements from
	 * @param b the array of elements to leave out
	 * @return the elements of a missing from b; empty if there are none
	 */
	public static Object[] difference(Object[] a, Object[] b) {
		List<Object> result = new ArrayList<>();
		for (Object o : a) {
			if (!contains(b, o))
				result.add(o);
		}
		return result.toArray();
	}

	/**
	 * Drains an enumeration into an array, in order.
	 * @param e the enumeration
	 * @return its elements
	 */
	public static Object[] enumerationToArray(Enumeration<?> e) {
		return Collections.list(e).toArray();
	}

	/**
	 * True when both arrays hold the same elements, each matched once, in any order. Elements
	 * are compared by value, byte arrays included.
	 * @param a the first array
	 * @param b the second array
	 * @return whether the arrays are equal regardless of order
	 */
	public static boolean isUnorderedEqual(Object[] a, Object[] b) {
		if (a.length != b.length)
			return false;
		boolean[] used = new boolean[b.length];
		for (Object o : a) {
			boolean found = false;
			for (int i = 0; i < b.length; i++) {
				if (!used[i] && Objects.deepEquals(o, b[i])) {
					used[i] = true;
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	private static boolean contains(Object[] array, Object o) {
		for (Object x : array) {
			if (Objects.deepEquals(o, x))
				return true;
		}
		return false;
	}
}
