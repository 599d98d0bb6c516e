// Stand-in for the socket.io client that the app bundles under this name (its IO factory): hands
// on to io.socket:socket.io-client. When the system property talkmoment.server is set
// (e.g. http://127.0.0.1:PORT), the scheme, host and port of every URL are replaced by it, so the
// hosts named in the code reach the local stand-in server; unset, the URL stands as given.
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;

public class SocketClientFactory {
    public static SocketClient create(String url) throws URISyntaxException {
        return new SocketClient(mapToServer(url));
    }

    static String mapToServer(String url) throws URISyntaxException {
        String server = System.getProperty("talkmoment.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI target = new URI(url);
        URI local = new URI(server);
        return local.getScheme() + "://" + local.getRawAuthority()
                + (target.getRawPath() == null ? "" : target.getRawPath())
                + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
    }
}
