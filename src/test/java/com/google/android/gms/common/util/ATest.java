package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ATest {

	@Test
	public void findsTheFirstIndexOfAValue() {
		String[] array = {"x", null, "y", "y"};
		assertEquals(2, a.a(array, new String("y")));
		assertEquals(1, a.a(array, null));
		assertEquals(-1, a.a(array, "z"));
		assertEquals(-1, a.a((String[]) null, "y"));
		assertTrue(a.b(array, "x"));
		assertFalse(a.b(array, "z"));
	}
}
