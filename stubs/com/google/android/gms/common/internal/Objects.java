// Stand-in for Google Play services' Objects (not on Maven Central): equality that allows nulls.
package com.google.android.gms.common.internal;

public final class Objects {

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
