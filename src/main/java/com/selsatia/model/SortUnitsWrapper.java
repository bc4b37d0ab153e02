/*
 * Sorts ContentUnitModel objects by ascending label; the comparator is an inner class, so creating
 * one needs a SortUnitsWrapper instance.
 */
package com.selsatia.model;

import java.util.Comparator;

public class SortUnitsWrapper {

	public class SortUnitsByUnitLabelAsc implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			ContentUnitModel p1 = (ContentUnitModel) o1;
			ContentUnitModel p2 = (ContentUnitModel) o2;
			return p1.getmLabel().compareTo(p2.getmLabel());
		}
	}
}
