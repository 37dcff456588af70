package com.sytarix.util;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the server: form fields are added with addNameValuePair, then execute() posts
 * them or executeGet() sends them as the query string. The reply is a JSON object read with
 * getValue and getJsonArray.
 */
public class Handler {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private String url;
	private List<String[]> params = new ArrayList<String[]>();
	private String body = "";
	private JSONObject json = null;

	public Handler(String url) {
		this.url = url;
	}

	public void addNameValuePair(String name, String value) {
		params.add(new String[] { name, value == null ? "" : value });
	}

	/**
	 * POSTs the fields; true when the server answers HTTP 200 with a JSON object.
	 */
	public boolean execute() {
		return send("POST", url);
	}

	/**
	 * GETs with the fields as query string; true when the server answers HTTP 200 with a JSON
	 * object.
	 */
	public boolean executeGet() {
		String query = encodeParams();
		return send("GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
	}

	private String encodeParams() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : params) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private boolean send(String method, String address) {
		body = "";
		json = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if ("POST".equals(method)) {
				byte[] form = encodeParams().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(form.length);
				OutputStream os = conn.getOutputStream();
				os.write(form);
				os.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			body = IOUtils.toString(in, "UTF-8");
			in.close();
			json = new JSONObject(body);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The value of key as text, "" when absent; "" as key gives the whole reply.
	 */
	public String getValue(String key) {
		if (key == null || key.isEmpty())
			return body;
		if (json == null || !json.has(key) || json.isNull(key))
			return "";
		return json.opt(key).toString();
	}

	public JSONArray getJsonArray(String key) {
		return json == null ? null : json.optJSONArray(key);
	}
}
