package com.pellelia.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {

	/**
	 * Returns the body of a GET request; the caller closes it.
	 * 
	 * @param url HTTP URL
	 * @return response body
	 * @throws IOException on a connection error or a status other than 2xx
	 */
	public static InputStream getInputStream(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int status = connection.getResponseCode();
		if (status / 100 != 2) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + url);
		}
		return connection.getInputStream();
	}

	private HttpUtils() { }
}
