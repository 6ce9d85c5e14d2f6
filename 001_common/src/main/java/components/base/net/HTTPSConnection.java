package components.base.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import components.base.version.UpdateRequest;

/**
 * HTTP connection that also speaks HTTPS; without setTrusted the JVM's trust store applies.
 */
public class HTTPSConnection extends HTTPConnection {

	private SSLContext sslContext;
	private boolean trustAll;

	/**
	 * Trusts the certificates of the given store; null trusts every server (e.g. printers with
	 * self-signed certificates).
	 */
	public void setTrusted(KeyStore trustStore) throws GeneralSecurityException {
		TrustManager[] managers;
		if (trustStore == null) {
			managers = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			managers = tmf.getTrustManagers();
		}
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, managers, null);
		trustAll = trustStore == null;
	}

	@Override
	protected HttpURLConnection open(String uri) throws IOException {
		HttpURLConnection con = super.open(uri);
		if (con instanceof HttpsURLConnection && sslContext != null) {
			((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
			if (trustAll)
				((HttpsURLConnection) con).setHostnameVerifier((host, session) -> true);
		}
		return con;
	}

	/**
	 * POSTs the request (Base64 of its JSON) with the product id header and basic authentication.
	 */
	public void sendUpdateRequest(String url, String productId, String login, String password, UpdateRequest request)
			throws IOException {
		connection = open(url);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		if (productId != null)
			connection.setRequestProperty("ProductId", productId);
		authorize(login, password);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.toBase64().getBytes(StandardCharsets.UTF_8));
		}
	}
}
