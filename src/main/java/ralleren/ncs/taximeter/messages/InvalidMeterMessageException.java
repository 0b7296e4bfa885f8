package ralleren.ncs.taximeter.messages;

/**
 * Thrown when a meter message's bytes cannot be parsed, such as a message shorter than its length.
 */
public class InvalidMeterMessageException extends Exception {

	public InvalidMeterMessageException(String message) {
		super(message);
	}
}
