// Stands in for Google's map files server, where MapsActivity and MapsSubActivity fetch the heading
// arrowheads https://www.google.com/intl/en_ALL/mapfiles/dir_N.png: a ResponseCache that answers those
// URLs with a triangle turned N degrees that it draws, so no request leaves the machine. Tests install it.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLPeerUnverifiedException;

public class MapFiles extends ResponseCache {
    private static final Pattern ARROW = Pattern.compile("https://www\\.google\\.com/intl/en_ALL/mapfiles/dir_(\\d+)\\.png");

    public static void install() {
        ResponseCache.setDefault(new MapFiles());
    }

    @Override
    public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
        Matcher m = ARROW.matcher(uri.toString());
        if (!m.matches()) return null;
        final byte[] png = arrowhead(Integer.parseInt(m.group(1)));
        final Map<String, List<String>> reply = new HashMap<>();
        reply.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        reply.put("Content-Type", Collections.singletonList("image/png"));
        reply.put("Content-Length", Collections.singletonList(String.valueOf(png.length)));
        return new SecureCacheResponse() {
            public Map<String, List<String>> getHeaders() {
                return reply;
            }

            public InputStream getBody() {
                return new ByteArrayInputStream(png);
            }

            // A fixed name; no TLS handshake takes place for these answers.
            public String getCipherSuite() {
                return "TLS_AES_128_GCM_SHA256";
            }

            public List<Certificate> getLocalCertificateChain() {
                return null;
            }

            // A network HTTPS response carries the server's certificate chain; this one has none,
            // so a caller asking for it through HttpsURLConnection gets
            // SSLPeerUnverifiedException.
            public List<Certificate> getServerCertificateChain() throws SSLPeerUnverifiedException {
                throw new SSLPeerUnverifiedException("not from the network");
            }

            public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
                throw new SSLPeerUnverifiedException("not from the network");
            }

            public Principal getLocalPrincipal() {
                return null;
            }
        };
    }

    @Override
    public CacheRequest put(URI uri, URLConnection connection) {
        return null;
    }

    /** A 24 px blue arrowhead (an equilateral triangle, so N and N + 120 look alike) pointing N degrees clockwise from north. */
    private static byte[] arrowhead(int degrees) throws IOException {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.rotate(Math.toRadians(degrees), 12, 12);
        g.setColor(Color.BLUE);
        g.fillPolygon(new int[]{12, 20, 4}, new int[]{3, 17, 17}, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
