/*
 * Writes a POST body to a file named by the request's filename header inside the directory the URI
 * points to. The file is appended to when it exists, and otherwise created along with any missing
 * parent directories. The target is checked with isWithinRoot first, a write failure is answered
 * 404, and success returns 200 with the file attached.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import protocol.HttpRequest;
import protocol.HttpResponse;

import server.HandlerAnnotation;
import server.IRequestHandler;
import server.Server;

public class DefaultPost implements IRequestHandler {
	@HandlerAnnotation(requestType = "POST", path = "default/")
	public HttpResponse handle(HttpRequest request, HttpResponse response, Server server) {
		String path = request.getUri();
		String rootDir = server.getRootDirectory();
		File requestedFile = new File(rootDir + path + "/" + request.getHeader().get("filename"));
		if (!isWithinRoot(rootDir, requestedFile)) {
			return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
					.build();
		}
		if (requestedFile.exists()) {
			// append the body to the existing file
			try (FileWriter fw = new FileWriter(requestedFile, true);
				    BufferedWriter bw = new BufferedWriter(fw);
				    PrintWriter out = new PrintWriter(bw))
				{
				    // println adds a line separator after each appended body, while a new file
				    // below is written with print and gets none.
				    out.println(request.getBody());
				} catch (IOException e) {
				    e.printStackTrace();
				    return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
						    .build();
				}
			
			
			response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
					.file(requestedFile).build();
		} else {

			// Creates the directories named by the URI so the writer below can open the new file.
			requestedFile.getParentFile().mkdirs();
			// A file that cannot be created is answered 404, as PUT does.
			try{
			    PrintWriter writer = new PrintWriter(requestedFile, "UTF-8");
			    writer.print(request.getBody());
			    writer.close();
			} catch (IOException e) {
			    return new HttpResponse.HttpResponseBuilder("Connection").status(404).phrase("Not Found").version("HTTP/1.1")
					    .build();
			}
			
			
			response = new HttpResponse.HttpResponseBuilder("Close").status(200).phrase("OK").version("HTTP/1.1")
					.file(requestedFile).build();
		}
		return response;
	}

	private static boolean isWithinRoot(String rootDir, File file) {
		try {
			Path base = Paths.get(rootDir).toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
