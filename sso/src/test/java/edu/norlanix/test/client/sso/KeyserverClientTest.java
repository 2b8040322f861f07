package edu.norlanix.test.client.sso;

import static org.junit.Assert.*;

import edu.norlanix.test.client.util.HttpUtil;
import edu.norlanix.test.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.HttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

/**
 * Tests of KeyserverClient against the keyserver stand-in.
 */
public class KeyserverClientTest {

	private static final String PASSKEY = "test-passkey";

	private static HttpsServer server;

	private static KeyserverClient keyserverClient;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = StubServer.start(0, PASSKEY);
		keyserverClient = new KeyserverClient();
		keyserverClient.setBaseUrl("https://localhost:" + server.getAddress().getPort() + "/keyserver");
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	private static String body(HttpResponse response) throws Exception {
		// Checking the status first makes a refused call fail here, not later when its body is
		// parsed.
		assertEquals(200, response.getStatusLine().getStatusCode());
		return HttpUtil.httpResponseToString(response);
	}

	@Test
	public void getRotationInfoNamesTheKeyIds() throws Exception {
		String rotation = body(keyserverClient.getRotationInfo());
		assertTrue(rotation.contains("\"currentKeyId\":\"key-"));
		assertTrue(rotation.contains("\"nextKeyId\":\"key-"));
	}

	@Test
	public void certificatesArePem() throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Certificate current = factory.generateCertificate(new ByteArrayInputStream(body(keyserverClient.getCurrentCertificate(PASSKEY)).getBytes("UTF-8")));
		Certificate next = factory.generateCertificate(new ByteArrayInputStream(body(keyserverClient.getNextCertificate(PASSKEY)).getBytes("UTF-8")));
		assertNotEquals(current, next);
	}

	@Test
	public void assertionKeysAndTheirDescriptionsFollowTheRotation() throws Exception {
		String rotation = body(keyserverClient.getRotationInfo());
		String current = body(keyserverClient.getCurrentAssertionKey(PASSKEY));
		assertNotEquals(current, body(keyserverClient.getNextAssertionKey(PASSKEY)));
		String currentDisco = body(keyserverClient.getCurrentAssertionKeyDisco(PASSKEY));
		String nextDisco = body(keyserverClient.getNextAssertionKeyDisco(PASSKEY));
		// The description is {"keyId":"key-...","algorithm":"AES"}; split on '"' it gives "{",
		// keyId, ":" and then the id at index 3, which must be one of the rotation's ids.
		assertTrue(rotation.contains(currentDisco.split("\"")[3]));
		assertTrue(rotation.contains(nextDisco.split("\"")[3]));
		assertNotEquals(currentDisco, nextDisco);
	}

	@Test
	public void wrongPasskeyIsRefused() throws Exception {
		assertEquals(403, keyserverClient.getCurrentCertificate("wrong").getStatusLine().getStatusCode());
		assertEquals(403, keyserverClient.getNextAssertionKey("wrong").getStatusLine().getStatusCode());
		assertEquals(403, keyserverClient.getCurrentAssertionKeyDisco("wrong").getStatusLine().getStatusCode());
	}

	@Test
	public void rawRequests() throws Exception {
		assertTrue(body(keyserverClient.getRequest("/rotation")).contains("currentKeyId"));
		// A POST with no passkey fails the passkey check, so it gets 403 rather than the
		// certificate.
		assertEquals(403, keyserverClient.postRequest("/certificate/current").getStatusLine().getStatusCode());
		assertEquals(404, keyserverClient.getRequest("/unknown").getStatusLine().getStatusCode());
	}
}
