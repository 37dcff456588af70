/*
 * Stand-in for GraphUser of the Facebook SDK, written from this project's calls (not the SDK's
 * code): a Facebook user's profile fields.
 */
package com.facebook.model;

public interface GraphUser {
	/** The profile field of that name, or null. */
	Object getProperty(String propertyName);
}
