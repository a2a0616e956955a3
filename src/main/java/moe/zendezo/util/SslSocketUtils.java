/*
 * Supplies the TLS socket factory for download connections from one place.
 */
package moe.zendezo.util;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory given to the HTTPS connections of the download code.
 */
public class SslSocketUtils {

    /**
     * The platform's default factory.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        // getDefault is declared to return a SocketFactory, hence the cast.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
