/*
 * Deletes a file under the server's root directory for a DELETE request and answers 200 on success
 * or 404 otherwise. The URI is appended to the root, and if it names a directory, the request's
 * filename header picks a file inside it. Each candidate path passes isWithinRoot before it is
 * touched, and a delete that throws is logged and answered 404.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import protocol.HttpRequest;
import protocol.HttpResponse;

import server.HandlerAnnotation;
import server.IRequestHandler;
import server.Server;

public class DefaultDelete implements IRequestHandler {
	@HandlerAnnotation(requestType = "DELETE", path = "default/")
	public HttpResponse handle(HttpRequest request, HttpResponse response, Server server) {
		String path = request.getUri();
		String rootDir = server.getRootDirectory();
		File requestedFile = new File(rootDir + path);
		// check existance of path
		if (isWithinRoot(rootDir, requestedFile) && requestedFile.exists()) {
			if (requestedFile.isDirectory()) {
				// A directory target is not deleted itself; the filename header names the file
				// inside it, so a URI of /docs with filename a.txt resolves to root/docs/a.txt.
				path = rootDir + path + "/" + request.getHeader().get("filename");
				requestedFile = new File(path);
				if(isWithinRoot(rootDir, requestedFile) && requestedFile.exists()){
					
					try {
						// A failed delete is logged and answered 404.
						Files.delete(requestedFile.toPath());
					} catch (IOException e) {
						e.printStackTrace();
						return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
								.build();
					}
					
					response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
							.build();
					
				}else{
					response = new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
							.build();
					
				}
				
				
			} else {
				
				try {
					// Throws if the file vanished after the exists check or cannot be removed,
					// which lands in the 404 below.
					Files.delete(requestedFile.toPath());
				} catch (IOException e) {
					e.printStackTrace();
					return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
							.build();
				}
				response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
						.build();
				
			}
			
		} else {
			response = new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
					.build();

		}
		return response;
	}

	private static boolean isWithinRoot(String rootDir, File file) {
		try {
			// Both paths are made absolute and normalized before the prefix test, so root /srv/www
			// with URI /../etc/x becomes /srv/etc/x and fails; Path.startsWith compares whole name
			// elements.
			Path base = Paths.get(rootDir).toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
