package ralleren.ncs.taximeter.messages;

/**
 * Base of the taximeter messages. A message is a header of HEADER_SIZE bytes, the message type
 * byte, followed by the body that each subclass reads from getMessageBodyStart(). The type byte
 * only tells the messages apart before one is built, so it is not kept here.
 */
public abstract class MeterMessage {

	/** Header size in bytes: the message type */
	protected static final int HEADER_SIZE = 1;

	/**
	 * Parses the message through parseMessage, which subclasses override to read their body.
	 * @param byteArray byte array of message
	 * @throws InvalidMeterMessageException null or shorter than getLength()
	 */
	public MeterMessage(byte[] byteArray) throws InvalidMeterMessageException {
		parseMessage(byteArray);
	}

	/**
	 * Checks the length of the message. This runs from the constructor, before the subclass
	 * fields are set, so getLength() must not depend on them.
	 * @param byteArray byte array of message
	 * @throws InvalidMeterMessageException null or shorter than getLength()
	 */
	protected void parseMessage(byte[] byteArray) throws InvalidMeterMessageException {
		if (byteArray == null)
			throw new InvalidMeterMessageException("Message is null");
		if (byteArray.length < getLength())
			throw new InvalidMeterMessageException("Message too short: " + byteArray.length + " bytes, expected " + getLength());
	}

	/**
	 * Finds length of Message
	 * @return Shortest length in bytes, the header alone here
	 */
	public int getLength() {
		return HEADER_SIZE;
	}

	/**
	 * @return Index of the first body byte
	 */
	protected int getMessageBodyStart() {
		return HEADER_SIZE;
	}
}
