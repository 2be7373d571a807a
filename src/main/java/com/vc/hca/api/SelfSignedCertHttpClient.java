/*
 * Builds an Apache HttpClient whose https scheme uses a socket factory backed by its own TLS
 * context. That context has a trust manager that checks no chain, and the factory's host name
 * verifier allows any name. The client gets its connection manager through
 * createClientConnectionManager, which registers plain http on port 80 and this factory on port
 * 443, then passes both to a single-connection manager.
 */
package com.vc.hca.api;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * HttpClient for the app's server, whose certificate is self-signed: https connections accept any
 * certificate and host name.
 */
public class SelfSignedCertHttpClient extends DefaultHttpClient {

    public SelfSignedCertHttpClient(Context context) {
        super();
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The factory's constructor declares Exception, but this override can't throw checked
        // exceptions, so any setup failure surfaces as an IllegalStateException when the client
        // builds its connection manager.
        try {
            registry.register(new Scheme("https", new TrustAllSocketFactory(), 443));
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot set up TLS", ex);
        }
        // SingleClientConnManager keeps one connection at a time, so one instance of this client
        // handles one request at a time.
        return new SingleClientConnManager(getParams(), registry);
    }

    private static class TrustAllSocketFactory extends SSLSocketFactory {
        /**
         * Initialised after the parent constructor returns, then given its trust manager in the
         * constructor body; both createSocket overrides take their sockets from it.
         */
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustAllSocketFactory() throws Exception {
            // The parent constructor requires a trust store, so a freshly loaded empty one is
            // passed, while the sockets this class makes come from sslContext.
            super(emptyTrustStore());
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            sslContext.init(null, new TrustManager[] { trustAll }, null);
            setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
        }

        private static KeyStore emptyTrustStore() throws Exception {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            return trustStore;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
