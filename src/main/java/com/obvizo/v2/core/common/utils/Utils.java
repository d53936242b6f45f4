/*
 * Tells whether a string has content; null, empty and whitespace-only strings are invalid.
 */
package com.obvizo.v2.core.common.utils;

public class Utils
{
	public static boolean isStringValid(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
