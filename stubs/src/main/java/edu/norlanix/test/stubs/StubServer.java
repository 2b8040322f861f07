/*
 * Stand-in, for the tests and the example, of the servers that the clients call: a CAS server
 * under /cas, an Apollo SSO server under /sso and its keyserver under /keyserver, on one HTTPS
 * server of the JDK with a self-signed certificate. It is none of those servers: it answers
 * their calls plainly, from its own state.
 */
package edu.norlanix.test.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Starts the stand-in servers on localhost.
 */
public class StubServer {

	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/**
	 * @param port		The port, 0 for any free one
	 * @param passkey	The passkey that the keyserver stand-in asks for
	 * @return The started server; its address gives the port
	 * @exception	Exception	If the keystore cannot be read or the port cannot be bound
	 */
	public static HttpsServer start(int port, String passkey) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = StubServer.class.getResourceAsStream("/stub-keystore.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		CasStub cas = new CasStub();
		server.createContext("/cas", cas);
		server.createContext("/sso", new SsoStub(cas));
		server.createContext("/keyserver", new KeyserverStub(keyStore, passkey));
		server.start();
		return server;
	}

	/**
	 * @param args	The port (default 8443) and the keyserver's passkey
	 */
	public static void main(String[] args) throws Exception {
		HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? args[1] : null);
		System.out.println("Stand-in CAS, Apollo SSO and keyserver at https://localhost:"
				+ server.getAddress().getPort() + "/cas, /sso and /keyserver");
	}

	/** The request's path below its context's. */
	static String path(HttpExchange exchange) {
		return exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
	}

	static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}

	/** The query's parameters and, for a form, the body's, decoded. */
	static Map<String, String> params(HttpExchange exchange, String body) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String query = exchange.getRequestURI().getRawQuery();
		query = (query == null ? "" : query) + "&"
				+ (type != null && type.startsWith("application/x-www-form-urlencoded") ? body : "");
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	/** The value of the request's named cookie, or null. */
	static String cookie(HttpExchange exchange, String name) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "=([^;]*)").matcher(cookies == null ? "" : cookies);
		return matcher.find() ? matcher.group(1) : null;
	}

	static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** A new random ticket or id with the given prefix. */
	static String newId(String prefix) {
		return prefix + "-" + UUID.randomUUID();
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().add("Location", location);
		send(exchange, 302, "");
	}
}
