/*
 * Builds the OkHttp client used for image loading: a TLS context whose server certificate check is
 * handed to HttpClient.checkServerTrusted, hostname checks delegated to the platform default
 * verifier, and fixed connect and read timeouts.
 */
package cn.fenbedex.talkmoment.glide;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import unnamed.HttpClient;

public class OkHttpClientFactory {

    public static OkHttpClient createClient() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    // A CertificateException thrown from here fails the handshake.
                    HttpClient.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts,
                    new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();


            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager explicitly; passing the same instance the context was
            // initialised with keeps the two in agreement.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // The default verifier is looked up on each call, so a later change to the
                    // platform default is picked up.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            // A read may stall for up to 120 seconds before it fails, six times the 20-second
            // connect limit.
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(120, TimeUnit.SECONDS);

            return builder.build();
        } catch (Exception e) {
            // Any setup failure, such as no "SSL" context being available, becomes an unchecked
            // exception, so callers like the image module need no try block.
            throw new RuntimeException(e);
        }
    }
}
