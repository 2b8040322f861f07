package edu.norlanix.test.client.sso;

import edu.norlanix.test.client.AbstractHttpsTestClient;
import edu.norlanix.test.client.HttpsClientFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests that need the passkey POST it as a form parameter in the body rather than in the URL.
 */
public class KeyserverClient extends AbstractHttpsTestClient {

    /**
     * Gets data regarding rotation
     * 
     * @return
     * @throws Exception
     */
    public HttpResponse getRotationInfo() throws Exception {
        return getRequest("/rotation");
    }
    
    /**
     * Makes a POST request to get the current certificate associated with the passkey.
     * 
     * @param passkey
     * @return
     * @throws Exception
     */
    public HttpResponse getCurrentCertificate(String passkey) throws Exception {
        return passkeyRequest(passkey, "/certificate/current");
    }
    
    /**
     * Makes a POST request to get the next certificate associated with the passkey.
     * 
     * @param passkey
     * @return
     * @throws Exception
     */
    public HttpResponse getNextCertificate(String passkey) throws Exception {
        return passkeyRequest(passkey, "/certificate/next");
    }
    
    /**
     * Makes a POST request to get the current assertion key associated with the passkey.
     * 
     * @param passkey
     * @return
     * @throws Exception
     */
    public HttpResponse getCurrentAssertionKey(String passkey) throws Exception {
        return passkeyRequest(passkey, "/assertion/key/current");
    }
    
    /**
     * Makes a POST request to get the next assertion key associated with the passkey.
     * 
     * @param passkey
     * @return
     * @throws Exception
     */
    public HttpResponse getNextAssertionKey(String passkey) throws Exception {
        return passkeyRequest(passkey, "/assertion/key/next");
    }
    
    /**
     * Makes a POST request to get the current assertion key disco associated with the passkey.
     * 
     * @param passkey
     * @return
     * @throws Exception
     */
    public HttpResponse getCurrentAssertionKeyDisco(String passkey) throws Exception {
        // The trailing slash is part of the path as sent, unlike the other key paths.
        return passkeyRequest(passkey, "/assertion/disco/current/");
    }
    
    /**
     * Makes a POST request to get the next assertion key disco associated with the passkey.
     * 
     * @param passkey
     * @return
     * @throws Exception
     */
    public HttpResponse getNextAssertionKeyDisco(String passkey) throws Exception {
        // The trailing slash is part of the path as sent.
        return passkeyRequest(passkey, "/assertion/disco/next/");
    }
    
    /**
     * Common logic for making a request with a passkey value.
     * 
     * Performs a POST request to the keyserver with a list of NVP as the form parameters.
     * 
     * @param passkey
     * @param relativePath
     * @return
     * @throws Exception
     */
    private HttpResponse passkeyRequest(String passkey, String relativePath) throws Exception {
        // A new client on every call, so nothing is shared between requests.
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);
        HttpPost httpPost = new HttpPost(baseUrl + relativePath);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("passkey", passkey));
        
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        return httpClient.execute(httpPost);
    }
    
    /**
     * Performs http GET on a relative URL.
     * 
     * @param relativePath
     * @return
     */
    public HttpResponse getRequest(String relativePath) throws Exception {
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);

        HttpGet httpGet = new HttpGet(baseUrl + relativePath);
        // Uses the default parameters, so redirects are followed, unlike ApolloSsoClient's
        // requests.
        return httpClient.execute(httpGet);
    }
    
    /**
     * Performs http POST on a relative URL.
     * 
     * @param relativePath
     * @return
     */
    public HttpResponse postRequest(String relativePath) throws Exception {
        HttpClient httpClient = HttpsClientFactory.createTrustingHttpsClient(sslSocketFactory);

        HttpPost httpPost = new HttpPost(baseUrl + relativePath);
        // Sent with no body.
        return httpClient.execute(httpPost);
    }
}
