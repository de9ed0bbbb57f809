/*
 * Handlers take the request, a default 404 reply and the server, and return the reply.
 */
package server;

import protocol.HttpRequest;
import protocol.HttpResponse;

public interface IRequestHandler {
	HttpResponse handle(HttpRequest request, HttpResponse response, Server server);
}
