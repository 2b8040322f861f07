/*
 * Drives a CAS server over HTTPS from tests, covering the REST ticket endpoints, the browser login
 * and logout form flow, and the three ticket-validation endpoints. Each public method that sends a
 * request builds its own HttpClient from the inherited SSL socket factory and puts the inherited
 * baseUrl in front of the path, so one call's client does not carry over to the next. The
 * ticket-granting ticket links the calls. It comes back from getTgtProgrammatically or
 * loginFromUi, then goes into getStProgrammatically, getStFromUi, deleteTgtProgrammatically or
 * logoutFromUi, either as a URL path segment or as a hand-built CASTGC cookie. samlValidate needs
 * both SAML setters called first so its request body can be assembled.
 */
package edu.norlanix.test.client.cas;

import edu.norlanix.test.client.AbstractHttpsTestClient;
import edu.norlanix.test.client.HttpsClientFactory;
import edu.norlanix.test.client.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

/**
 * Convenience functions for executing various CAS endpoints.
 */
public class CasClient extends AbstractHttpsTestClient {

	/**
	 * Text that samlValidate puts, as it stands, in front of the service ticket in the request
	 * body, so it must be set before that call.
	 */
	private String samlRequestStart;
	
	/**
	 * Text that samlValidate appends after the service ticket to close the request body.
	 */
	private String samlRequestEnd;

	private Log logger = LogFactory.getLog(this.getClass().getName());

	public void setSamlRequestStart(String samlRequestStart) {
		this.samlRequestStart = samlRequestStart;
	}

	public void setSamlRequestEnd(String samlRequestEnd) {
		this.samlRequestEnd = samlRequestEnd;
	}
	
	/**
	 * Scans every Set-Cookie header and keeps the value of the last one starting with
	 * "CASTGC=TGT", cut after the first "=" and before the first ";". For example
	 * "CASTGC=TGT-1-abc; Path=/cas" gives "TGT-1-abc". Returns an empty string when no such header
	 * exists.
	 */
	private String extractTgtCookieValue(HttpResponse response) {
		String tgt = "";
		for (Header header : response.getHeaders("Set-Cookie")) {
			if (header.getValue().startsWith("CASTGC=TGT")) {
				tgt = header.getValue().split("=")[1].split(";")[0];
			}
		}		
		logger.debug("TGT: " + tgt);
		return tgt;
	}
	
	private String extractDomainFromBaseUrl() {
		String domain = this.baseUrl.split("/")[2];
		if (domain.indexOf(':') > 0) {
			domain = domain.substring(0, domain.indexOf(':'));
		}
		return domain;
	}
	
	/**
	 * Takes the text after the last "ticket=" in a Location header, up to the first "&". For
	 * example "...?ticket=ST-5-xyz&x=1" gives "ST-5-xyz". A later matching header overwrites an
	 * earlier one, and the result is empty when no header contains "ticket=".
	 */
	private String extractStFromLocationRedirect(HttpResponse response) {
		String st = "";
		for (Header header : response.getHeaders("Location")) {
			if (header.getValue().contains("ticket=")) {
				st = header.getValue().substring(header.getValue().lastIndexOf("ticket=") + "ticket=".length());
				if (st.contains("&")) {
					st = st.split("&")[0];
				}
			}
		}
		logger.debug("Service ticket: " + st);
		return st;
	}
	
	/**
	 * Follows redirects by default and returns the final response.
	 */
	public HttpResponse getRequest(String relativeUrl) throws Exception {
		return this.getRequest(relativeUrl, true);
	}
	
	public HttpResponse getRequest(String relativeUrl, boolean followRedirect) throws Exception {
		
		HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpParams httpParams = httpClient.getParams();
		// With redirect handling off, the caller sees a 3xx status and its Location header instead
		// of the page it points to.
		httpParams.setBooleanParameter("http.protocol.handle-redirects", followRedirect);

		HttpGet httpGet = new HttpGet(this.baseUrl + relativeUrl);
		return httpClient.execute(httpGet);

	}
	
	/**
	 * REST login: posts the credentials form-encoded and expects 201 Created, whose Location
	 * header ends in the TGT id. For example ".../v1/tickets/TGT-7-abc" returns "TGT-7-abc". Any
	 * other status throws a RuntimeException.
	 */
	public String getTgtProgrammatically(String username, String password) throws Exception {
		
    	HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpPost httpPost = new HttpPost(this.baseUrl + "/v1/tickets");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("username", username));
		nvps.add(new BasicNameValuePair("password", password));

		httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        
        HttpResponse response = httpClient.execute(httpPost);
        
    	StatusLine status = response.getStatusLine();
    	String tgtUrl = "";

