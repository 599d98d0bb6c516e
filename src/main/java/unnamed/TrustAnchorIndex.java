package unnamed;

import java.security.cert.X509Certificate;

import okhttp3.internal.tls.TrustRootIndex;

/**
 * OkHttp's index of trusted certificates under the name BasicChainCleaner uses: findTrustedIssuer
 * returns the trusted certificate that issued and signed cert, or null.
 */
public interface TrustAnchorIndex extends TrustRootIndex {

    default X509Certificate findTrustedIssuer(X509Certificate cert) {
        return findByIssuerAndSignature(cert);
    }
}
