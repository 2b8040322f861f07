/*
 * Stand-in for an Apollo SSO server, under /sso of the stand-in server (StubServer): not Apollo
 * SSO, only plain answers to the calls of ApolloSsoClient. It trusts the tickets of the CAS
 * stand-in in the same server.
 */
package edu.norlanix.test.stubs;

import static edu.norlanix.test.stubs.StubServer.*;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Apollo assertions, made from a CAS ST or TGT, and their revalidation. An assertion is a
 * random token in Base64, written with each '=' as %3D.
 */
class SsoStub implements HttpHandler {

	private final CasStub cas;

	private final SecureRandom random = new SecureRandom();

	/** The users of the assertions given out. */
	private final Map<String, String> assertions = new HashMap<>();

	SsoStub(CasStub cas) {
		this.cas = cas;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = path(exchange);
		Map<String, String> params = params(exchange, body(exchange));
		String callback = params.get("callback");
		if (path.isEmpty() && exchange.getRequestMethod().equals("GET")) {
			String service = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/sso?callback=" + encode(callback);
			String ticket = params.get("ticket");
			String user = ticket != null ? cas.validate(ticket, service) : cas.user(cookie(exchange, "CASTGC"));
			if (user != null) {
				exchange.getResponseHeaders().add("Set-Cookie", "APOLLOASSERTION=" + newAssertion(user) + "; Path=/");
				redirect(exchange, callback);
			} else if (ticket != null) {
				send(exchange, 403, "Invalid ticket");
			} else {
				redirect(exchange, "/cas/login?service=" + encode(service));
			}
		} else if (path.equals("/assertion/revalidate") && exchange.getRequestMethod().equals("POST")) {
			String user = assertions.get(params.get("APOLLOASSERTION"));
			if (user != null) {
				send(exchange, 200, "{\"APOLLOASSERTION\":\"" + newAssertion(user) + "\"}");
			} else {
				send(exchange, 401, "Unknown assertion");
			}
		} else {
			send(exchange, 404, "Not found");
		}
	}

	/** A new assertion for the user, escaped as it is sent. */
	private String newAssertion(String user) {
		byte[] token = new byte[16];
		random.nextBytes(token);
		String assertion = Base64.getEncoder().encodeToString(token);
		assertions.put(assertion, user);
		return assertion.replace("=", "%3D");
	}
}
