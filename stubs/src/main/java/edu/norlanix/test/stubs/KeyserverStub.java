/*
 * Stand-in for the Apollo keyserver, under /keyserver of the stand-in server (StubServer): not
 * the keyserver, only plain answers to the calls of KeyserverClient. Its certificates are the two
 * self-signed ones of the stand-in's keystore; its assertion keys are made when it starts.
 */
package edu.norlanix.test.stubs;

import static edu.norlanix.test.stubs.StubServer.*;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The key rotation: the current and the next certificate, assertion key and key description.
 */
class KeyserverStub implements HttpHandler {

	private static final Pattern PASSKEY_PATH = Pattern.compile("/(certificate|assertion/key|assertion/disco)/(current|next)/?");

	private static final String[] ROTATION = {"current", "next"};

	private final String passkey;

	private final String[] ids = new String[2];

	private final String[] certificates = new String[2];

	private final String[] keys = new String[2];

	KeyserverStub(KeyStore keyStore, String passkey) throws GeneralSecurityException {
		this.passkey = passkey;
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		for (int i = 0; i < 2; i++) {
			ids[i] = newId("key");
			certificates[i] = "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keyStore.getCertificate(ROTATION[i]).getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
			keys[i] = Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = path(exchange);
		Matcher passkeyPath = PASSKEY_PATH.matcher(path);
		if (path.equals("/rotation") && exchange.getRequestMethod().equals("GET")) {
			send(exchange, 200, "{\"currentKeyId\":\"" + ids[0] + "\",\"nextKeyId\":\"" + ids[1] + "\"}");
		} else if (passkeyPath.matches() && exchange.getRequestMethod().equals("POST")) {
			int i = passkeyPath.group(2).equals("current") ? 0 : 1;
			if (passkey == null || !passkey.equals(params(exchange, body(exchange)).get("passkey"))) {
				send(exchange, 403, "Wrong passkey");
			} else if (passkeyPath.group(1).equals("certificate")) {
				send(exchange, 200, certificates[i]);
			} else if (passkeyPath.group(1).equals("assertion/key")) {
				send(exchange, 200, keys[i]);
			} else {
				send(exchange, 200, "{\"keyId\":\"" + ids[i] + "\",\"algorithm\":\"AES\"}");
			}
		} else {
			send(exchange, 404, "Not found");
		}
	}
}
