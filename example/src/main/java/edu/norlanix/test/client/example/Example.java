package edu.norlanix.test.client.example;

import edu.norlanix.test.client.cas.CasClient;
import edu.norlanix.test.client.sso.ApolloSsoClient;
import edu.norlanix.test.client.sso.KeyserverClient;
import edu.norlanix.test.client.util.HttpUtil;

/**
 * Runs the three clients as a caller would, against the servers at a base URL, and prints
 * each result.
 */
public class Example {

	private static final String SERVICE = "https://app.example/home";

	/**
	 * @param args	The servers' base URL (default https://localhost:8443, the stand-in's), the
	 *				user name (default alice; the stand-in takes it as the password too) and the
	 *				keyserver's passkey (default secret)
	 */
	public static void main(String[] args) throws Exception {
		// Each server lives under its own path of this base: /cas, /sso and /keyserver.
		String baseUrl = args.length > 0 ? args[0] : "https://localhost:8443";
		String username = args.length > 1 ? args[1] : "alice";
		String passkey = args.length > 2 ? args[2] : "secret";

		CasClient casClient = new CasClient();
		casClient.setBaseUrl(baseUrl + "/cas");
		String tgt = casClient.getTgtProgrammatically(username, username);
		System.out.println("TGT: " + tgt);
		String st = casClient.getStProgrammatically(tgt, SERVICE);
		System.out.println("ST: " + st);
		System.out.println("serviceValidate: " + casClient.serviceValidate(st, SERVICE));

		ApolloSsoClient ssoClient = new ApolloSsoClient();
		ssoClient.setBaseUrl(baseUrl + "/sso");
		// The same TGT is reused, and casClient obtains the ticket the SSO server needs.
		String assertion = ssoClient.createAssertionInternal(tgt, SERVICE, casClient);
		System.out.println("Apollo assertion: " + assertion);
		System.out.println("Revalidated assertion: "
				+ ssoClient.extractAssertionFromHttpResponse(ssoClient.revalidateAssertion(assertion, SERVICE)));

		KeyserverClient keyserverClient = new KeyserverClient();
		keyserverClient.setBaseUrl(baseUrl + "/keyserver");
		System.out.println("Rotation: " + HttpUtil.httpResponseToString(keyserverClient.getRotationInfo()));
		System.out.println("Current certificate:\n" + HttpUtil.httpResponseToString(keyserverClient.getCurrentCertificate(passkey)));
	}
}
