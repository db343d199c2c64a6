/*
 * Sends one form-encoded POST to an endpoint and keeps the reply's status code and body in public
 * fields; they stay 0 and null when an IOException hits before the reply. When Config.sslEnabled
 * is false, an https endpoint is switched to http before the call.
 */
package it.dorlatro.sdk.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/** One form POST to the tracking server, made on the calling thread. */
public final class HttpRequest {

	public int statusCode = 0;
	public String body = null;

	private final String endpoint;
	private final Map<String, String> parameters;

	public HttpRequest(String endpoint, Map<String, String> parameters) {
		this.endpoint = endpoint;
		this.parameters = parameters;
	}

	public final void execute() {
		String url = endpoint;
		if (!Config.sslEnabled && url.startsWith("https:")) url = "http:" + url.substring(6);
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			statusCode = connection.getResponseCode();
			// Codes of 400 and above carry their body on the error stream; asking for the input
			// stream there would throw.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			body = "";
			if (in != null) {
				// The \A delimiter matches only at the start of the input, so one next() reads the
				// whole stream.
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				if (scanner.hasNext()) body = scanner.next();
				scanner.close();
			}
		} catch (IOException e) {
			SdkUtils.log("Request to " + url + " failed: " + e);
		}
	}
}
