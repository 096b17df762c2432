import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** Failed enrollments lead to the connection error screen; Retry connects again. */
public class EnrollmentFailureTest {
	/**
	 * What the front server does: 0 answers 503, 1 a short reply, 2 passes to the stand-in, 3
	 * answers 503 once, then passes.
	 */
	static volatile int mode;
	/**
	 * Counts every request the front server receives, whatever the mode.
	 */
	static volatile int requests;

	static String url(int port) {
		return "http://localhost:" + port + "/enrollment/enroll.htm";
	}

	@Test
	public void failuresShowErrorScreenAndRetryEnrolls() throws Exception {
		int port = Phone.freePort();
		Phone.server(port);
		HttpServer front = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		front.createContext("/", exchange -> {
			requests++;
			byte[] reply = new byte[mode == 1 ? 8 : 0];
			int status = mode == 0 || mode == 3 ? 503 : 200;
			if (mode == 3) {
				// Only the first request in mode 3 gets 503; the next one is passed on.
				mode = 2;
			} else if (mode == 2) {
				HttpURLConnection c = (HttpURLConnection) new URL(url(port)).openConnection();
				c.setDoOutput(true);
				// The encrypted request is always one 128-byte block.
				byte[] body = new byte[128];
				new DataInputStream(exchange.getRequestBody()).readFully(body);
				c.getOutputStream().write(body);
				status = c.getResponseCode();
				reply = new byte[c.getContentLength()];
				new DataInputStream(c.getInputStream()).readFully(reply);
			}
			// -1 tells HttpServer there is no body; 0 would mean a chunked one.
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		front.start();
		Phone.start(port);

		// The server down
		TextMetrics.enrollUrl = url(Phone.freePort());
		Phone.press(Phone.SELECT, 4);

		// A status other than 200, then a short reply: each failure is retried once
		TextMetrics.enrollUrl = url(front.getAddress().getPort());
		// Screen 4 is the error screen; each failure is retried once, so one press makes two
		// requests.
		Phone.press(Phone.LEFT, () -> requests == 2 && BaseCanvas.currentScreen == 4);
		mode = 1;
		Phone.press(Phone.LEFT, () -> requests == 4 && BaseCanvas.currentScreen == 4);

		// Cancel while a server holds the request unanswered
		ServerSocket silent = new ServerSocket(0);
		TextMetrics.enrollUrl = url(silent.getLocalPort());
		Phone.press(Phone.LEFT, 3);
		Phone.press(Phone.RIGHT, 4);
		// Closing the socket ends the held connection, so the request thread can finish.
		silent.close();
		Phone.waitFor(() -> Phone.running("HttpTask") == 0);

		// A failed first attempt is retried through a fresh request that enrolls
		mode = 3;
		TextMetrics.enrollUrl = url(front.getAddress().getPort());
		Phone.press(Phone.LEFT, 7);
		// Two 503s, two short replies, then one 503 and one passed request; the unanswered
		// server's request is not counted.
		assertEquals(6, requests);
	}
}
