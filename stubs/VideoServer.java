/*
 * Stand-in for the video server that MainActivity.MY_URL names, which can't be had here:
 * serves the files of a folder under /android/physiology/videos_physioapp/, 404 for a file it lacks.
 * Start it by hand as `java stubs/VideoServer.java <folder> <port>`; the tests start it themselves.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VideoServer {
	static final String VIDEOS = "/android/physiology/videos_physioapp/";

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(VIDEOS, exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring(VIDEOS.length()));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}
}
