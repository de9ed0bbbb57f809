/*
 * Answers a HEAD request with the size, name and extension of a file under the server root,
 * without a body. A directory is answered through its index.html, and a target that is missing or
 * lies outside the root, as checked by isWithinRoot, gets 404.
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

public class DefaultHead implements IRequestHandler {
	@HandlerAnnotation(requestType = "HEAD", path = "default/")
	public HttpResponse handle(HttpRequest request, HttpResponse response, Server server) {
		// get path string of requested resource
		String path = request.getUri();
		String rootDir = server.getRootDirectory();
		File requestedFile = new File(rootDir + path);
		// check if the file exists in the directory
		if (isWithinRoot(rootDir, requestedFile) && requestedFile.exists()) {
			// check whether the path is a directory
			if (requestedFile.isDirectory()) {
				// Uses the platform separator, so on Unix a directory URI /docs maps to
				// root/docs/index.html.
				path = rootDir + path + System.getProperty("file.separator") + "index.html";
				requestedFile = new File(path);
				if (requestedFile.exists()) {
					String contentLength = Long.toString(requestedFile.length());
					// The extension starts at the first dot, so a.tar.gz gives .tar.gz, and a name
					// with no dot gives an empty type.
					int i = requestedFile.getName().indexOf('.');
					String fileType = i >= 0 ? requestedFile.getName().substring(i) : "";
					response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
							.contentLength(contentLength).fileName(requestedFile.getName()).fileType(fileType).build();
					// send 200 back
				} else {
					response = new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found")
							.version("HTTP/1.1").build();
				}
			} else {
				// The length is read from the file system at request time, in bytes, as a decimal
				// string.
				String contentLength = Long.toString(requestedFile.length());
				int i = requestedFile.getName().indexOf('.');
				String fileType = i >= 0 ? requestedFile.getName().substring(i) : "";
				response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
						.contentLength(contentLength).fileName(requestedFile.getName()).fileType(fileType).build();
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
			// A path string the platform cannot parse counts as outside the root.
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

}
