package edu.norlanix.test.client;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;

/**
 * Base of the HTTPS test clients: the base URL of the server under test, to which the
 * clients append relative paths, and an SSL socket factory that trusts any certificate
 * and any host name, as test servers carry self-signed certificates.
 */
public abstract class AbstractHttpsTestClient {

	/**
	 * Held without a trailing slash, because callers append paths that begin with one, as in
	 * baseUrl + "/login".
	 */
	protected String baseUrl;

	protected SSLSocketFactory sslSocketFactory;

	/**
	 * One factory per client instance, shared by every HttpClient the subclass creates.
	 */
	public AbstractHttpsTestClient() {
		try {
			this.sslSocketFactory = new SSLSocketFactory(TrustAllStrategy.INSTANCE,
					SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			// Checked exceptions from the factory are wrapped, so subclasses need not declare
			// them.
			throw new IllegalStateException("Error creating the trusting SSL socket factory", e);
		}
	}

	/**
	 * @param baseUrl	The server's base URL, such as https://host:8443/cas
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
