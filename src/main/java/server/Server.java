package server;

import java.io.File;

public class Server {
	private final String rootDirectory;

	public Server(String rootDirectory) {
		// the handlers append relative paths straight to the root, so it ends with a separator
		this.rootDirectory = rootDirectory.endsWith(File.separator) ? rootDirectory : rootDirectory + File.separator;
	}

	public String getRootDirectory() {
		return rootDirectory;
	}
}
