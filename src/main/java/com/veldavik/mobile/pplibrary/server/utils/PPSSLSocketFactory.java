/*
 * Apache HttpClient socket factory whose sockets come from a TLSv1.2 SSLContext rather than from
 * the superclass's own context. The constructor first sets up the superclass with a null key
 * store, then creates and initializes the TLSv1.2 context with default managers. Both createSocket
 * overrides take sockets from that one context, so layered and unconnected sockets use the same
 * protocol.
 */
package com.veldavik.mobile.pplibrary.server.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

class PPSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;

    PPSSLSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super((KeyStore) null);
        sslContext = SSLContext.getInstance("TLSv1.2");

        // Platform default trust managers; the context only forces TLSv1.2
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an already connected plain socket; autoClose decides whether closing the
        // TLS socket also closes the one beneath it.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; connecting it is left to the
        // superclass.
        return sslContext.getSocketFactory().createSocket();
    }
}
