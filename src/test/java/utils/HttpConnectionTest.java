/*
 * Checks HttpConnection's two GET helpers: doGet over plain HTTP against a SoundServer serving a
 * text file, and doHttpsGet against a JDK HTTPS server with a localhost certificate generated once
 * by keytool. The keystore acts as both key store and trust store, and the resulting context
 * becomes the JVM default, so the client accepts the server.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

	/**
	 * One folder for the whole class, so the keystore outlives single tests.
	 */
	@ClassRule
	public static TemporaryFolder certificates = new TemporaryFolder();
	static SSLContext context;

	/**
	 * A certificate for localhost, installed as a user installs one: the default SSL context trusts
	 * it before the first call in this test JVM.
	 */
	@Before
	public void installCertificate() throws Exception {
		// The context is static, so the certificate is generated and installed only before the
		// first test.
		if (context != null) {
			return;
		}
		File keystore = new File(certificates.getRoot(), "localhost.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret")
				.inheritIO().start();
		// A nonzero exit means no keystore was written.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(keystore), "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the same keystore makes the self-signed certificate its own trust anchor.
		trustManagers.init(keys);
		context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		SSLContext.setDefault(context);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void doGetReturnsTheBody() throws Exception {
		// The server serves any file under its base path, so plain text works like a sound.
		File note = new File(folder.getRoot(), "alice/Note.txt");
		note.getParentFile().mkdirs();
		Files.write(note.toPath(), "a quiet note".getBytes());
		SoundServer server = new SoundServer(0, folder.getRoot());
		try {
			assertEquals("a quiet note", new HttpConnection(RuntimeEnvironment.getApplication())
					.doGet(server.baseUrl() + "alice/Note.txt"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void doHttpsGetPostsToTheHostThatTheCertificateNames() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		// The handler answers with the request method, so the body shows which method the client
		// used.
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " answered").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The server was bound to port 0, so the chosen port is read back.
			int port = server.getAddress().getPort();
			HttpConnection connection = new HttpConnection(RuntimeEnvironment.getApplication());
			assertEquals("POST answered", connection.doHttpsGet("https://localhost:" + port + "/"));
			// 127.0.0.2, a loopback address that no host name stands for, is not the certificate's name
			assertThrows(SSLException.class, () -> connection.doHttpsGet("https://127.0.0.2:" + port + "/"));
		} finally {
			// Stops without waiting for open exchanges.
			server.stop(0);
		}
	}
}
