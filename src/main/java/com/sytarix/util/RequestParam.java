/*
 * Holds one key-value pair, with build overloads that pack one to five pairs into a new ArrayList
 * in argument order.
 */
package com.sytarix.util;

import java.util.ArrayList;
import java.util.List;

public class RequestParam {
	public String key;
	public String value;
	
	/**
	 * Stores both strings as given, with no null check.
	 */
	public RequestParam(String _key, String _value){
		key = _key;
		value = _value;
	}
	
	/**
	 * Each overload returns a new mutable list, so callers can append more pairs, e.g.
	 * build("a","1") then add(new RequestParam("b","2")) gives [a=1, b=2].
	 */
	public static List<RequestParam> build(String _key, String _value){
		List<RequestParam> params = new ArrayList<RequestParam> ();
		params.add(new RequestParam(_key, _value));
		return params;
	}
	
	/**
	 * Pairs keep argument order: build(k1,v1,k2,v2) puts k1 at index 0 and k2 at index 1.
	 */
	public static List<RequestParam> build(String _key1, String _value1, String _key2, String _value2){
		List<RequestParam> params = new ArrayList<RequestParam> ();
		params.add(new RequestParam(_key1, _value1));
		params.add(new RequestParam(_key2, _value2));
		return params;
	}
	
	public static List<RequestParam> build(String _key1, String _value1, String _key2, String _value2, String _key3, String _value3){
		List<RequestParam> params = new ArrayList<RequestParam> ();
		params.add(new RequestParam(_key1, _value1));
		params.add(new RequestParam(_key2, _value2));
		params.add(new RequestParam(_key3, _value3));
		return params;
	}
	
	public static List<RequestParam> build(String _key1, String _value1, String _key2, String _value2, String _key3, String _value3, String _key4, String _value4){
		List<RequestParam> params = new ArrayList<RequestParam> ();
		params.add(new RequestParam(_key1, _value1));
		params.add(new RequestParam(_key2, _value2));
		params.add(new RequestParam(_key3, _value3));
		params.add(new RequestParam(_key4, _value4));
		return params;
	}
	
	/**
	 * Five pairs is the largest overload; longer lists are built with the constructor and add.
	 */
	public static List<RequestParam> build(String _key1, String _value1, String _key2, String _value2, String _key3, String _value3, String _key4, String _value4, String _key5, String _value5){
		List<RequestParam> params = new ArrayList<RequestParam> ();
		params.add(new RequestParam(_key1, _value1));
		params.add(new RequestParam(_key2, _value2));
		params.add(new RequestParam(_key3, _value3));
		params.add(new RequestParam(_key4, _value4));
		params.add(new RequestParam(_key5, _value5));
		return params;
	}
}
