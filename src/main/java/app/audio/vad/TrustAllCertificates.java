/*
 * Implements X509TrustManager by passing each client, server and issuer request to the first
 * X509TrustManager produced by a default-algorithm TrustManagerFactory. A fresh factory is created
 * and initialised on every call, and setup failures surface as CertificateException.
 */
package app.audio.vad;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertificates implements X509TrustManager
{
    // Validates against the platform's default trust store.
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (final TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            // Algorithm or keystore errors are rewrapped so callers only handle
            // CertificateException.
            throw new CertificateException(e);
        }
        // Reached when the factory returns no X509TrustManager.
        throw new CertificateException("No default X509TrustManager available");
    }
    
    @Override
    public final void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
        // A rejected chain propagates to the caller as a CertificateException.
        defaultTrustManager().checkClientTrusted(certs, authType);
    }
    
    @Override
    public final void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(certs, authType);
    }
    
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        }
        catch (CertificateException e) {
            // getAcceptedIssuers cannot throw checked exceptions, so a setup failure yields an
            // empty issuer list.
            return new X509Certificate[0];
        }
    }
}
