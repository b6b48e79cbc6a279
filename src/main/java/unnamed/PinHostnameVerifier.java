package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host check for a pinned relay. PinnedTrustManager has already matched the certificate to the
 * pin, which a self-signed relay certificate need not issue for its host name, so any host is
 * accepted.
 */
public final class PinHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