    	if (status.getStatusCode() != HttpStatus.SC_CREATED) {
    		throw new RuntimeException("Error occurred to obtain TGT - status code:"
    				+ status.getStatusCode());
    	} else {
    		Header locHeader = response.getFirstHeader("Location");
    		tgtUrl = locHeader.getValue();
    		return tgtUrl.substring(tgtUrl.lastIndexOf("/") + 1);
    	}
	}
	
	/**
	 * Posts the service to the TGT's REST resource. On 200 the body is the service ticket,
	 * returned with CRLF pairs removed; any other status throws.
	 */
	public String getStProgrammatically(String tgt, String service) throws Exception {
		HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpPost httpPost = new HttpPost(this.baseUrl + "/v1/tickets/" + tgt);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("service", service));

		httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        
        HttpResponse response = httpClient.execute(httpPost);
        
    	StatusLine status = response.getStatusLine();

    	if (status.getStatusCode() != HttpStatus.SC_OK) {
    		throw new RuntimeException("Error obtaining a service ticket from the TGT - status code:"
    				+ status.getStatusCode());
    	} else {
    		return HttpUtil.httpResponseToString(response).replace("\r\n", "");
    	}
	}
	
	/**
	 * Returns true only on 200; any other status yields false rather than an exception.
	 */
	public boolean deleteTgtProgrammatically(String tgt) throws Exception {
		
    	HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpDelete httpDelete = new HttpDelete(this.baseUrl + "/v1/tickets/" + tgt);

        HttpResponse response = httpClient.execute(httpDelete);
        
    	StatusLine status = response.getStatusLine();

    	return status.getStatusCode() == HttpStatus.SC_OK;
    	
	}
	
	public String loginFromUi(String username, String password) throws Exception {
		// Sends no query string, so only the TGT element is useful to the caller.
		return this.loginFromUi(username, password, null)[0];
	}
	
	/**
	 * Performs a login from the UI.  Optionally can pass service parameter and 
	 * the service ticket will be returned as well as the TGT.
	 * 
	 * @param username		The username of the user logging in
	 * @param password		The password of the user logging in
	 * @param queryString	The url query string to be appended to the /login request
	 * 
	 * @return A String array with two elements.  The TGT value is the first entry.  The 
	 *         second entry is the service ticket id if queryString contains the service
	 *         parameter and the login was redirected, otherwise it is the body of the
	 *         login response.
     *             
	 * @exception	Exception	If there are any checked exceptions for httpclient operations.
	 */
	public String[] loginFromUi(String username, String password, String queryString) throws Exception {
		
    	HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

    	
		String url = this.baseUrl + "/login";
		// queryString is appended verbatim, so the caller must include the leading "?", unlike
		// logoutFromUi, which adds it. Turning redirects off keeps the post-login 302 visible, so
		// the service ticket can be read from its Location header.
		if (queryString != null && queryString.length() > 0) {
			url += queryString;
			HttpParams httpParams = httpClient.getParams();
			httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
		}
    
    	HttpGet httpGet = new HttpGet(url);
        
    	HttpResponse response = httpClient.execute(httpGet);
    	
    	StatusLine status = response.getStatusLine();
    	// The body is read before the status check so it is logged even when the request fails.
    	String responseAsString = HttpUtil.httpResponseToString(response);
    	logger.debug(responseAsString.replace("\r\n", ""));
    	String lt = "";
    	if (status.getStatusCode() != HttpStatus.SC_OK) {
    		throw new RuntimeException("Error occurred to obtain LT - status code:"
    				+ status.getStatusCode());
    	} else {
        	try {
        		// The login ticket is the text between value=" and the next quote in the hidden
        		// input named lt. If that marker is missing, indexing [1] throws, and the error is
        		// rethrown as a RuntimeException carrying the status code.
        		lt = responseAsString.split("input type=\"hidden\" name=\"lt\" value=\"")[1].split("\"")[0];
        		logger.debug(lt);
        	} catch (Exception e) {
        		System.err.println(e.getMessage());
        		throw new RuntimeException("Error occurred to obtain LT - status code:"
        				+ status.getStatusCode());
        	}
    	}
    	
		// Posts back to the same URL, query string included, so the login keeps its service
		// target.
		HttpPost httpPost = new HttpPost(url);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("username", username));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("lt", lt));
		nvps.add(new BasicNameValuePair("currentStateId", ""));
		nvps.add(new BasicNameValuePair("_eventId", "submit"));
		
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        
        response = httpClient.execute(httpPost);
        
        status = response.getStatusLine();
        String[] tickets = new String[2];
        // Defaults to the body of the login response. It is replaced by the service ticket only on
        // a 302 whose query contains "service=http", which also matches "service=https...".
        tickets[1] = HttpUtil.httpResponseToString(response);
        if (status.getStatusCode() == HttpStatus.SC_OK ||
        	status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
    		// Comes from the Set-Cookie headers, so it is an empty string on a 200 without a
    		// CASTGC cookie.
    		tickets[0] = this.extractTgtCookieValue(response);
    		if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
    				&& queryString != null && queryString.contains("service=http")) {
    			tickets[1] = this.extractStFromLocationRedirect(response);
    		}
    		return tickets;
    	} else {
    		throw new RuntimeException("Error occurred Logging into CAS from the UI - status code:"
    				+ status.getStatusCode());
    	}
	}
	
	/**
	 * Acts as a browser that already holds the TGT. It builds a CASTGC cookie for the baseUrl host
	 * in a private cookie store bound through the context, requests /login with the service
	 * appended as given, and expects a 302 whose Location carries the ticket. Any other status
	 * throws.
	 */
	public String getStFromUi(String tgt, String service) throws Exception {
		HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpGet httpGet = new HttpGet(this.baseUrl + "/login?service=" + service);

		HttpParams httpParams = httpClient.getParams();
		httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
		
		
		CookieStore cookies = new BasicCookieStore();
		BasicClientCookie castgc = new BasicClientCookie("CASTGC", tgt);
		castgc.setDomain(this.extractDomainFromBaseUrl());
		cookies.addCookie(castgc);
		BasicHttpContext basicHttpContext = new BasicHttpContext();
		basicHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookies);
		
		HttpResponse response = httpClient.execute(httpGet, basicHttpContext);
    	
    	StatusLine status = response.getStatusLine();
    	if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			return this.extractStFromLocationRedirect(response);
    	} else {
    		throw new RuntimeException("Error obtaining a service ticket from the TGT - status code:"
    				+ status.getStatusCode());
    	}
	}
	
	public boolean logoutFromUi(String tgt) throws Exception {
		HttpResponse response = logoutFromUi(tgt, null);
    	// True only when the logout request ends in 200.
    	return (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
	}
	
	/**
	 * queryString is passed without a leading "?", which this method adds. The TGT is sent as a
	 * CASTGC cookie, as in getStFromUi, and the raw response is returned for the caller to
	 * inspect.
	 */
	public HttpResponse logoutFromUi(String tgt, String queryString) throws Exception {
		
		CookieStore cookies = new BasicCookieStore();
		BasicClientCookie castgc = new BasicClientCookie("CASTGC", tgt);
		castgc.setDomain(this.extractDomainFromBaseUrl());
		cookies.addCookie(castgc);
		BasicHttpContext basicHttpContext = new BasicHttpContext();
		basicHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookies);
    	
    	HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		String url = this.baseUrl + "/logout";
		if (queryString != null && queryString.length() > 0) {
			url += ("?" + queryString);
		}

		HttpGet httpGet = new HttpGet(url);

		return httpClient.execute(httpGet, basicHttpContext);
	}
	
	/**
	 * Posts the ticket and service as form fields and returns the response body whatever the
	 * status, leaving the caller to parse the validation result.
	 */
	public String serviceValidate(String serviceTicket, String service) throws Exception {

		HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpPost httpPost = new HttpPost(this.baseUrl + "/serviceValidate");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("ticket", serviceTicket));
		nvps.add(new BasicNameValuePair("service", service));

		httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

		HttpResponse response = httpClient.execute(httpPost);

		return HttpUtil.httpResponseToString(response);
	}
	
	/**
	 * Same as serviceValidate, plus pgtUrl, the callback address the server is asked to use for a
	 * proxy-granting ticket.
	 */
	public String proxyValidate(String serviceTicket, String service, String pgtUrl) throws Exception {

		HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		HttpPost httpPost = new HttpPost(this.baseUrl + "/proxyValidate");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("ticket", serviceTicket));
		nvps.add(new BasicNameValuePair("service", service));
		nvps.add(new BasicNameValuePair("pgtUrl", pgtUrl));
	
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

		HttpResponse response = httpClient.execute(httpPost);

		return HttpUtil.httpResponseToString(response);
	}
	
	public String samlValidate(String serviceTicket, String service) throws Exception {

		HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(this.sslSocketFactory);

		// The service goes in the query string unencoded, while the ticket is wrapped between the
		// two configured fragments and sent as a plain string body. The response body is returned
		// without checking the status.
		HttpPost httpPost = new HttpPost(this.baseUrl + "/samlValidate?service=" + service);

		String requestBody = this.samlRequestStart + serviceTicket + this.samlRequestEnd;

		StringEntity entity = new StringEntity(requestBody);
		httpPost.setEntity(entity);

		HttpResponse response = httpClient.execute(httpPost);

		return HttpUtil.httpResponseToString(response);
	}
}
