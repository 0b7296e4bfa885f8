package ralleren.ncs.softmeter.obd.commands;

/**
 * OBD-II requests and reply prefixes that OBDII_Bluetooth sends and matches.
 */
public final class ObdCommand {

	/** Mode 01 PID 0D: vehicle speed request */
	public static final String getSpeed = "010D";
	/** Prefix of a speed reply */
	public static final String speed = "410D";
	/** Prefix of the supported-PIDs (01-20) reply */
	public static final String supportedPIDs = "4100";
}
