package ralleren.ncs.softmeter.obd.commands.protocol;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * AT D1 / AT D0: turns the display of the data length code on or off.
 */
public class DLCCommand extends ObdProtocolCommand {

	public DLCCommand(boolean enabled) {
		super(enabled ? "AT D1" : "AT D0");
	}

	@Override
	public String getFormattedResult() {
		return getResult();
	}

	@Override
	public String getName() {
		return "DLC";
	}
}
