/*
 * Extends a list that starts with the first presented certificate, one verified issuer per round.
 * The trust index is asked first. Only when it has no answer are the remaining presented
 * certificates searched for a signer. A self-signed trusted issuer ends the walk with success. A
 * dead end succeeds only if a trusted certificate was added earlier, and otherwise throws.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Rebuilds a certificate chain by following issuer signatures from the leaf
 * until a trusted certificate is reached.
 */
public final class BasicChainCleaner extends ChainCleaner {
    /**
     * Each round adds at most one certificate, so nine rounds give at most ten entries; reaching
     * the cap throws.
     */
    private static final int MAX_SIGNERS = 9;

    private final TrustAnchorIndex trustRootIndex;

    public BasicChainCleaner(TrustAnchorIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    @Override
    public List<Certificate> clean(List<Certificate> chain, String hostname)
            throws SSLPeerUnverifiedException {
        // ArrayDeque.removeFirst throws NoSuchElementException on an empty chain. Unused presented
        // certificates are dropped. Example: [leaf, intermediate, stray] becomes [leaf,
        // intermediate, root] when intermediate signs leaf and the index returns a self-signed
        // root for intermediate.
        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> clean = new ArrayList<>();
        clean.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;

        followIssuerChain:
        for (int c = 0; c < MAX_SIGNERS; c++) {
            X509Certificate toVerify = (X509Certificate) clean.get(clean.size() - 1);
            X509Certificate trustedCert = trustRootIndex.findTrustedIssuer(toVerify);
            if (trustedCert != null) {
                // A trusted certificate was found for the last link of the chain.
                if (clean.size() > 1 || !toVerify.equals(trustedCert)) {
                    clean.add(trustedCert);
                }
                // A trusted certificate that verifies with its own key is a root, so the chain is
                // complete.
                if (verifySignature(trustedCert, trustedCert)) {
                    return clean; // Done!
                }

                foundTrustedCertificate = true;
                // Not self-signed: keep following the chain.
            } else {
                for (Iterator<Certificate> i = queue.iterator(); i.hasNext();) {
                    X509Certificate signingCert = (X509Certificate) i.next();
                    if (verifySignature(toVerify, signingCert)) {
                        // Removing the signer keeps any presented certificate from being used
                        // twice.
                        i.remove();
                        clean.add(signingCert);
                        continue followIssuerChain;
                    }
                }
                if (foundTrustedCertificate) {
                    return clean;
                }
                throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
            }
        }
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + clean);
    }

    private boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert) {
        // The name check skips the signature check for unrelated certificates. Any
        // GeneralSecurityException from verify counts as not signed.
        if (!toVerify.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        }
        try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException verifyFailed) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashing and equality both depend only on the trust index, so they agree.
        return trustRootIndex.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this
                || o instanceof BasicChainCleaner
                && ((BasicChainCleaner) o).trustRootIndex.equals(this.trustRootIndex);
    }
}
