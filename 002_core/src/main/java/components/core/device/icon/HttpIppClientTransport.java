package components.core.device.icon;

import com.hp.jipp.encoding.IppInputStream;
import com.hp.jipp.encoding.IppOutputStream;
import com.hp.jipp.trans.IppClientTransport;
import com.hp.jipp.trans.IppPacketData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends IPP requests over HTTP(S): ipp:// goes to http://, ipps:// to https://.
 */
public class HttpIppClientTransport implements IppClientTransport {

    private static final int CONNECT_TIMEOUT = 6000;
    private static final int READ_TIMEOUT = 15000;

    private final boolean acceptSelfSignedCerts;

    public HttpIppClientTransport(boolean acceptSelfSignedCerts) {
        this.acceptSelfSignedCerts = acceptSelfSignedCerts;
    }

    private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // printers use self signed certificates
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // printers use self signed certificates
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

    @Override
    public IppPacketData sendData(URI uri, IppPacketData request) throws IOException {
        URL url = new URL(uri.toString().replaceFirst("^ipp", "http"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (acceptSelfSignedCerts && conn instanceof HttpsURLConnection) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, TRUST_ALL, new java.security.SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/ipp");
        conn.setChunkedStreamingMode(0);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                new IppOutputStream(out).write(request.getPacket());
                InputStream data = request.getData();
                if (data != null) {
                    data.transferTo(out);
                }
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                IppInputStream ipp = new IppInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                return new IppPacketData(ipp.readPacket(), ipp);
            }
        } finally {
            conn.disconnect();
        }
    }
}
