/*
 * Connects to a Bluetooth OBD-II adapter, configures it with a fixed series of AT commands, then
 * polls vehicle speed and turns each speed reply into distance travelled. run() connects on this
 * thread, then posts a speed-request runnable and a watchdog runnable to a main-looper Handler and
 * blocks in a line-reading loop. Most reply lines reschedule the next speed request, so requests
 * and replies alternate, paced by commandDelay. Interval distance is scaled by a calibration
 * factor stored in SharedPreferences and reported through OBDEventsCallback together with
 * connection changes. Calibration state, the factor, the distance unit and the connection flags
 * are static and shared by every instance, and cancel() clears the flags, removes pending
 * runnables and closes the socket, which ends the read loop.
 */
package ralleren.ncs.softmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import com.github.pires.obd.commands.protocol.AdaptiveTimingCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.DLCCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LoadDefaultsCommand;
import com.github.pires.obd.commands.protocol.ObdProtocolCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class OBDII_Bluetooth extends Thread {

    //region |**************************** Variables Initialization *************************************|
    private String lastCommand = "0131";
    /**
     * Keeps start_receiver looping; cancel() and connection failures set it to false.
     */
    private boolean isReceive = true;
    /**
     * Stays null when connect() only starts bonding or fails, and run() checks this before it
     * starts polling.
     */
    private BluetoothSocket mmSocket;
    private OutputStream mmOutStream;
    private InputStream mmInStream;
	private BluetoothDevice mmDevice = null;
    private String address;
    private OBDEventsCallback bt_callback;
	/**
	 * Speed from the latest reply, used to compare against the next reply when deciding whether to
	 * average the two.
	 */
	private double metricSpeed = 0.0;
    /**
     * Start of the current distance interval; it is reset after every speed reply, so each reply
     * covers only the time since the previous one.
     */
    private long startTime = 0;
    /**
     * Updated for every non-empty line read; the watchdog measures silence from this value.
     */
    private long lastOBDResponseTime = 0;
	/**
	 * Running total of distance since this object was created; it is never reset in this class.
	 */
	private double metricDistance = 0.0;
    /**
     * Static so the static setters and the running connection share one value; it is applied as an
     * extra fraction of each interval's distance.
     */
    private static float calFactor;
	private static String distanceUnit = "Miles";
    /**
     * Public and shared; stopCalibration empties it.
     */
    public static ArrayList<Double> calFactors = new ArrayList<Double>();
	/**
	 * Static, so all instances see the same flags. isConnectionAlive tracks the socket, and
	 * isConnectedToELM tracks whether the adapter is returning hex data.
	 */
	private static boolean isCalibrationMode, isConnectedToELM, isConnectionAlive;
	private static Handler messageHandler;
	private Runnable speedCommandRunnable, watchdogRunnable;
    private static final String PREFS_OBD = "OBDPrefs";
    protected static SharedPreferences prefs;
    /**
     * Milliseconds between a reply and the next speed request, and also the watchdog's check
     * period; each STOPPED reply adds 500.
     */
    private int commandDelay = 1000;
    BufferedReader bufferedReader;
    //endregion

    public OBDII_Bluetooth(Context ctxt, BluetoothDevice mmDevice, String _distanceUnit) {
        setName("OBD_Bluetooth");
		this.mmDevice = mmDevice;
		distanceUnit = _distanceUnit;
        // prefs is static, so this replaces the instance any earlier object set.
        prefs = ctxt.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
        // The current static value is the default, so a factor set before any value was saved is
        // kept.
        calFactor = prefs.getFloat("CalFactor", calFactor);
	}
    public void setBluetoothConnectionCallback(OBDEventsCallback bt_callback) {
		this.bt_callback = bt_callback;
	}
	/**
	 * Leaving calibration also discards the collected calFactors entries.
	 */
	protected static void stopCalibration() {
		isCalibrationMode = false;
		calFactors.clear();
	}
	protected static void enterCalibrationMode() {
		isCalibrationMode = true;
	}

	public static String getDistanceUnit() {
		return distanceUnit;
	}
	/**
	 * The new factor takes effect at once for distance calculations, but it is saved only outside
	 * calibration mode. During calibration it is kept only in memory, so it is lost on restart
	 * unless it is set again afterwards.
	 */
	public static void setCalFactor(Context ctxt, float cal_Factor) {
        calFactor = cal_Factor;
        if(!isCalibrationMode) {
            // Creates prefs on demand so the factor can be saved even before any OBDII_Bluetooth
            // has been constructed.
            if(prefs == null) prefs = ctxt.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
            // commit() writes synchronously, so the value is on disk when this returns.
            prefs.edit().putFloat("CalFactor", calFactor).commit();
        }
	}
	public static boolean isCalibrationModeActive() {
		return isCalibrationMode;
	}
    public boolean isConnectionAlive() {
		return isConnectionAlive;
	}
    public static boolean isConnectedToELM() {
		return isConnectedToELM;
	}

	public static float getCalFactor() {
		return calFactor;
	}

    /**
     * Runs on the worker thread from run(). It leaves either an open socket with streams and an
     * initialized adapter, or the flags false and the callback told of the disconnect. An unbonded
     * device only starts bonding and returns with no socket, so run() does nothing further and a
     * new attempt is needed once bonding is done.
     */
    public void connect() {
        try {
            // Discovery is cancelled before connecting; a failure here is only reported to the
            // listeners and the connection attempt continues.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        } catch (Exception e) {
            for(IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
                msg_listener.exception(new StringBuilder().append("[exception in OBD_bluetooth][connect][").append(e.getMessage()).append("]").toString());
            }
        }
        try {
            synchronized (Thread.currentThread()) {
                try {
                    if (mmDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        mmDevice.createBond();
                        return;
                    }
                    
                    // Closes any socket left from an earlier attempt so only one RFCOMM connection
                    // is open.
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }
                    
                    try {
                        mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        mmSocket.connect();
                    } catch (Exception e) {
                        // Fallback when the service-record socket fails: a reflective call to
                        // createRfcommSocket on RFCOMM channel 1. The failed socket is closed first.
                        if (mmSocket != null) mmSocket.close();
                        Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE});
                        mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                        mmSocket.connect();
                    }
                    
                    if (mmSocket == null) {
                        isConnectionAlive = false;
                        bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
                        return;
                    }
                    
                    // The streams are taken only after connect() succeeded, and the BufferedReader
                    // wraps the same input stream the init commands read from.
                    mmInStream = mmSocket.getInputStream();
                    mmOutStream = mmSocket.getOutputStream();
                    address = mmDevice.getAddress();
                    isConnectionAlive = true;
                    isReceive = true;
                    bufferedReader = new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
                    initializeOBD();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    isConnectionAlive = false;
                    isReceive = false;
                    bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
                }
                Thread.sleep(100L);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            isConnectionAlive = false;
            isReceive = false;
            bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
        }
    }

    /**
     * The commands go out in a fixed order, each waiting for its reply before the next is sent,
     * with 100 ms between them. The reset is first because a later reset would discard the
     * settings sent before it. Each reply is logged with the current speed and distance.
     */
    private void initializeOBD() {
        try {
            int delay = 100;
            
            // ObdReset
            ObdProtocolCommand reset = new ObdResetCommand();
            reset.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATZ -- ")
                                                           .append(reset.getFormattedResult()).toString());
            Thread.sleep(delay);
            
            // LoadDefaults
            ObdProtocolCommand defaults = new LoadDefaultsCommand();
            defaults.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATD -- ")
                                                           .append(defaults.getFormattedResult()).toString());
            Thread.sleep(delay);
            
            // EchoOff
            ObdProtocolCommand echo = new EchoOffCommand();
            echo.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATE0 -- ")
                                                           .append(echo.getFormattedResult()).toString());
            Thread.sleep(delay);
            
            // DLC display off
            ObdProtocolCommand dlcOff = new DLCCommand(false);
            dlcOff.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATD0 -- ")
                                                           .append(dlcOff.getFormattedResult()).toString());
            Thread.sleep(delay);
            
            // LineFeedOff
            ObdProtocolCommand linefeed = new LineFeedOffCommand();
            linefeed.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATL0 -- ")
                                                           .append(linefeed.getFormattedResult()).toString());
            Thread.sleep(delay);
            
            // AdaptiveTiming1
            ObdProtocolCommand adaptive = new AdaptiveTimingCommand(1);
            adaptive.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATAT1 -- ")
                                                           .append(adaptive.getFormattedResult()).toString());
            Thread.sleep(delay);	
            
            // Timeout99
            ObdProtocolCommand timeout = new TimeoutCommand(99);
            timeout.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATST99 -- ")
                                                           .append(timeout.getFormattedResult()).toString());
            Thread.sleep(delay);
            
            // SelectProtocol (AUTO)
            ObdProtocolCommand protocols = new SelectProtocolCommand(ObdProtocols.AUTO);
            protocols.run(mmInStream, mmOutStream);
            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                                           .append("\t").append(metricSpeed)
                                                           .append("\t").append(metricDistance)
                                                           .append("\tATSP0 -- ")
                                                           .append(protocols.getFormattedResult()).toString());
        } catch (IOException rex) {
            rex.printStackTrace();
            isConnectionAlive = false;
            isReceive = false;
            bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
        } catch (Exception e2) {
            LogExceptionMSG(new StringBuilder().append("[exception in OBD_Bluetooth][Connect][").append(e2.getMessage()).append("]").toString());
        }
    }

	/**
	 * Thread entry point; this blocks in start_receiver until the connection ends or cancel() is
	 * called.
	 */
	public void run() {
        Thread.currentThread().setName("OBD_Receiver");
        // Both runnables run on the main thread, so speed requests are written from there while
        // replies are read on this thread.
        messageHandler = new Handler(Looper.getMainLooper());
        speedCommandRunnable = () -> sendMessage(ObdCommand.getSpeed);
        
        // Each check runs every commandDelay ms and cancels once 7000 ms pass with no line
        // received. Example: with commandDelay 1000 and the last line at t=0, the checks at 1000
        // to 6000 repost, and the check at 7000 cancels because the test is >=.
        watchdogRunnable = () -> {
            if(System.currentTimeMillis() - lastOBDResponseTime >= 7000) {
                TaxiPlexer.WriteinLogFile("OBD",new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                        .append("\t").append("-").append("\t")
                        .append("-").append("\t")
                        .append("-").append("\t").append(" Watchdog Timer Reached").toString());
                cancel();
            } else {
                // Removing the callback before posting keeps a single pending watchdog check.
                messageHandler.removeCallbacks(watchdogRunnable);
                messageHandler.postDelayed(watchdogRunnable, commandDelay);
            }
        };
		connect();
		try {
			// Polling starts only when connect() left a socket and no failure cleared isReceive.
			if (mmSocket != null && isReceive) {
				// The first distance interval and the watchdog both measure from this moment.
				startTime = System.currentTimeMillis();
                lastOBDResponseTime = startTime;
				messageHandler.postDelayed(watchdogRunnable, commandDelay);
				messageHandler.postDelayed(speedCommandRunnable, commandDelay);
				// Reports the socket as connected; the second flag stays false until the first hex
				// reply arrives.
				bt_callback.onConnectionStatusChange(true, false, mmDevice);
                TaxiPlexer.WriteinLogFile("OBD",new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                        .append("\t").append(metricSpeed).append("\t")
                        .append(metricDistance).append("\t").append("Check Engine State").toString());
                start_receiver();
            }
		} catch (Exception e) {
			e.printStackTrace();
			LogExceptionMSG(new StringBuilder().append("[exception in OBD_Bluetooth][run][").append(e.getMessage()).append("]").toString());
		}
	}

	private void start_receiver() {
        // readLine blocks, so the loop ends when isReceive is false at the next check or when
        // closing the socket makes the read throw.
        while(isReceive) {
            try {
                // Read line from OBD
                String inputLine = bufferedReader.readLine();
                
                // Null or empty lines neither refresh the watchdog nor reschedule a request.
                if(inputLine != null && !inputLine.isEmpty()) {
                    lastOBDResponseTime = System.currentTimeMillis();
                    // Normalizes the adapter's text: the first "1:" becomes "41", all whitespace
                    // is removed, and prompts, dots and "0:" are stripped. Example: "SEARCHING..."
                    // becomes "SEARCHING", and "NO DATA" becomes "NODATA", which is why the status
                    // checks below compare against forms with no spaces.
                    inputLine = inputLine.replaceFirst("1:", "41").replaceAll("\\s","")
                            .replaceAll("(>)|(BUS INIT)|(BUSINIT)|(\\.)|(0:)", "");
                    isConnectionAlive = true;
                    Log.d("Bytes from OBD", inputLine);
                    
                        // Only uppercase hex counts as data; anything else is treated as a status
                        // message.
                        if(!inputLine.matches("([0-9A-F])+")){
                            // SEARCHING continues without rescheduling, so the speed request
                            // already in progress keeps waiting for its real answer.
                            if (inputLine.equalsIgnoreCase("SEARCHING")) {
                                // Ignore searching response
                                continue;
                            } else if (inputLine.equalsIgnoreCase("UNABLETOCONNECT") || inputLine.equalsIgnoreCase("CANERROR")) {
                                // UNABLETOCONNECT and CANERROR notify the callback only on a
                                // change from connected, so repeated errors do not repeat the
                                // callback.
                                if(isConnectedToELM)
                                    bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
                                isConnectedToELM = false;
                            } else if (inputLine.equalsIgnoreCase("NODATA")) {
                                // NODATA counts as losing the vehicle only when it answers the
                                // speed request, not when it answers other commands.
                                if(isConnectedToELM && lastCommand.equals(ObdCommand.getSpeed)) {
                                    bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
                                    isConnectedToELM = false;
                                }
                            } else if (inputLine.equalsIgnoreCase("STOPPED")) {
                                // Slows polling by 500 ms each time; example: 1000 becomes 1500
                                // after one STOPPED. The watchdog limit stays 7000 ms.
                                commandDelay += 500;
                            }
                            if (!inputLine.equalsIgnoreCase("NODATA"))
                                TaxiPlexer.WriteinLogFile("OBD",new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                        .append("\t").append("-").append("\t")
                                        .append("-").append("\t")
                                        .append("-").append("\t").append(inputLine).toString());
                            // Every other non-hex status line still schedules the next speed
                            // request in place of a pending one, so polling keeps going after
                            // errors.
                            messageHandler.removeCallbacks(speedCommandRunnable);
                            messageHandler.postDelayed(speedCommandRunnable, commandDelay);
                            continue;
                        }else if(!isConnectedToELM)
                            bt_callback.onConnectionStatusChange(isConnectionAlive, true, mmDevice);
                        
                        // The callback reports the adapter as connected only on the change to
                        // connected, before this flag is set.
                        isConnectedToELM = true;
                        ArrayList<Integer> obdBytes = new ArrayList<>();
                        int byteValue, i = 0;
                        // Splits the hex string into byte values two characters at a time; a
                        // trailing odd character is dropped. Example: "410D32" gives [0x41, 0x0D,
                        // 0x32].
                        for (int j = 2; j <= inputLine.length(); j += 2) {
                            byteValue = Integer.decode("0x" + inputLine.substring(i, j));
                            obdBytes.add(byteValue);
                            i = j;
                        }
                        if (inputLine.startsWith(ObdCommand.speed)) {
                            double currentSpeed = 0;
                            // The speed is the third byte; a reply too short for it throws and is
                            // caught by the generic handler, which logs it, and the loop goes on.
                            currentSpeed = obdBytes.get(2);
                            if(currentSpeed < metricSpeed) {
                                // on a drop in speed, the distance is estimated from the average of the previous and current speed
                                metricSpeed = (currentSpeed + metricSpeed) / 2;
                            } else {
                                metricSpeed = currentSpeed;
                            }
                            double estimatedSpeed = 0.0;
                            double estimatedDistance = 0.0;
                            long currentTime = System.currentTimeMillis();
                            // Distance is speed times 0.28 times elapsed seconds. Example:
                            // previous speed 60 and current speed 40 average to 50, 50 × 0.28 =
                            // 14, and over 2 s that gives 28.
                            if (metricSpeed > 0) {
                                estimatedSpeed = (metricSpeed * 0.28);
                                double durationInSeconds = (currentTime - startTime) / 1000.0;
                                estimatedDistance = (estimatedSpeed * durationInSeconds);
                            }

                            // apply the calibration factor
                        	estimatedDistance += estimatedDistance * calFactor;

                            // Starts the next interval now and restores the raw speed, so the
                            // averaged value affects only this interval.
                            startTime = System.currentTimeMillis();
                            metricDistance += estimatedDistance;
                            metricSpeed = currentSpeed;
                            // Called for every speed reply, including zero distance; only positive
                            // distances are written to the log file.
                            bt_callback.onDistanceTravelled(estimatedDistance, currentSpeed, metricDistance);
                            if ((estimatedDistance) > 0) {
                                TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                        .append("\t").append(currentSpeed)
                                        .append("\t").append(String.format(Locale.US, "%.2f", metricDistance)).toString());
                            }
                        } else if (inputLine.startsWith(ObdCommand.supportedPIDs)) {
                            try {
                                // Reads the four bytes after the four-character header and logs
                                // them as bit strings for diagnostics only; parse errors here are
                                // printed and ignored.
                                int hex_1 = Integer.parseInt(inputLine.substring(4, 6), 16);
                                int hex_2 = Integer.parseInt(inputLine.substring(6, 8), 16);
                                int hex_3 = Integer.parseInt(inputLine.substring(8, 10), 16);
                                int hex_4 = Integer.parseInt(inputLine.substring(10, 12), 16);
                                Log.d("Bytes from OBD", new StringBuilder().append(Integer.toBinaryString(hex_1))
                                        .append(Integer.toBinaryString(hex_2))
                                        .append(Integer.toBinaryString(hex_3))
                                        .append(Integer.toBinaryString(hex_4)).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other hex replies are only logged, marked with "~".
                            TaxiPlexer.WriteinLogFile("OBD", new StringBuilder().append(AVL_Service.get_HHMMSSsss())
                                    .append("\t").append("~").append("\t")
                                    .append("~").append("\t")
                                    .append("~").append("\t").append(inputLine).toString());
                        }
                    
                    // Every handled hex line replaces any pending request with one due in
                    // commandDelay ms, keeping one request outstanding at a time.
                    if(speedCommandRunnable != null) messageHandler.removeCallbacks(speedCommandRunnable);
                    messageHandler.postDelayed(speedCommandRunnable, commandDelay);
                }
            } catch (IOException ie) {
                cancel();
                bt_callback.onConnectionStatusChange(isConnectionAlive = false, false, mmDevice);
                LogExceptionMSG(new StringBuilder().append("OBD ").append((ie.getMessage() != null && ie.getMessage().length() > 0) ? ie.getMessage().split(",")[0] : "disconnected").toString());
                break;
            } catch (Exception e) {
                LogExceptionMSG(new StringBuilder().append("[exception in OBD_Bluetooth]\n[").append(e.getMessage()).append("]").toString());
            }
        }
        cancel();
	}

    /**
     * Converts hex to binary without leading zeros; example: "0A" gives "1010".
     */
    String hexToBinary(String hex) {
        return Integer.toBinaryString(Integer.parseInt(hex, 16));
    }
    
	/**
	 * Appends a carriage return as the command terminator. lastCommand changes only after a
	 * successful write. Any failure, including a stream that is not open yet, cancels the
	 * connection and reports it as lost.
	 */
	public void sendMessage(String msg) {
		try {
			// Writes are synchronized on the stream so that commands from different threads do not
			// interleave.
			synchronized (mmOutStream) {
                mmOutStream.write(new StringBuilder().append(msg).append("\r").toString().getBytes());
			}
			lastCommand = msg;
			Log.d("Bytes to OBD", msg);
        } catch (Exception exception) {
			cancel();
            bt_callback.onConnectionStatusChange(isConnectionAlive = false, false, mmDevice);
		}
    }

	/**
	 * Sends the message to every listener registered in AVL_Service.msg_listeners.
	 */
	private void LogExceptionMSG(String MSG) {
		for (IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
			msg_listener.exception(MSG);
		}
	}

	/**
	 * Can be called more than once, since the runnable and socket steps check for null. Clearing
	 * isReceive stops the read loop, and closing the socket makes a blocked readLine throw.
	 */
	public void cancel() {
		try {
            // Clears all three flags in one statement, right to left.
            isConnectedToELM = (isConnectionAlive = isReceive = false);
            try {
    			if(speedCommandRunnable != null) messageHandler.removeCallbacks(speedCommandRunnable);
    			if(watchdogRunnable != null) messageHandler.removeCallbacks(watchdogRunnable);
                if(mmSocket != null) {
                    mmSocket.close();   
                    mmSocket = null;
                }
            } catch (Exception e2) {
                // If closing fails the socket reference is still dropped, so a later connect()
                // does not try to close it again.
                mmSocket = null;	
            }
            interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Null until connect() has opened the streams.
	 */
	public String getAddress() {
		return address;
	}

    /**
     * Supplies the PIN as UTF-8 bytes and confirms pairing; failures are only printed.
     */
    public void setpin(String pass){
		try{
			mmDevice.setPin(pass.getBytes(StandardCharsets.UTF_8));
			mmDevice.setPairingConfirmation(true);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void confirmPairing(){
		try{
			mmDevice.setPairingConfirmation(true);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the bond through a reflective removeBond call; failures are sent to the message
	 * listeners.
	 */
	protected void unpairDevice(BluetoothDevice device) {
	    try {
	        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
	        m.invoke(device, (Object[]) null);
	    } catch (Exception e) {
			for(IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
				msg_listener.exception(new StringBuilder().append("[exception in OBD_bluetooth][unpairDevice][").append(e.getMessage()).append("]").toString());
			}
	    }
	}

    /**
     * onDistanceTravelled receives the interval distance, the raw current speed and the running
     * total. In onConnectionStatusChange, the first flag is whether the socket is alive and the
     * second is whether the adapter is returning hex data.
     */
    public interface OBDEventsCallback{
		void onDistanceTravelled(double distance, double speed, double totalDistance);
		void onConnectionStatusChange(boolean isConnected, boolean isOBDConnected, BluetoothDevice mmdevice);
	}
}
