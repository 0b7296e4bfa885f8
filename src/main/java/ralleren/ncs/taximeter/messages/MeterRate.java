package ralleren.ncs.taximeter.messages;

/**
 * MeterRate message
 * 
 */
public class MeterRate extends MeterMessage{

	/** Rate_ON char */
	public static final char RATE_ON = '1';
	
	/** Rate state - on or off */
	private char onoff_state;
	
	/** RATE_SIZE in bytes */
	private static final int RATE_SIZE = 1;
	
	/** Rate char */
	private char rate;	
	
	/** ONOFF_STATE_SIZE in bytes */
	private static final int ONOFF_STATE_SIZE = 1;
	
	/** Rate Switch state Off */
	public static final byte RATE_OFF = 0x30;
	
	/**
	 * Constructor for Non-data message
	 * @param byteArray byte array of message
	 * @throws InvalidMeterMessageException Invalid byte array
	 */
	public MeterRate(byte[] byteArray) throws InvalidMeterMessageException{
		super(byteArray);
	}
	
	/**
	 * Finds length of Message
	 * @return Length of Message in bytes
	 */
	@Override
	public int getLength() {
		// The body holds two bytes after the header, the rate and then the switch state, so this
		// returns the base length plus 2.
		return super.getLength() + RATE_SIZE + ONOFF_STATE_SIZE;
	}
	
	/**
	 * Generates a meter rate and status string
	 * @return Rate and status string
	 */
	@Override
	public String toString() {
		return new StringBuffer().append("[" + this.getClass().getName() + "] (")
			.append("Rate: ")
			.append(this.rate)
			.append(" RateSwitch: ")
			.append(this.onoff_state).append(")").toString();
	}
	
	/**
	 * Gets the rate state on or off
	 * @return Rate state
	 */
	public char getRateSwitch_state() {
		return onoff_state;
	}
	
	/**
	 * Initialize the fields of the MeterRate message
	 * @param byteArray SocketMessage
	 */
	@Override
	protected void parseMessage(byte byteArray[]) throws InvalidMeterMessageException{
		super.parseMessage(byteArray);
		
		int currentPosition = this.getMessageBodyStart();
		
		// The rate must be read from the body start and the switch state from the next byte.
		this.rate = (char)byteArray[currentPosition];
		// Compare this with RATE_ON or RATE_OFF. RATE_OFF is the byte 0x30, which equals the char
		// '0'.
		this.onoff_state = (char)byteArray[currentPosition + 1];
	}

	/**
	 * Gets the rate char
	 * @return Rate
	 */
	public char getRate() {
		return rate;
	}
}
