/*
 * Holds an API error code, default "0", and message, default empty.
 */
package com.sytarix.model;

public class APIResultObj {
	public String error_code = "0";
	public String error_message = "";
}
