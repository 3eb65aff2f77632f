// Stand-in for the ENOVIA/MatrixOne ADK, which no registry serves: the 3DSpace server is not rebuilt. Only the members that CommandSubmitJobsOnPremise calls.
// It checks no password; its url names the folder that holds the event monitors ("" : the working folder).
package matrix.db;

import java.nio.file.Path;
import java.nio.file.Paths;

import matrix.util.MatrixException;

public class Context implements AutoCloseable {

	final Path folder;
	private String user;

	public Context(String url) {
		this.folder = Paths.get(url);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
	}

	public void setRole(String role) {
	}

	public void connect() throws MatrixException {
		if (user == null || user.isEmpty()) {
			throw new MatrixException("No user name given, cannot connect");
		}
	}

	public void connect(String passwordFile) throws MatrixException {
		connect();
	}

	@Override
	public void close() {
	}
}
