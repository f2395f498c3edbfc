/*
 * Provides one shared instance that fetches a URL with HTTP GET and returns the response body as a
 * stream. getInstance creates the instance lazily on first call, while getUrlInputStream builds a
 * fresh client per call and shuts it down before returning.
 */
package com.miui.themeapk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OnlineService {
    private static OnlineService mInstance;
    
    /**
     * Checks for null again inside the class lock so two first callers don't each construct an
     * instance.
     */
    public static OnlineService getInstance() {
        if (mInstance == null) {
            synchronized (OnlineService.class) {
                if (mInstance == null) {
                    mInstance = new OnlineService();
                }
            }
        }
        return mInstance;
    }
    
    private OnlineService() {
    }
    
    public InputStream getUrlInputStream(String url) throws IOException {
        HttpGet request = new HttpGet(URI.create(url));
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        
        HttpClient httpClient = new DefaultHttpClient(params);
        final HttpResponse response = httpClient.execute(request);
        // Starts at 400 so a missing response or status line falls outside 2xx and the method
        // returns null.
        int statusCode = 400;
        if (response != null && response.getStatusLine() != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }
        
        InputStream result = null;
        if (statusCode >= 200 && statusCode < 300) {
            // Buffering copies the body into memory, so the returned stream stays readable after
            // the connection manager is shut down below.
            BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
            result = entity.getContent();
        }
        httpClient.getConnectionManager().shutdown();
        
        return result;
    }
}
