package com.ibm.autopd.xfer.sharedelements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.apache.tools.ant.Project;

/**
 * HTTP transfers of a collection.
 */
public class HttpTransfer {
	private final Project project;

	public HttpTransfer(Project project) {
		this.project = project;
	}

	/**
	 * The user is asked for a proxy only when the transfer URL (property http.transfer.url) cannot
	 * be reached directly. Without a transfer URL, or with skip.proxy set to "ok", there is nothing
	 * to ask.
	 */
	public boolean promptForProxy() throws IOException {
		String url = project.getProperty("http.transfer.url");
		if (url == null || "ok".equalsIgnoreCase(project.getProperty("skip.proxy")))
			return false;
		try {
			// NO_PROXY bypasses any configured proxy, so this tests the direct route only.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			// Ten seconds each for connect and read. Any HTTP status, even an error, counts as
			// reachable.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.getResponseCode();
			connection.disconnect();
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
