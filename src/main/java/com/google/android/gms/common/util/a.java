package com.google.android.gms.common.util;

import com.google.android.gms.common.internal.Objects;

public final class a {
  public static <T> int a(T[] array, T value) {
    int j;
    if (array != null) {
      j = array.length;
    } else {
      j = 0;
    }
    for (int i = 0; i < j; i++) {
      if (Objects.equal(array[i], value))
        return i;
    }
    return -1;
  }

  public static <T> boolean b(T[] array, T value) {
    return a(array, value) >= 0;
  }
}
