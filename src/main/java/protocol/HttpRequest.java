package protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * One request read from a connection: the request line, the headers (names case-insensitive) and
 * a body of Content-Length bytes.
 */
public class HttpRequest {
	private final String method;
	private final String uri;
	/**
	 * Case-insensitive keys let "FileName" and "filename" reach the same entry; a repeated header
	 * keeps only its last value.
	 */
	private final Map<String, String> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final String body;

	public HttpRequest(InputStream in) throws IOException {
		// request line: method, URI and version
		String[] line = readLine(in).split(" ");
		// A request line without a space throws ArrayIndexOutOfBoundsException here, before any
		// header is read.
		method = line[0];
		uri = line[1];
		// headers up to the blank line
		for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
			int colon = h.indexOf(':');
			// Only the first colon splits the line, so a value may itself contain colons.
			header.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
		}
		String length = header.get("Content-Length");
		// Content-Length counts bytes, so the body is read as bytes first and decoded after; "twö"
		// is 4 bytes. A non-numeric length throws NumberFormatException.
		body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), StandardCharsets.UTF_8);
	}

	/** Reads up to the next line feed, without the line end; "" at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// A carriage return is dropped, so CRLF and bare LF both end a line; end of stream yields
		// "", which also ends the header loop.
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public String getBody() {
		return body;
	}
}
