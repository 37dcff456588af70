/*
 * Holds one search hit's text, position and page, all as strings.
 */
package com.sytarix.util;

public class SearchResult {
	public String text;
	public String left;
	public String top;
	public String page;
}
