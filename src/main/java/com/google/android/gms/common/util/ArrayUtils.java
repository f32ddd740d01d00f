/*
 * Linear search of an array for the first element equal to a value; contains reports whether that
 * search found anything.
 */
package com.google.android.gms.common.util;

import com.google.android.gms.common.internal.Objects;

public final class ArrayUtils {
  public static <T> int indexOf(T[] array, T value) {
    int length;
    // A null array counts as empty, so the search gives -1.
    if (array != null) {
      length = array.length;
    } else {
      length = 0;
    }
    for (int i = 0; i < length; i++) {
      if (Objects.equal(array[i], value))
        return i;
    }
    return -1;
  }

  public static <T> boolean contains(T[] array, T value) {
    return indexOf(array, value) >= 0;
  }
}
