/*
 * Starts one real Server on a background thread over a temporary root and talks to it in raw HTTP
 * text through sockets. Each test writes files under the root, sends a request and checks the
 * whole reply, its start or its end, and sometimes the files left on disk. All tests share one
 * root and one server, so each test uses its own file names.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job through a real Server on a free local port over a temporary root. */
public class ServerTest {
	/**
	 * A class rule creates the folder once before all tests and removes it after them, and it must
	 * be static for the BeforeClass method to use it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File root;
	private static int port;

	@BeforeClass
	public static void start() throws IOException {
		root = folder.newFolder("www");
		// Port 0 makes the system pick a free port, and the probe socket is closed before the
		// server binds that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// given without a trailing separator, as a user may
		Server server = new Server(root.getPath(), port);
		// run loops forever, so it needs its own thread.
		Thread thread = new Thread(() -> {
			try {
				server.run();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		// A daemon thread lets the JVM exit after the tests while the server is still blocked in
		// accept.
		thread.setDaemon(true);
		thread.start();
	}

	private static String send(String request) throws IOException {
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// readAllBytes returns once the server closes the connection, which Server.run does
			// after writing each reply.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static File write(String path, String content) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void getSendsTheFile() throws IOException {
		write("hello.txt", "hello");
		// The file is written at the root, not under default, and the query part of the URI still
		// leads to it.
		assertEquals("HTTP/1.1 200 OK\r\nConnection: Close\r\nContent-Length: 5\r\n\r\nhello",
				send("GET /default/hello.txt?x=1 HTTP/1.1\r\n\r\n"));
	}

	@Test
	public void headSendsLengthNameAndTypeWithoutBody() throws IOException {
		write("default/notes.txt", "notes");
		assertEquals("HTTP/1.1 200 OK\r\nConnection: Close\r\nContent-Length: 5\r\nfilename: notes.txt\r\nfiletype: .txt\r\n\r\n",
				send("HEAD /default/notes.txt HTTP/1.1\r\n\r\n"));
		write("default/docs/index.html", "<p>index</p>");
		// A directory URI is answered with its index.html, and 12 is the byte length of
		// "<p>index</p>".
		assertTrue(send("HEAD /default/docs HTTP/1.1\r\n\r\n").endsWith("Content-Length: 12\r\nfilename: index.html\r\nfiletype: .html\r\n\r\n"));
		new File(root, "default/empty").mkdirs();
		assertTrue(send("HEAD /default/empty HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void postCreatesThenAppends() throws IOException {
		// The reply body ends with the posted text "one".
		assertTrue(send("POST /default/ HTTP/1.1\r\nfilename: a.txt\r\nContent-Length: 3\r\n\r\none").endsWith("\r\n\r\none"));
		// header names are case-insensitive
		send("POST /default/ HTTP/1.1\r\nFileName: a.txt\r\nContent-Length: 3\r\n\r\none");
		// The file holds both posts, and the expected text ends with the platform line separator.
		assertEquals("oneone" + System.lineSeparator(), read("default/a.txt"));
		// a file cannot be created under a file
		assertTrue(send("POST /default/ HTTP/1.1\r\nfilename: a.txt/x\r\nContent-Length: 1\r\n\r\ny").startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void putCreatesThenReplaces() throws IOException {
		send("PUT /default/b.txt HTTP/1.1\r\nfilename: b.txt\r\nContent-Length: 3\r\n\r\ntwo");
		assertEquals("two", read("b.txt"));
		// the length counts bytes, not characters
		String answer = send("PUT /default/b.txt HTTP/1.1\r\nfilename: b.txt\r\nContent-Length: 4\r\n\r\ntwö");
		assertTrue(answer.startsWith("HTTP/1.1 200 OK"));
		assertEquals("twö", read("b.txt"));
		// no parent directory is created
		assertTrue(send("PUT /default/new.txt HTTP/1.1\r\nfilename: nodir/b.txt\r\nContent-Length: 1\r\n\r\ny").startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void deleteRemovesThenNotFound() throws IOException {
		File file = write("default/c.txt", "c");
		assertTrue(send("DELETE /default/c.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
		assertFalse(file.exists());
		assertTrue(send("DELETE /default/c.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
		// a directory URI deletes the child named by the header
		File child = write("default/d/c.txt", "c");
		assertTrue(send("DELETE /default/d HTTP/1.1\r\nfilename: c.txt\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
		assertFalse(child.exists());
	}

	@Test
	public void requestNoHandlerTakesIsNotFound() throws IOException {
		write("other", "other");
		// No handler serves this path, so the default reply has only the Connection header and,
		// with no file, no Content-Length.
		assertEquals("HTTP/1.1 404 Not Found\r\nConnection: Close\r\n\r\n", send("GET /other HTTP/1.1\r\n\r\n"));
		assertTrue(send("PATCH /default/other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void missingDirectoryAndOutsideRootAreNotFound() throws IOException {
		File outside = new File(root.getParentFile(), "x");
		Files.write(outside.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		new File(root, "dir").mkdirs();
		// Three cases: a missing file, a directory with no index and a path that climbs out of
		// default.
		for (String uri : new String[] { "/default/missing", "/default/dir", "/default/../x" }) {
			assertTrue(uri, send("GET " + uri + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
		}
		assertTrue(send("DELETE /default/../../x HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
		// The reply is not checked; only the file outside the root must stay as it was.
		send("POST /default/ HTTP/1.1\r\nfilename: ../../x\r\nContent-Length: 1\r\n\r\ny");
		assertTrue(outside.exists());
		assertEquals("x", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
	}
}
