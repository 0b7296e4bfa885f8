package ralleren.ncs.taximeter.messages;

/**
 * MeterBusyNotBusy message
 * 
 */
public class MeterBusyNotBusy extends MeterMessage{
	/** state Char */
	private char state;
	
	private static final int STATE_SIZE = 1;
	
	/**
	 * Constructor for Non-data message
	 * @param byteArray byte array of message
	 * @throws InvalidMeterMessageException Invalid byte array
	 */
	public MeterBusyNotBusy(byte[] byteArray) throws InvalidMeterMessageException{
		super(byteArray);
	}
	
	/**
	 * Finds length of Message
	 * @return Length of Message in bytes: the header and the state byte
	 */
	@Override
	public int getLength() {
		return super.getLength() + STATE_SIZE;
	}
	
	/**
	 * Gets the state char
	 * @return State
	 */
	public char getState() {
		return state;
	}
	
	/**
	 * Initialize the state field
	 * @param byteArray SocketMessage
	 */
	@Override
	protected void parseMessage(byte byteArray[]) throws InvalidMeterMessageException{
		super.parseMessage(byteArray);
		this.state = (char) byteArray[this.getMessageBodyStart()];
	}
}
