// Stand-in for the ENOVIA/MatrixOne ADK, which no registry serves: the 3DSpace server is not rebuilt. Only the members that CommandSubmitJobsOnPremise calls.
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
