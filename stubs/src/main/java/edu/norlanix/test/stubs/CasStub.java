/*
 * Stand-in for a CAS server, under /cas of the stand-in server (StubServer): not CAS, only plain
 * answers to the calls of CasClient, computed from its own tickets. A user is accepted when the
 * password equals the user name.
 */
package edu.norlanix.test.stubs;

import static edu.norlanix.test.stubs.StubServer.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The CAS login pages, REST tickets and ticket validation. The server calls it from one thread.
 */
class CasStub implements HttpHandler {

	private static final Pattern ARTIFACT = Pattern.compile("<samlp:AssertionArtifact>\\s*([^<\\s]+)");

	/** The users of the live TGTs. */
	private final Map<String, String> tgts = new HashMap<>();

	/** The user and service of each unused ST. */
	private final Map<String, String[]> sts = new HashMap<>();

	/** The unused login tickets. */
	private final Set<String> lts = new HashSet<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = path(exchange);
		boolean post = exchange.getRequestMethod().equals("POST");
		String body = body(exchange);
		Map<String, String> params = params(exchange, body);
		String service = params.get("service");
		String ticket = params.get("ticket");
		if (path.equals("/login")) {
			login(exchange, post, params, service);
		} else if (path.equals("/logout")) {
			// Only the TGT is dropped and the CASTGC cookie is left in place, unlike CAS, which
			// also clears it on logout.
			tgts.remove(cookie(exchange, "CASTGC"));
			send(exchange, 200, "<html><body>You have been logged out.</body></html>");
		} else if (path.equals("/v1/tickets") && post) {
			if (accepted(params)) {
				exchange.getResponseHeaders().add("Location", "/cas/v1/tickets/" + newTgt(params.get("username")));
				send(exchange, 201, "");
			} else {
				send(exchange, 400, "Refused credentials");
			}
		} else if (path.startsWith("/v1/tickets/")) {
			String tgt = path.substring("/v1/tickets/".length());
			if (exchange.getRequestMethod().equals("DELETE")) {
				tgts.remove(tgt);
				send(exchange, 200, "");
			} else if (post && tgts.containsKey(tgt)) {
				send(exchange, 200, newSt(tgts.get(tgt), service));
			} else {
				send(exchange, 404, "Unknown TGT");
			}
		} else if (path.equals("/serviceValidate") || path.equals("/proxyValidate")) {
			String code = sts.containsKey(ticket) ? "INVALID_SERVICE" : "INVALID_TICKET";
			String user = validate(ticket, service);
			// A PGTIOU is returned without any call to pgtUrl and with no PGT behind it, unlike
			// CAS, which first sends both to pgtUrl.
			send(exchange, 200, "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + (user == null
					? "<cas:authenticationFailure code=\"" + code + "\">Ticket " + ticket + " not recognized</cas:authenticationFailure>"
					: "<cas:authenticationSuccess><cas:user>" + user + "</cas:user>" + (params.containsKey("pgtUrl")
							? "<cas:proxyGrantingTicket>" + newId("PGTIOU") + "</cas:proxyGrantingTicket>" : "")
							+ "</cas:authenticationSuccess>")
					+ "</cas:serviceResponse>");
		} else if (path.equals("/samlValidate") && post) {
			Matcher artifact = ARTIFACT.matcher(body);
			String user = artifact.find() ? validate(artifact.group(1), service) : null;
			send(exchange, 200, "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ "<Response xmlns=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\" MinorVersion=\"1\">"
					+ "<Status><StatusCode Value=\"samlp:" + (user == null ? "Responder\"/><StatusMessage>Invalid ticket</StatusMessage></Status>"
							: "Success\"/></Status><Assertion xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\">"
							+ "<AuthenticationStatement><Subject><NameIdentifier>" + user + "</NameIdentifier></Subject>"
							+ "</AuthenticationStatement></Assertion>")
					+ "</Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		} else if (exchange.getRequestMethod().equals("GET")) {
			redirect(exchange, "/cas/login");
		} else {
			send(exchange, 404, "Not found");
		}
	}

	/**
	 * The login form, or with a live TGT (from the cookie or from the posted form) the success
	 * page or, for a service, the redirect to it with a new ST.
	 */
	private void login(HttpExchange exchange, boolean post, Map<String, String> params, String service) throws IOException {
		String tgt = cookie(exchange, "CASTGC");
		if (post && lts.remove(params.get("lt")) && accepted(params)) {
			tgt = newTgt(params.get("username"));
			exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgt + "; Path=/cas; Secure");
		}
		String user = tgts.get(tgt);
		if (user != null && service != null) {
			redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + newSt(user, service));
		} else if (user != null) {
			send(exchange, 200, "<html><body>Log In Successful</body></html>");
		} else {
			String lt = newId("LT");
			lts.add(lt);
			send(exchange, 200, "<html><body><form method=\"post\"><input type=\"text\" name=\"username\"/>"
					+ "<input type=\"password\" name=\"password\"/><input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>"
					+ "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"/><input type=\"submit\"/></form></body></html>");
		}
	}

	private static boolean accepted(Map<String, String> params) {
		return params.get("username") != null && params.get("username").equals(params.get("password"));
	}

	private String newTgt(String user) {
		String tgt = newId("TGT");
		tgts.put(tgt, user);
		return tgt;
	}

	private String newSt(String user, String service) {
		String st = newId("ST");
		sts.put(st, new String[] {user, service});
		return st;
	}

	/** The user of a live TGT, or null. */
	String user(String tgt) {
		return tgts.get(tgt);
	}

	/** The user of an ST issued for the service, or null; the ST is used up either way. */
	String validate(String ticket, String service) {
		String[] st = sts.remove(ticket);
		return st != null && st[1].equals(service) ? st[0] : null;
	}
}
