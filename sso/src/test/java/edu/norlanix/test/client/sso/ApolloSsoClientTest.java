package edu.norlanix.test.client.sso;

import static org.junit.Assert.*;

import edu.norlanix.test.client.cas.CasClient;
import edu.norlanix.test.stubs.StubServer;

import org.apache.http.HttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

/**
 * Tests of ApolloSsoClient against the SSO stand-in, which trusts the CAS stand-in's tickets.
 */
public class ApolloSsoClientTest {

	private static final String CALLBACK = "https://app.example/home";

	private static HttpsServer server;

	private static CasClient casClient;

	private static ApolloSsoClient ssoClient;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = StubServer.start(0, "passkey");
		String baseUrl = "https://localhost:" + server.getAddress().getPort();
		casClient = new CasClient();
		casClient.setBaseUrl(baseUrl + "/cas");
		ssoClient = new ApolloSsoClient();
		ssoClient.setBaseUrl(baseUrl + "/sso");
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Test
	public void createAssertionInternalGetsAnStThroughCas() throws Exception {
		String assertion = ssoClient.createAssertionInternal(casClient.getTgtProgrammatically("alice", "alice"), CALLBACK, casClient);
		assertTrue(assertion.endsWith("=="));
		assertEquals(200, ssoClient.revalidateAssertion(assertion, CALLBACK).getStatusLine().getStatusCode());
	}

	@Test
	public void createAssertionExternalNeedsALiveTgt() throws Exception {
		String tgt = casClient.getTgtProgrammatically("alice", "alice");
		String assertion = ssoClient.createAssertionExternal(tgt, CALLBACK);
		assertEquals(200, ssoClient.revalidateAssertion(assertion, CALLBACK).getStatusLine().getStatusCode());
		casClient.logoutFromUi(tgt);
		assertEquals("", ssoClient.createAssertionExternal(tgt, CALLBACK));
	}

	@Test
	public void revalidateAssertionGivesAFreshOneForAKnownOneOnly() throws Exception {
		String assertion = ssoClient.createAssertionExternal(casClient.getTgtProgrammatically("alice", "alice"), CALLBACK);
		String revalidated = ssoClient.extractAssertionFromHttpResponse(ssoClient.revalidateAssertion(assertion, CALLBACK));
		// Revalidation makes a new random assertion and leaves the old one in place.
		assertNotEquals(assertion, revalidated);
		assertEquals(200, ssoClient.revalidateAssertion(revalidated, CALLBACK).getStatusLine().getStatusCode());
		HttpResponse unknown = ssoClient.revalidateAssertion("unknown==", CALLBACK);
		assertThrows(RuntimeException.class, () -> ssoClient.extractAssertionFromHttpResponse(unknown));
	}

	@Test
	public void rawRequestsDoNotFollowRedirects() throws Exception {
		String tgt = casClient.getTgtProgrammatically("alice", "alice");
		HttpResponse withTgt = ssoClient.getRequest("?callback=" + CALLBACK, tgt);
		assertEquals(302, withTgt.getStatusLine().getStatusCode());
		assertEquals(CALLBACK, withTgt.getFirstHeader("Location").getValue());
		assertTrue(ssoClient.getRequest("?callback=" + CALLBACK).getFirstHeader("Location").getValue().startsWith("/cas/login"));
		assertEquals(404, ssoClient.postRequest("/unknown", tgt).getStatusLine().getStatusCode());
		assertEquals(401, ssoClient.postRequest("/assertion/revalidate").getStatusLine().getStatusCode());
	}
}
