/*
 * Stores a PUT body in a file under the server root and returns 200 with that file attached, or
 * 404 when the target is outside the root or cannot be opened. An existing file named by the URI
 * is overwritten. When the URI names a directory or nothing yet, the filename header alone, joined
 * straight to the root, names the file. Each path built is checked with isWithinRoot before it is
 * written.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import protocol.HttpRequest;
import protocol.HttpResponse;

import server.HandlerAnnotation;
import server.IRequestHandler;
import server.Server;

public class DefaultPut implements IRequestHandler {
	@HandlerAnnotation(requestType = "PUT", path = "default/")
	public HttpResponse handle(HttpRequest request, HttpResponse response, Server server) {
		// get path string of requested resource
		String path = request.getUri();
		String rootDir = server.getRootDirectory();
		File requestedFile = new File(rootDir + path);
		if (!isWithinRoot(rootDir, requestedFile)) {
			return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
					.build();
		}
		// check if the file exists in the directory
		if (requestedFile.exists()) {
			// check whether the path is a directory
			if (requestedFile.isDirectory()) {
				// The URI is dropped here, so the file lands directly under the root rather than
				// inside the directory the URI named.
				path = rootDir + request.getHeader().get("filename");
				System.out.println(request.getHeader().toString());
				requestedFile = new File(path);
				// The header value may hold .. steps, so the rebuilt path is checked again.
				if (!isWithinRoot(rootDir, requestedFile)) {
					return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
							.build();
				}
				
				try{
				    // PrintWriter truncates an existing file, so the old contents are replaced,
				    // and println adds a trailing line separator.
				    PrintWriter writer = new PrintWriter(requestedFile, "UTF-8");
				    writer.println(request.getBody());
				    writer.close();
				    response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
						    .file(requestedFile).build();
				} catch (FileNotFoundException e) {
					response = new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
							.build();
				} catch (UnsupportedEncodingException e) {
				    
				    e.printStackTrace();
				}

			} else {
				
				try{
				    // Overwrites the file named by the URI in place.
				    PrintWriter writer = new PrintWriter(requestedFile, "UTF-8");
				    writer.println(request.getBody());
				    writer.close();
				    // send back 200
				    response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
						    .file(requestedFile).build();
				} catch (FileNotFoundException e) {
					response = new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
							.build();
				} catch (UnsupportedEncodingException e) {
				    
				    e.printStackTrace();
				}
			}
		} else {
			// create the file
			path = rootDir + request.getHeader().get("filename");
			if (!isWithinRoot(rootDir, new File(path))) {
				return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
						.build();
			}
			try{
			    // Unlike POST, no parent directories are created; if opening fails 404 is sent.
			    PrintWriter writer = new PrintWriter(path, "UTF-8");
			    // print writes the body without a trailing separator, unlike the overwrite
			    // branches.
			    writer.print(request.getBody());
			    writer.close();
			} catch (IOException e) {
			    return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
					    .build();
			}
			requestedFile = new File(path);
			
			response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
					.file(requestedFile).build();
		}
		return response;
	}

	private static boolean isWithinRoot(String rootDir, File file) {
		try {
			Path base = Paths.get(rootDir).toAbsolutePath().normalize();
			// Normalization resolves .. before the prefix test, so root /srv/www with filename
			// ../x yields /srv/x and is refused.
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
