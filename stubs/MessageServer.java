// A stand-in for the message server that CM-Rec-URL names, not the real one: it listens on
// localhost only, prints each posted form and answers "201 <text>" as MessageSender reads it.
// Run: java stubs/MessageServer.java [port]   (the port defaults to the descriptor's 8765)

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MessageServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", MessageServer::handle);
		server.start();
		System.out.println("Message server stand-in on http://localhost:" + port + "/");
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			body.write(b);
		}
		String receiver = "";
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
			+ "  X-CM-Version: " + exchange.getRequestHeaders().getFirst("X-CM-Version"));
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
			String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			System.out.println("  " + name + " = " + value);
			if (name.equals("RECEIVER")) {
				receiver = value;
			}
		}
		byte[] reply = ("201 Message sent to " + receiver).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
