/*
 * Stand-in for the sign-in services that CustomWebView asks for the user's id: Facebook's
 * graph.facebook.com/me and Google's www.googleapis.com/oauth2/v1/userinfo. An HTTPS server on
 * 127.0.0.1:443 with the key that the build makes (the tests' trust store; src/test/hosts points
 * both hosts here). A token that the run's own addUser gave it answers {"id": "<id>"}; any other
 * answers 401 with an error body and no id.
 */
package com.android.customwebview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer implements AutoCloseable {
	private final Map<String, String> m_Users = new ConcurrentHashMap<String, String>();
	private final HttpsServer m_Server;

	public SignInServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		m_Server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		m_Server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		m_Server.createContext("/me", this::answer);
		m_Server.createContext("/oauth2/v1/userinfo", this::answer);
		m_Server.start();
	}

	public void addUser(String accessToken, String id) {
		m_Users.put(accessToken, id);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String id = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("access_token=")) id = m_Users.get(param.substring("access_token=".length()));
		}
		byte[] body = (id != null ? "{\"id\": \"" + id + "\"}" : "{\"error\": {\"message\": \"Invalid OAuth access token.\"}}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(id != null ? 200 : 401, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Override
	public void close() {
		m_Server.stop(0);
	}
}
