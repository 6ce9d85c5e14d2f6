package components.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import components.base.utils.Base64;
import components.base.utils.StringUtils;

/**
 * One HTTP request and its response.
 */
public class HTTPConnection {

	protected HttpURLConnection connection;
	protected int timeout = 30000;
	protected int readTimeout = 60;

	/**
	 * Connect timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Read timeout in seconds.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	protected HttpURLConnection open(String uri) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(readTimeout * 1000);
		return con;
	}

	protected void authorize(String login, String password) {
		if (!StringUtils.isNullOrEmpty(login))
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encode((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * GET of uri with the query params (may be empty), with basic authentication when a login is given.
	 */
	public void sendGet(String uri, String login, String password, String params) throws IOException {
		if (!StringUtils.isNullOrEmpty(params))
			uri += (uri.contains("?") ? "&" : "?") + params;
		connection = open(uri);
		connection.setRequestMethod("GET");
		authorize(login, password);
		connection.connect();
	}

	public int getResponse() throws IOException {
		return connection.getResponseCode();
	}

	public InputStream getResponseStream() throws IOException {
		return getResponse() < 400 ? connection.getInputStream() : connection.getErrorStream();
	}

	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	public void close() {
		if (connection != null)
			connection.disconnect();
	}
}
