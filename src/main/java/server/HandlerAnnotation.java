package server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a handler's handle method with the request type and the path it serves; kept at run time
 * so the server can read it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlerAnnotation {
	/**
	 * Compared exactly with the request method, for example "GET".
	 */
	String requestType();

	/**
	 * Given without the leading slash; the server adds one before matching.
	 */
	String path();
}
