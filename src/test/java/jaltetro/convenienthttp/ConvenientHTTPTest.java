package jaltetro.convenienthttp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConvenientHTTP on its own, against servers on 127.0.0.1 (port 80, or 443 for https). */
class ConvenientHTTPTest {

	/**
	 * Set anew by each serve call; stop closes it, which ends the accept loop.
	 */
	private ServerSocket _server;
	private Thread _thread;

	// the port is free again once the thread waiting in accept has left it.
	@AfterEach
	void stop() throws Exception {
		if (_server != null)
			_server.close();
		if (_thread != null)
			_thread.join(5000);
	}

	// answers each request with its method and the body's bytes after a header, or never answers
	// when silent; a connection asked to be kept alive stays open until the client closes it.
	@SuppressWarnings("deprecation")
	void serveOn(boolean silent) {
		_thread = new Thread(() -> {
			while (!_server.isClosed()) {
				// One connection is handled at a time, and the socket closes at the end of each
				// pass, which is what ends an HTTP/1.0 reply sent without a length header.
				try (Socket socket = _server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// readLine is deprecated on DataInputStream, hence the suppression on this
					// method.
					String method = in.readLine().split(" ")[0];
					int length = 0;
					boolean keepAlive = false;
					// Headers end at the blank line; a client that closes early yields a null
					// line, and the exception that follows is swallowed like a close.
					for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
						// Only this exact spelling is recognised, so a body is read only if the
						// client writes the header this way.
						if (line.startsWith("Content-length: "))
							length = Integer.parseInt(line.substring(16));
						keepAlive |= line.equalsIgnoreCase("Connection: keep-alive");
					}
					byte[] body = new byte[length];
					// Blocks until all the announced bytes have arrived.
					in.readFully(body);
					if (silent) {
						// Holds the connection 3 seconds without a word, longer than the client
						// timeout in aSilentServerTimesOut, then drops it.
						Thread.sleep(3000);
						continue;
					}
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nServer: test\r\n\r\ngot " + method + " ").getBytes(StandardCharsets.UTF_8));
					out.write(body);
					// After flushing, a keep-alive connection is drained until the client closes
					// it, so the client decides when the reply ends.
					out.flush();
					while (keepAlive && in.read() >= 0);
				} catch (Exception e) {
					// closed
				}
			}
		});
		// A daemon thread still blocked in accept or read cannot keep the JVM alive.
		_thread.setDaemon(true);
		_thread.start();
	}

	void serveOnPort80(boolean silent) throws Exception {
		_server = new ServerSocket();
		// Reuse lets the next test bind port 80 again right after the previous socket was closed.
		_server.setReuseAddress(true);
		_server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80));
		serveOn(silent);
	}

	@Test
	void getAndPostGiveTheContentAfterTheHeaders() throws Exception {
		serveOnPort80(false);
		ConvenientHTTP http = new ConvenientHTTP(5000);
		// A GET has no body, so only the prefix comes back.
		assertEquals(ConvenientHTTP.SUCCESSFUL, http.sendRequest("http://127.0.0.1/any"));
		assertEquals("got GET ", http.getReturnedContent());
		assertEquals(ConvenientHTTP.SUCCESSFUL, http.sendRequest("http://127.0.0.1/any", "a=b"));
		assertEquals("got POST a=b", http.getReturnedContent());
		// the length is counted in the bytes that the default charset gives, as they are sent.
		assertEquals(ConvenientHTTP.SUCCESSFUL, http.sendRequest("http://127.0.0.1/any", "name=Jürgen"));
		assertEquals("got POST " + new String("name=Jürgen".getBytes()), http.getReturnedContent());
	}

	@Test
	void fastExchangesInARowAllSucceed() throws Exception {
		serveOnPort80(false);
		// A hundred fresh clients in a row against the one-at-a-time server, and each must get its
		// own body back.
		for (int i = 0; i < 100; i++) {
			ConvenientHTTP http = new ConvenientHTTP(5000);
			assertEquals(ConvenientHTTP.SUCCESSFUL, http.sendRequest("http://127.0.0.1/", "n=" + i), "exchange " + i);
			assertEquals("got POST n=" + i, http.getReturnedContent());
		}
	}

	@Test
	void aMalformedURLIsAURLException() {
		ConvenientHTTP http = new ConvenientHTTP(5000);
		assertEquals(ConvenientHTTP.URL_EXCEPTION, http.sendRequest("no url at all"));
		// The failure also leaves its exception available.
		assertNotNull(http.getException());
	}

	@Test
	void aRefusedConnectionIsAConnectionExceptionAtOnce() {
		ConvenientHTTP http = new ConvenientHTTP(5000);
		long start = System.currentTimeMillis();
		// With no server bound, port 80 refuses at once, well within two seconds, instead of
		// running into the 5000 ms timeout.
		assertEquals(ConvenientHTTP.CONNECTION_EXCEPTION, http.sendRequest("http://127.0.0.1/"));
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	void aSilentServerTimesOut() throws Exception {
		serveOnPort80(true);
		ConvenientHTTP http = new ConvenientHTTP(1000);
		long start = System.currentTimeMillis();
		// The server sleeps 3000 ms, so only the 1000 ms client timeout can end the wait, and not
		// before it has elapsed.
		assertEquals(ConvenientHTTP.TIMEOUT, http.sendRequest("http://127.0.0.1/"));
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	void httpsChecksTheCertificatesHostName(@TempDir Path dir) throws Exception {
		File keys = dir.resolve("keys.p12").toFile();
		// One PKCS12 store holds self-signed keys for both host names and serves as the client's
		// trust store through the system properties, which take effect only if the default SSL
		// context has not been created yet.
		keytool(keys, "localhost");
		keytool(keys, "otherhost");
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		// Leaving out otherhost serves the localhost certificate, which matches the host asked
		// for.
		serveTLS(keys, "otherhost");
		assertEquals(ConvenientHTTP.SUCCESSFUL, new ConvenientHTTP(5000).sendRequest("https://localhost/"));
		stop();

		// Now only the otherhost certificate is served, so the host name check fails with an
		// SSLException, reported as a connection exception.
		serveTLS(keys, "localhost");
		ConvenientHTTP http = new ConvenientHTTP(5000);
		assertEquals(ConvenientHTTP.CONNECTION_EXCEPTION, http.sendRequest("https://localhost/"));
		assertTrue(http.getException() instanceof javax.net.ssl.SSLException);
	}

	static void keytool(File keys, String host) throws Exception {
		// Each call adds one RSA key with a matching DNS subject alternative name to the same
		// store, and keytool must exit with 0.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", host,
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	// serves https on 127.0.0.1:443 with all keys but the one left out.
	void serveTLS(File keys, String leftOut) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "changeit".toCharArray());
		// With one alias removed, the key manager has only the other key to present.
		store.deleteEntry(leftOut);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the defaults.
		context.init(factory.getKeyManagers(), null, null);
		_server = context.getServerSocketFactory().createServerSocket();
		_server.setReuseAddress(true);
		_server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443));
		serveOn(false);
	}
}
