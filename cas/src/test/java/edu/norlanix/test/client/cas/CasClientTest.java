package edu.norlanix.test.client.cas;

import static org.junit.Assert.*;

import edu.norlanix.test.client.util.HttpUtil;
import edu.norlanix.test.stubs.StubServer;

import org.apache.http.HttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

/**
 * Tests of CasClient against the CAS stand-in.
 */
public class CasClientTest {

	private static final String SERVICE = "https://app.example/home";

	private static HttpsServer server;

	private static CasClient casClient;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = StubServer.start(0, "passkey");
		casClient = new CasClient();
		casClient.setBaseUrl("https://localhost:" + server.getAddress().getPort() + "/cas");
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Test
	public void getRequestFollowsRedirectsOnlyWhenAsked() throws Exception {
		assertEquals(302, casClient.getRequest("/services", false).getStatusLine().getStatusCode());
		HttpResponse response = casClient.getRequest("/services");
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertTrue(HttpUtil.httpResponseToString(response).contains("name=\"lt\""));
	}

	@Test
	public void getTgtProgrammaticallyRefusesWrongCredentials() throws Exception {
		assertTrue(casClient.getTgtProgrammatically("alice", "alice").startsWith("TGT-"));
		// Refused REST credentials get a 400, which the client is expected to raise as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> casClient.getTgtProgrammatically("alice", "wrong"));
	}

	@Test
	public void getStProgrammaticallyNeedsAKnownTgt() throws Exception {
		String st = casClient.getStProgrammatically(casClient.getTgtProgrammatically("alice", "alice"), SERVICE);
		assertTrue(casClient.serviceValidate(st, SERVICE).contains("<cas:user>alice</cas:user>"));
		assertThrows(RuntimeException.class, () -> casClient.getStProgrammatically("TGT-unknown", SERVICE));
	}

	@Test
	public void deletedTgtGivesNoSt() throws Exception {
		String tgt = casClient.getTgtProgrammatically("alice", "alice");
		assertTrue(casClient.deleteTgtProgrammatically(tgt));
		// With the TGT deleted, the REST call gets a 404 and the login page shows the form instead
		// of redirecting with a ticket; both calls must throw.
		assertThrows(RuntimeException.class, () -> casClient.getStProgrammatically(tgt, SERVICE));
		assertThrows(RuntimeException.class, () -> casClient.getStFromUi(tgt, SERVICE));
	}

	@Test
	public void loginFromUiGivesTgtAndSt() throws Exception {
		assertTrue(casClient.loginFromUi("bob", "bob").startsWith("TGT-"));
		String[] tickets = casClient.loginFromUi("bob", "bob", "?service=" + SERVICE);
		assertTrue(tickets[0].startsWith("TGT-"));
		assertTrue(casClient.serviceValidate(tickets[1], SERVICE).contains("<cas:user>bob</cas:user>"));
		// A wrong password sets no CASTGC cookie, and an empty String is expected, not an
		// exception.
		assertEquals("", casClient.loginFromUi("bob", "wrong"));
	}

	@Test
	public void getStFromUiUsesTheTgtCookie() throws Exception {
		String st = casClient.getStFromUi(casClient.getTgtProgrammatically("carol", "carol"), SERVICE);
		assertTrue(casClient.serviceValidate(st, SERVICE).contains("<cas:user>carol</cas:user>"));
		String serviceWithQuery = SERVICE + "?tab=1";
		st = casClient.getStFromUi(casClient.getTgtProgrammatically("carol", "carol"), serviceWithQuery);
		assertTrue(casClient.serviceValidate(st, serviceWithQuery).contains("<cas:user>carol</cas:user>"));
	}

	@Test
	public void logoutFromUiEndsTheTgt() throws Exception {
		String tgt = casClient.loginFromUi("alice", "alice");
		assertTrue(casClient.logoutFromUi(tgt));
		assertThrows(RuntimeException.class, () -> casClient.getStFromUi(tgt, SERVICE));
	}

	@Test
	public void serviceValidateAcceptsAnStOnceForItsServiceOnly() throws Exception {
		String tgt = casClient.getTgtProgrammatically("alice", "alice");
		String st = casClient.getStProgrammatically(tgt, SERVICE);
		assertTrue(casClient.serviceValidate(st, SERVICE).contains("<cas:user>alice</cas:user>"));
		// Validation uses the ST up even on success, so a second try reports INVALID_TICKET.
		assertTrue(casClient.serviceValidate(st, SERVICE).contains("code=\"INVALID_TICKET\""));
		st = casClient.getStProgrammatically(tgt, SERVICE);
		// The failure code is chosen before the ST is used up, so a known ST with the wrong
		// service gives INVALID_SERVICE.
		assertTrue(casClient.serviceValidate(st, "https://other.example/").contains("code=\"INVALID_SERVICE\""));
	}

	@Test
	public void proxyValidateGivesAProxyGrantingTicketIou() throws Exception {
		String st = casClient.getStProgrammatically(casClient.getTgtProgrammatically("alice", "alice"), SERVICE);
		String response = casClient.proxyValidate(st, SERVICE, "https://app.example/pgt");
		assertTrue(response.contains("<cas:user>alice</cas:user>"));
		assertTrue(response.contains("<cas:proxyGrantingTicket>PGTIOU-"));
	}

	@Test
	public void samlValidateNamesTheUser() throws Exception {
		casClient.setSamlRequestStart("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\" MinorVersion=\"1\">"
				+ "<samlp:AssertionArtifact>");
		casClient.setSamlRequestEnd("</samlp:AssertionArtifact></samlp:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		String st = casClient.getStProgrammatically(casClient.getTgtProgrammatically("dave", "dave"), SERVICE);
		String response = casClient.samlValidate(st, SERVICE);
		assertTrue(response.contains("samlp:Success"));
		assertTrue(response.contains("<NameIdentifier>dave</NameIdentifier>"));
	}
}
