/*
 * Compares with Kotlin's compareValues, which puts a null name before any non-null name.
 */
package com.ixmevo.eyesup.presenters;

import com.ixmevo.eyesup.models.data.CountryCode;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders country codes by name.
public final class CountryNameComparatorFirst<T> implements Comparator<T> {
   @Override
   public final int compare(T first, T second) {
      // Elements are cast to CountryCode, so any other element type throws ClassCastException.
      return ComparisonsKt.compareValues((Comparable)((CountryCode)first).getName(), (Comparable)((CountryCode)second).getName());
   }
}
