/*
 * Builds a reply step by step and writes it to a stream as HTTP text. The builder collects the
 * version, status, phrase, an optional file and the headers, starting with Connection. write then
 * reads the file, sends the status line and headers in the order they were added, adds a
 * Content-Length taken from the file when one is set, and ends with a blank line, the body and a
 * flush.
 */
package protocol;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpResponse {
	private final String version;
	private final int status;
	private final String phrase;
	private final Map<String, String> header;
	private final File file;

	/**
	 * The header map is the builder's own map, not a copy.
	 */
	private HttpResponse(HttpResponseBuilder builder) {
		version = builder.version;
		status = builder.status;
		phrase = builder.phrase;
		header = builder.header;
		file = builder.file;
	}

	/** Writes the status line, the headers and, for a response with a file, its length and bytes. */
	public void write(OutputStream out) throws IOException {
		// a file that is missing goes out as an empty body
		byte[] body = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		StringBuilder head = new StringBuilder(version + " " + status + " " + phrase + "\r\n");
		for (Map.Entry<String, String> h : header.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		// Set whenever a file is set, even one that does not exist, which gives Content-Length: 0.
		if (file != null) {
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		// The head goes out as UTF-8 before the raw body bytes, for example "HTTP/1.1 200
		// OK\r\nConnection: Close\r\nContent-Length: 5\r\n\r\n" then "hello".
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	public static class HttpResponseBuilder {
		/**
		 * Insertion order decides header order on the wire, so Connection always comes first.
		 */
		private final Map<String, String> header = new LinkedHashMap<>();
		private String version;
		private int status;
		private String phrase;
		private File file;

		public HttpResponseBuilder(String connection) {
			header.put("Connection", connection);
		}

		public HttpResponseBuilder status(int status) {
			this.status = status;
			return this;
		}

		public HttpResponseBuilder phrase(String phrase) {
			this.phrase = phrase;
			return this;
		}

		public HttpResponseBuilder version(String version) {
			this.version = version;
			return this;
		}

		public HttpResponseBuilder file(File file) {
			this.file = file;
			return this;
		}

		// length, name and type go out as headers, with no body
		public HttpResponseBuilder contentLength(String contentLength) {
			header.put("Content-Length", contentLength);
			return this;
		}

		public HttpResponseBuilder fileName(String fileName) {
			header.put("filename", fileName);
			return this;
		}

		public HttpResponseBuilder fileType(String fileType) {
			header.put("filetype", fileType);
			return this;
		}

		public HttpResponse build() {
			return new HttpResponse(this);
		}
	}
}
