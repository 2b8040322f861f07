package edu.norlanix.test.client;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Creates the HTTP clients of the test clients.
 */
public final class HttpsClientFactory {

	private HttpsClientFactory() {
	}

	/**
	 * @param sslSocketFactory	The socket factory to use for https
	 * @return A new client, whose parameters the caller may set, that opens https connections
	 *         through the given socket factory
	 */
	public static HttpClient createTrustingHttpsClient(SSLSocketFactory sslSocketFactory) {
		// A fresh client on every call, so no cookies or connections carry over from earlier
		// requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, sslSocketFactory));
		return httpClient;
	}
}
