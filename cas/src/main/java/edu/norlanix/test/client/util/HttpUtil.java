package edu.norlanix.test.client.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for HTTP responses.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * Reads the response body, consuming the entity so that the connection can be reused.
	 * 
	 * @param response	The response
	 * @return The body as a String
	 * @exception	IOException	If the body cannot be read
	 */
	public static String httpResponseToString(HttpResponse response) throws IOException {
		// UTF-8 is used only when the response declares no charset of its own.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
