/*
 * Compares any two objects by their toString values, ignoring case, so "apple" and "Apple" compare
 * equal.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders names alphabetically, ignoring case.
 */
public class AlphabeticSortImpl implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		return o1.toString().compareToIgnoreCase(o2.toString());
	}
}
