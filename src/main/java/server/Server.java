package server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import protocol.HttpRequest;
import protocol.HttpResponse;

/**
 * Listens on a port, reads one request per connection, hands it to the handler registered for its
 * request type and path, and sends back what the handler returns.
 */
public class Server {
	private final String rootDirectory;
	private final ServerSocket socket;
	/**
	 * Annotations are equal when their member values are, so a second handler with the same
	 * request type and path replaces the first.
	 */
	private final Map<HandlerAnnotation, IRequestHandler> handlers = new HashMap<>();

	public Server(String rootDirectory, int port) throws IOException {
		// the handlers append relative paths straight to the root, so it ends with a separator
		this.rootDirectory = rootDirectory.endsWith(File.separator) ? rootDirectory : rootDirectory + File.separator;
		this.socket = new ServerSocket(port);
		// the handlers are named in META-INF/services and keyed by their handle method's annotation
		for (IRequestHandler handler : ServiceLoader.load(IRequestHandler.class)) {
			// getMethods lists only public methods, inherited ones included.
			for (Method method : handler.getClass().getMethods()) {
				HandlerAnnotation annotation = method.getAnnotation(HandlerAnnotation.class);
				if (annotation != null) {
					handlers.put(annotation, handler);
				}
			}
		}
	}

	public String getRootDirectory() {
		return rootDirectory;
	}

	public void run() throws IOException {
		while (true) {
			// The socket closes after one response, matching the "Close" connection header.
			try (Socket client = socket.accept()) {
				// Buffered because HttpRequest reads one byte at a time.
				HttpRequest request = new HttpRequest(new BufferedInputStream(client.getInputStream()));
				handle(request).write(client.getOutputStream());
			} catch (IOException | RuntimeException e) {
				// a broken connection or request ends that connection only
				e.printStackTrace();
			}
		}
	}

	private HttpResponse handle(HttpRequest request) {
		// sent when no handler takes the request
		HttpResponse response = new HttpResponse.HttpResponseBuilder("Close").status(404).phrase("Not Found")
				.version("HTTP/1.1").build();
		// HashMap order is unspecified, so when two paths both prefix a URI, which handler wins is
		// not fixed.
		for (Map.Entry<HandlerAnnotation, IRequestHandler> handler : handlers.entrySet()) {
			HandlerAnnotation annotation = handler.getKey();
			// A plain prefix test: "/default/hello.txt?x=1" matches path "default", query
			// included.
			if (annotation.requestType().equals(request.getMethod()) && request.getUri().startsWith("/" + annotation.path())) {
				return handler.getValue().handle(request, response, this);
			}
		}
		return response;
	}

	/** Starts the server: java server.Server PORT ROOT_DIRECTORY */
	public static void main(String[] args) throws IOException {
		// The port comes first, then the root directory.
		new Server(args[1], Integer.parseInt(args[0])).run();
	}
}
