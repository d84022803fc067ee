/*
 * Stand-in for the InnerActive ad server (an ad service, not rebuilt here). It listens on
 * this machine only, prints each request it receives, answers ClientStart with no campaign
 * (a header whose first field is -1) and every report page with offlineReportOK.
 * Usage: java -cp target/classes adserver.AdServer PORT
 */
package adserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class AdServer implements HttpHandler {

	private final HttpServer server;
	private final StringBuffer requests = new StringBuffer();

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// every request received so far, one line each
	public String requests() {
		return requests.toString();
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) > 0) {
			body.write(buffer, 0, read);
		}
		String line = new StringBuffer().append(exchange.getRequestMethod()).append(' ')
				.append(exchange.getRequestURI()).append(' ').append(body.toString("UTF-8")).toString();
		System.out.println(line);
		requests.append(line).append('\n');
		String answer = exchange.getRequestURI().getPath().endsWith("ClientStart") ? "-1|" : "offlineReportOK";
		byte[] data = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new AdServer(Integer.parseInt(args[0]));
		System.out.println("ad server stand-in listening on 127.0.0.1:" + args[0]);
	}
}
