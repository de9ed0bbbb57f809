/*
 * Serves a regular file under the server root for a GET request, returning 200 with the file
 * attached, or 404 when the path is a directory, is missing, or falls outside the root according
 * to isWithinRoot.
 */
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import protocol.HttpRequest;
import protocol.HttpResponse;

import server.HandlerAnnotation;
import server.IRequestHandler;
import server.Server;

public class DefaultGet implements IRequestHandler {

	@HandlerAnnotation(requestType = "GET", path = "default/")
	public HttpResponse handle(HttpRequest request, HttpResponse response, Server server) {
		// Drops the first nine characters and then any query, so a URI such as /default/a.txt?v=2
		// becomes a.txt before it is joined to the root.
		String path = request.getUri().substring(9);
		// strip the query part from the URI
		if (path.contains("?")) {
			path = path.substring(0, path.indexOf('?'));
		}
		String rootDir = server.getRootDirectory();
		File requestedFile = new File(rootDir + path);
		// check existance of path
		if (isWithinRoot(rootDir, requestedFile) && requestedFile.exists()) {
			// check if its a directory
			if (requestedFile.isDirectory()) {
				// send back 404
				response = new HttpResponse.HttpResponseBuilder("Close").status(404).phrase("Not Found").version("HTTP/1.1")
						.build();

			} else {
				// send back the content
				response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
						.file(requestedFile).build();

			}
		} else {
			// send back 404
			response = new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found")
					.version("HTTP/1.1").build();
		}
		return response;
	}

	private static boolean isWithinRoot(String rootDir, File file) {
		try {
			Path base = Paths.get(rootDir).toAbsolutePath().normalize();
			// Normalizing first makes a .. step that climbs above the root fail the prefix test.
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
