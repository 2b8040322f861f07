package edu.norlanix.test.client.sso;

import edu.norlanix.test.client.AbstractHttpsTestClient;
import edu.norlanix.test.client.HttpsClientFactory;
import edu.norlanix.test.client.cas.CasClient;
import edu.norlanix.test.client.util.CookieUtil;
import edu.norlanix.test.client.util.HttpUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The Apollo assertion travels in the APOLLOASSERTION cookie. Redirects are turned off so the
 * response that sets it is the one returned.
 */
public class ApolloSsoClient extends AbstractHttpsTestClient {
	private static final String COOKIE_NAME = "APOLLOASSERTION";

    /**
     * Creates Apollo Assertion to be used on a protected resource. 
     * Only for internal use because the CAS cookie must be scraped.
     * 
     * @param casTgc
     * @param callbackUrl
     * @param internalCasClient 
     * @return The Apollo Assertion
     * @throws Exception
     */
    public String createAssertionInternal(String casTgc, String callbackUrl, CasClient internalCasClient) throws Exception {
        // The callback is encoded inside the service URL, for example
        // baseUrl?callback=https%3A%2F%2Fapp.example%2Fhome. The ticket is issued for exactly this
        // string.
        String service = URLEncoder.encode(callbackUrl, "UTF-8");
        service = baseUrl + "?callback=" + service;

        // use casClient to scrape the cas cookie and get an ST
        String casSt = internalCasClient.getStProgrammatically(casTgc, service);

        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);

        HttpGet httpGet = new HttpGet(baseUrl + "?" + "ticket=" + URLEncoder.encode(casSt, "UTF-8") + "&" + "callback=" + callbackUrl);

        HttpContext localContext = new BasicHttpContext();
        HttpParams params = new BasicHttpParams();
        // Without this the client would follow the redirect, and the response carrying the
        // Set-Cookie would be lost.
        params.setParameter("http.protocol.handle-redirects",false);
        httpGet.setParams(params);

        HttpResponse response = httpClient.execute(httpGet, localContext);

        // grab the apollo assertion from the response headers, and unescape it
        return CookieUtil.getCookieValue(response, COOKIE_NAME).replace("%3D","=");
    }

    /**
     * Creates Apollo Assertion to be used on a protected resource. 
     * Only to be used when client is external! (client does not have access to CAS server)
     * 
     * Note: using an externally-obtained CAS TGC is basically as good as using the CAS cookie against the CAS server itself. 
     * (Because obtaining a ST requires such TGC)
     * 
     * @param casTgc
     * @param callbackUrl
     * @return The Apollo Assertion
     * @throws Exception
     */
    public String createAssertionExternal(String casTgc, String callbackUrl) throws Exception {
        // The TGT goes in a raw Cookie header, so no cookie store or domain is involved.
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);

        HttpGet httpGet = new HttpGet(baseUrl + "?" + "callback=" + callbackUrl);
    	httpGet.setHeader("Cookie", "CASTGC=" + casTgc);

        HttpContext localContext = new BasicHttpContext();
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.handle-redirects",false);
        httpGet.setParams(params);

        HttpResponse response = httpClient.execute(httpGet, localContext);

        // grab the apollo assertion from the response headers, and unescape it
        return CookieUtil.getCookieValue(response, COOKIE_NAME).replace("%3D","=");
    }

    /**
     * Revalidate an Apollo Assertion to periodically keep the assertion alive.
     * 
     * @param apolloAssertion
     * @param callbackUrl
     * @return
     * @throws Exception
     */
    public HttpResponse revalidateAssertion(String apolloAssertion, String callbackUrl) throws Exception {
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);
        HttpPost httpPost = new HttpPost(baseUrl + "/assertion/revalidate?" + "callback=" + callbackUrl);
        
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("APOLLOASSERTION", apolloAssertion));
        
        // the assertion is sent as a form parameter in the request body
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        
        return httpClient.execute(httpPost);
    }
    
    /**
     * Accepts only 200. The value runs from after APOLLOASSERTION":" to the next quote:
     * {"APOLLOASSERTION":"abc%3D"} gives "abc=". Returns "" when the key is absent.
     */
    public String extractAssertionFromHttpResponse(HttpResponse response) throws IOException {
    	String revalidatedApolloAssertion = "";
    	
    	StatusLine status = response.getStatusLine();            
        
        if (status.getStatusCode() == HttpStatus.SC_OK) {
            String responseAsString = HttpUtil.httpResponseToString(response);
            
            if (responseAsString.contains("APOLLOASSERTION\":\"")) {
            	int substringCutIndex = responseAsString.indexOf("APOLLOASSERTION\":\"") + "APOLLOASSERTION\":\"".length();
            	revalidatedApolloAssertion = responseAsString.substring(substringCutIndex);
            	if (revalidatedApolloAssertion.contains("\"")) {
            		revalidatedApolloAssertion = revalidatedApolloAssertion.substring(0, revalidatedApolloAssertion.indexOf('"'));
            	}
            } 
            
            return revalidatedApolloAssertion.replace("%3D","=");
            
        } else {
            // bad revalidate status code... error out!
            throw new RuntimeException("Error occurred while revalidating the Apollo Assertion - status code:" + status.getStatusCode());
        }
    }
    
    /**
     * Performs http GET on a relative URL
     * 
     * @param relativePath
     * @return
     */
    public HttpResponse getRequest(String relativePath) throws Exception {
        // "" means no cookie header is sent.
        return getRequest(relativePath, "");
    }
    
    /**
     * Performs http GET on a relative URL
     * 
     * @param relativePath
     * @return
     */
    public HttpResponse getRequest(String relativePath, String casTgc) throws Exception {
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);

        HttpGet httpGet = new HttpGet(baseUrl + relativePath);
    	
    	// Sends the cookie only for a non-blank TGT. casTgc must not be null.
    	if (casTgc.trim().length() > 0) {
            httpGet.setHeader("Cookie", "CASTGC=" + casTgc);
    	}

        HttpContext localContext = new BasicHttpContext();
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.handle-redirects",false);
        httpGet.setParams(params);

        return httpClient.execute(httpGet, localContext);
    }
    
    /**
     * Performs http POST on a relative URL.
     *  
     * @param relativePath
     * @return
     */
    public HttpResponse postRequest(String relativePath) throws Exception {
        return postRequest(relativePath, "");
    }
    
    /**
     * Performs http POST on a relative URL.
     *  
     * @param relativePath
     * @return
     */
    public HttpResponse postRequest(String relativePath, String casTgc) throws Exception {
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);

        HttpPost httpPost = new HttpPost(baseUrl + relativePath);
    	
    	// Sends the cookie only for a non-blank TGT. casTgc must not be null.
    	if (casTgc.trim().length() > 0) {
            httpPost.setHeader("Cookie", "CASTGC=" + casTgc);
    	}
    	
        HttpContext localContext = new BasicHttpContext();
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.handle-redirects",false);
        httpPost.setParams(params);

        return httpClient.execute(httpPost, localContext);
    }
}
