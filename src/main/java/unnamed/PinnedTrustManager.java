package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts the relay by its pinned certificate instead of by a certificate authority.
 */
public final class PinnedTrustManager implements X509TrustManager {
    // Lower-case hex without colons, as CallListenerService.createSslContext normalises it.
    public final String pinHex;

    public PinnedTrustManager(String pinHex) {
        this.pinHex = pinHex;
    }

    // The app is never the server side of a connection.
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No client certificates are trusted");
    }

    // The chain is trusted only when the SHA-256 of the leaf certificate equals the pin.
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        if (!hex.toString().equals(this.pinHex)) {
            throw new CertificateException("Certificate does not match the pin");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
