package com.ibm.autopd.anttasks.sharedelements;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the support site (support.example) that SendSTMPEmail and HTTPGet talk to, on
 * 127.0.0.1: the technote page /support/docview.wss shows a fresh five-digit verification number,
 * and the feedback form /support/docfb.wss accepts a POST only when its sec field repeats that
 * number. Any other path is 404. Run: java ... SupportSiteStandIn PORT
 */
public class SupportSiteStandIn {
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private String verification;
	/** Feedback bodies accepted so far. */
	public final List<String> feedback = new Vector<String>();

	public SupportSiteStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		int status = 200;
		if ("/support/docview.wss".equals(path)) {
			verification = String.format("%05d", random.nextInt(100000));
			reply = "<html><body>Technote<br>Verification number: " + verification + "</body></html>";
		} else if ("/support/docfb.wss".equals(path) && "POST".equals(exchange.getRequestMethod())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (verification != null && body.contains("&sec=" + verification + "&")) {
				feedback.add(body);
				System.out.println("feedback accepted: " + body);
				reply = "<html><body>Thank you for taking the time to send feedback.</body></html>";
			} else {
				reply = "<html><body>Wrong verification number.</body></html>";
			}
		} else {
			status = 404;
			reply = "not found: " + path;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("support site stand-in on 127.0.0.1:" + new SupportSiteStandIn(Integer.parseInt(args[0])).getPort());
	}
}
