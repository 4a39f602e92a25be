// Stand-in for the store's server (a billing service), which is not rebuilt: it lets the module's
// code run. A POST carries a kagiMessage envelope whose text is the order XML, hex-encoded 4
// digits a character; the answer is an envelope whose text, hex-encoded the same way, is a
// kagiResponse followed by the order echoed back. Every order is answered unpaid: declined with
// status 2000, nothing charged. A GET is answered with a document handed to the stand-in for that
// path, hex-encoded the same way, or 404. Each connection is closed after its answer.
package storeserver;

import com.lorrofen.fwkagiencryption.KAGIEncryption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jaltetro.fwxmlobject.XMLObject;

public class StoreServer {

	private final ServerSocket _serverSocket;
	private final Thread _acceptThread = new Thread(this::acceptConnections, "store server");
	private final Map<String, String> _documents = new ConcurrentHashMap<>();
	private int _transactionCount = 0;
	private XMLObject _lastMessage;
	private XMLObject _lastOrder;

	// listens on 127.0.0.1 at the given port until close() is called.
	public StoreServer(int port) throws IOException {
		_serverSocket = new ServerSocket();
		_serverSocket.setReuseAddress(true);
		_serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		_acceptThread.setDaemon(true);
		_acceptThread.start();
	}

	// the port is free again once the thread waiting in accept has left it.
	public void close() throws Exception {
		_serverSocket.close();
		_acceptThread.join();
	}

	// the document that a GET for this path is answered with.
	public void putDocument(String path, String document) {
		_documents.put(path, document);
	}

	public synchronized XMLObject lastMessage() { return _lastMessage; }

	public synchronized XMLObject lastOrder() { return _lastOrder; }

	// the answer to an order, as the text of the HTTP answer: every order is declined.
	protected String answer(XMLObject message, XMLObject order) throws Exception {
		return envelope(message, 2000, "Your order was declined. Nothing was charged.", order);
	}

	// an envelope holding a kagiResponse with the given status and message, and the order.
	public String envelope(XMLObject message, int status, String statusMessage, XMLObject order) throws Exception {
		XMLObject response = new XMLObject("<kagiResponse/>");
		response.setAttribute("kagiTransactionKey", message.getAttribute("sourceTransactionKey"));
		synchronized (this) {
			response.setAttribute("transactionID", String.valueOf(++_transactionCount));
		}
		response.setAttribute("status", String.valueOf(status));
		response.setValueAtPath("statusMessage", statusMessage, true);
		String text = withoutHeader(response.getXML()) + withoutHeader(order.getXML());
		return "<kagiMessage>" + KAGIEncryption.hexEncode(text, true) + "</kagiMessage>";
	}

	private static String withoutHeader(String xml) {
		return xml.startsWith("<?xml") ? xml.substring(xml.indexOf("?>") + 2) : xml;
	}

	private void acceptConnections() {
		while (!_serverSocket.isClosed()) {
			try {
				Socket socket = _serverSocket.accept();
				new Thread(() -> serve(socket), "store server connection").start();
			} catch (IOException e) {
				// the server socket was closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String requestLine = in.readLine();
			int contentLength = 0;
			for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
				if (header.toLowerCase().startsWith("content-length:"))
					contentLength = Integer.parseInt(header.substring(15).trim());
			}
			String[] request = requestLine.split(" ");
			String body;
			if (request[0].equals("POST")) {
				char[] content = new char[contentLength];
				for (int read = 0; read < contentLength;)
					read += in.read(content, read, contentLength - read);
				XMLObject message = new XMLObject(new String(content));
				XMLObject order = new XMLObject(KAGIEncryption.hexDecode(message.getValue().trim(), true));
				synchronized (this) {
					_lastMessage = message;
					_lastOrder = order;
				}
				body = "HTTP/1.0 200 OK\r\n\r\n" + answer(message, order);
			} else {
				String document = _documents.get(new URL(request[1]).getPath());
				body = document == null ? "HTTP/1.0 404 Not Found\r\n\r\n"
						: "HTTP/1.0 200 OK\r\n\r\n" + KAGIEncryption.hexEncode(document, true);
			}
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			out.write(body);
			out.flush();
		} catch (Exception e) {
			System.err.println("store server: " + e);
		}
	}
}
