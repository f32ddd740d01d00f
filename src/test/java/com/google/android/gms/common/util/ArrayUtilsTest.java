/*
 * Checks indexOf's equality matching, null elements, first of duplicates, and -1 for misses or a
 * null array, plus contains.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayUtilsTest {

	@Test
	public void findsTheFirstIndexOfAValue() {
		String[] array = {"x", null, "y", "y"};
		// A distinct String object proves matching uses equals, not identity.
		assertEquals(2, ArrayUtils.indexOf(array, new String("y")));
		assertEquals(1, ArrayUtils.indexOf(array, null));
		assertEquals(-1, ArrayUtils.indexOf(array, "z"));
		assertEquals(-1, ArrayUtils.indexOf((String[]) null, "y"));
		assertTrue(ArrayUtils.contains(array, "x"));
		assertFalse(ArrayUtils.contains(array, "z"));
	}
}
