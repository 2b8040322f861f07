package edu.norlanix.test.client.util;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Helpers for cookies.
 */
public final class CookieUtil {

	private CookieUtil() {
	}

	/**
	 * @param response	The response
	 * @param name		The cookie's name
	 * @return The value of the named cookie in the response's Set-Cookie headers, or an
	 *         empty String when the response sets no such cookie
	 */
	public static String getCookieValue(HttpResponse response, String name) {
		for (Header header : response.getHeaders("Set-Cookie")) {
			if (header.getValue().startsWith(name + "=")) {
				// Takes the text after "name=" up to the first ';', so "sid=abc; Path=/" gives
				// "abc". The "=" keeps "id" from matching "idp=x".
				return header.getValue().substring(name.length() + 1).split(";")[0];
			}
		}
		return "";
	}
}
