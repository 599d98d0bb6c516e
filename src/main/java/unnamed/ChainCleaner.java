package unnamed;

import okhttp3.internal.tls.CertificateChainCleaner;

/**
 * OkHttp's certificate chain cleaner under the name BasicChainCleaner extends: clean(chain,
 * hostname) returns the chain from the leaf to a trusted certificate.
 */
public abstract class ChainCleaner extends CertificateChainCleaner {
}
