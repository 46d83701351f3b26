package hexUtils;

/**
 * Thrown when a file is not of the format that is being read.
 */
public class InvalidFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidFileException(String message) {
		super(message);
	}
}
