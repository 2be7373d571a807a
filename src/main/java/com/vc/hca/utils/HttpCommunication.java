/*
 * Runs one HTTP GET or POST per call on a new thread and reports the outcome through
 * HttpCommunicationListener. Each request gets its own SelfSignedCertHttpClient, which is shut
 * down in a finally block once the body has been read, so no client is shared between calls. Every
 * status code, success or error, goes to onCompleted with the body as text; only thrown exceptions
 * reach onFailed. Both callbacks run on the request thread.
 */
package com.vc.hca.utils;

import android.content.Context;
import android.util.Log;

import com.vc.hca.api.SelfSignedCertHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpCommunication {
    private static final String TAG = HttpCommunication.class.getSimpleName();

    public interface HttpCommunicationListener {
        public abstract void onCompleted(String resource, int status);
        public abstract void onFailed(Exception ex);
    }

    /**
     * Returns at once; the result arrives later on the new thread. A null header map sends no
     * custom headers.
     */
    public void httpGet(final Context context, final String url, final HashMap<String, String> header, final HttpCommunicationListener httpCommunicationListener) {

        Thread httpThread = new Thread() {
            public void run() {

                HttpClient client = new SelfSignedCertHttpClient(context);
                HttpGet get = new HttpGet(url);

                if (header != null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // setHeader replaces any earlier header of the same name, so each name is
                        // sent once.
                        get.setHeader(key, value);
                    }
                }

                try {
                    HttpResponse response = client.execute(get);

                    HttpEntity entity = response.getEntity();
                    // The body is read fully into a String before the status is taken from the
                    // status line.
                    String result = EntityUtils.toString(entity);
                    int status = response.getStatusLine().getStatusCode();
                    // This call sits inside the try, so an exception thrown by the listener's
                    // onCompleted is caught below and also reported through onFailed.
                    httpCommunicationListener.onCompleted(result, status);

                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                    httpCommunicationListener.onFailed(ex);

                } finally {
                    // Shutting down the connection manager releases this request's connections;
                    // the client is not used again.
                    client.getConnectionManager().shutdown();
                }
            }
        };

        httpThread.start();
    }

    /**
     * Works like httpGet, but sends jsonObject, when it is not null, as a UTF-8 string body. A
     * null jsonObject posts no body, as userDeactivate does.
     */
    public void httpPost(final Context context, final String url, final HashMap<String, String> header, final JSONObject jsonObject, final HttpCommunicationListener httpCommunicationListener) {

        Thread httpThread = new Thread() {
            public void run() {

                HttpParams para = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(para, 5000);
                HttpClient client = new SelfSignedCertHttpClient(context);
                HttpPost httpPost = new HttpPost(url);

                if (header != null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        httpPost.setHeader(key, value);
                    }
                }

                if (jsonObject != null) {
                    try {
                        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF8"));
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, "", ex);
                        httpCommunicationListener.onFailed(ex);
                    }
                }

                try {
                    HttpResponse response = client.execute(httpPost);

                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);
                    int status = response.getStatusLine().getStatusCode();
                    httpCommunicationListener.onCompleted(result, status);
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                    httpCommunicationListener.onFailed(ex);

                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        };

        httpThread.start();
    }

}
