/*
 * Registers the device as a SIP extension and places, answers and controls voice calls over two
 * stacks. The first is the PortSIP SDK held in cabDispatch.portSipSdk, used by setupSipExtension,
 * setUserInfo, driverToCustomerCall and pttCall. The second is Android's SipManager, used by
 * RegisterSIP, makeCallToCustomer, makeCallToDispatcher, answerCall and the mute, speaker and stop
 * methods, all sharing current_call. Construction runs registerAbToSipExtension, which builds the
 * extension and password from patterns in AVL_Service and, when USE_SIP is granted, registers on
 * both stacks. Each call path opens the call screen through startAV, and the SipManager methods
 * need RegisterSIP to have run first, while closeLocalProfile tears that state down.
 */
package ralleren.ncs.sip;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.USE_SIP;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teamviewer.teamviewerlib.gui.UIConnector;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.IncomingCallReceiver;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.voip.ScreenAV;
import ralleren.ncs.voip.StartAVActivityService;
import ralleren.regencycab.R;

import java.text.ParseException;
import java.util.Random;

/**
 * Holds call state in plain fields read and written from UI actions and from SIP listener
 * callbacks; only startAV is synchronized.
 */
public class PortSip 
{
	/**
	 * Last status or error text, set by the registration callbacks and by setup failures in
	 * setupSipExtension and setUserInfo.
	 */
	String statusString;
	/**
	 * Toggle for driverToCustomerCall and pttCall: false means the next press places a call, true
	 * means it hangs up the current PortSIP session.
	 */
	public  boolean isCalling = false;
	/**
	 * Set only by the SipManager registration listener in RegisterSIP, which then refreshes the
	 * PTT button view.
	 */
	public boolean isSipRegistered = false;
	/**
	 * Line table taken from cabDispatch at construction and indexed by _CurrentlyLine when a
	 * placed call is made the current line.
	 */
	Line[] lines = null;
	private Context context;
	private String activeRemoteContact;
	/**
	 * Index used both for cabDispatch.findSessionByIndex and for lines, so the session and the
	 * line entry must share the same numbering.
	 */
	int _CurrentlyLine = 0;
	private Session currentLine;
	private ProgressDialog registrationWaiting;
	/**
	 * Call type codes that startAV passes on as the "callType" extra; PTT_CALL and D2C_CALL are
	 * outgoing, INCOMING_CALL is used by callReceived.
	 */
	public static int PTT_CALL=1;
	public static  int D2C_CALL=2;
	public static int INCOMING_CALL=3;
	public static PortSip portSipInstance;
	private long accId;
	private String domain;
	public static String remoteContact;
	/**
	 * The SipManager call in progress, or null when there is none; the listener callbacks, the
	 * make*Call methods and callReceived all write it, and the busy checks read it.
	 */
	public    SipAudioCall  current_call;
	public   SipManager sipManager = null;
	/**
	 * Listener created in RegisterSIP and handed to every makeAudioCall; it is null until
	 * RegisterSIP runs and again after closeLocalProfile.
	 */
	public SipAudioCall.Listener listener = null;
	String LogPath = null;
	private SipProfile sipProfile = null;
	private IncomingCallReceiver callReceiver;
	/**
	 * Assigned when the object is built, before the constructor body, so CabDispatch must already
	 * return its context; the constructor calls getLines on it right away.
	 */
	CabDispatch cabDispatch =  (CabDispatch) CabDispatch.getContext();
	/**
	 * These configuration values are copied from AVL_Service on each registerAbToSipExtension
	 * call, so a rerun picks up changed settings.
	 */
	String TSPID;
	String sipPwdPattern;
	String sipExtPattern;
	String DriverID;
	String VehicleID;
	String SDAsteriskServer;
	/**
	 * SDAsteriskPwd and SDAsteriskExt are derived from the patterns and identifiers and are the
	 * credentials both SIP stacks register with.
	 */
	private String SDAsteriskPwd;
	private String SDAsteriskExt;
	private String customerName;

	/**
	 * The progress dialog is prepared here, but only the register callbacks dismiss it.
	 * Registration begins right away, so the caller must pass an Activity if USE_SIP may still
	 * need to be requested.
	 */
	public PortSip(Context context) 
	{
		this.context=context;
		registrationWaiting=new ProgressDialog(context);
		registrationWaiting.setMessage(context.getResources().getString(R.string.Registering_Extension));
		registrationWaiting.setCancelable(true);
		//Array containing details of all PortSip lines
		lines=cabDispatch.getLines();

		registerAbToSipExtension();
	}

	//Formats the given number to the given length with 0s padded to the left if needed
	public String fixedLengthString(String string, int length) 
	{
		// Pads with zeros to at least the given width and never truncates: ("5", 3) gives "005",
		// ("1234", 2) gives "1234". A non-numeric input such as the "Unknown" default makes
		// parseInt throw.
		return String.format("%0"+length+"d", Integer.parseInt(string));
	}


	public void registerAbToSipExtension()
	{
		try 
		{
			// DriverID and VehicleID fall back to "Unknown", which fixedLengthString cannot parse,
			// so a missing ID ends in the exception toast from the catch below.
			sipExtPattern=AVL_Service.SIPExtPattern;
			DriverID=AVL_Service.prefs.getString("DriverID", "Unknown");
			VehicleID=AVL_Service.prefs.getString("VehicleID", "Unknown");
			sipPwdPattern=AVL_Service.SIPPwdPattern;
			TSPID=AVL_Service.TSPID;
			SDAsteriskServer=AVL_Service.SDAsteriskServer;

			// When the Asterisk extension is disabled the method does nothing and neither stack
			// registers.
			if(AVL_Service.SDEnableAsteriskExtension)
			{
				//Formulating SDAsteriskExt and SDAsteriskPwd from the sip extension and password patterns
				if(sipExtPattern.matches("^[0-9]{2,3}$"))//if sipExtPattern consists of 2 or 3 digits
				{
					// The first pattern digit is the width for TSPID and the second the width for
					// the driver or vehicle ID. Example: pattern "24" with TSPID "5" and DriverID
					// "123" gives "05" + "0123" = "050123".
					if(sipExtPattern.length()==2)
					{
						SDAsteriskExt=fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1)))+fixedLengthString(DriverID, Integer.valueOf(sipExtPattern.substring(1, 2)));
					}
					else if(sipExtPattern.length()==3)
					{
						// With three digits the third one chooses the ID: 1 uses DriverID and any
						// other digit uses VehicleID. Pattern "240" with VehicleID "77" and TSPID
						// "5" gives "05" + "0077".
						if(Integer.valueOf(sipExtPattern.substring(2, 3))==1)
						{
							SDAsteriskExt=fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1)))+fixedLengthString(DriverID, Integer.valueOf(sipExtPattern.substring(1, 2)));
						}
						else
						{
							SDAsteriskExt=fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1)))+fixedLengthString(VehicleID, Integer.valueOf(sipExtPattern.substring(1, 2)));
						}
					}
					
					// The password is reset before it is rebuilt, so calling this method again
					// does not append to the old password.
					SDAsteriskPwd="";
					// Builds the password one character per extension digit. The loop runs for the
					// first two pattern digits added together, which is the extension length. A
					// digit d in sipPwdPattern copies the d-th (1-based) character of
					// SDAsteriskExt (a 0, or a d beyond its length, gives "0"), and any other
					// character is copied as is. Example: extension "050123" with pattern
					// "x12345" gives "x05012". sipPwdPattern must be at least that long, or charAt
					// throws and the outer catch shows the exception toast.
					for(int i=0;i<Integer.valueOf(sipExtPattern.substring(0, 1))+Integer.valueOf(sipExtPattern.substring(1, 2));i++)
					{
						char ch = sipPwdPattern.charAt(i);
						if(Character.isDigit(ch))
						{
							if(Integer.valueOf(sipPwdPattern.substring(i, i+1))>0 && Integer.valueOf(sipPwdPattern.substring(i, i+1))<=SDAsteriskExt.length())
								SDAsteriskPwd+=SDAsteriskExt.substring(Integer.valueOf(sipPwdPattern.substring(i, i+1))-1,Integer.valueOf(sipPwdPattern.substring(i, i+1)));
							else
								SDAsteriskPwd+="0";
						}
						else
						{
							SDAsteriskPwd+=ch;
						}
					}

					// Both registrations below need USE_SIP. Without it, only a permission request
					// (code 1781) is made and nothing registers in this call, so registration must
					// be started again after the grant.
					int res = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP);
					if (res == PackageManager.PERMISSION_GRANTED)
					{
						// RegisterSIP sets up the Android SipManager path. The PortSIP path
						// follows only when the SDK object exists in cabDispatch.
						RegisterSIP();
						if (cabDispatch.portSipSdk != null) setupSipExtension();
					}
					else
					{
						// The cast throws if the context is not an Activity, and the catch below
						// turns that into a toast.
						ActivityCompat.requestPermissions((Activity)context, new String[] {Manifest.permission.USE_SIP}, 1781);
					}
				}
				else	
					TaxiPlexer.taxiPlexer.exceptionToast("Invalid Sip Ext.");

			}

		} 
		catch(Exception e) 
		{
			String text="[Exception in PortSip:registerAbToSipExtension] \n["+e.getMessage()+"]";
			TaxiPlexer.taxiPlexer.exceptionToast(text);
			e.printStackTrace();
		}

	}

	/**
	 * Both register callbacks only record the message and close the waiting dialog; neither
	 * retries nor changes isSipRegistered.
	 */
	public void onRegisterFailure(String descriptionMsg,int errorCode)
	{
		statusString=descriptionMsg;
		registrationWaiting.dismiss();
	}

	public void onRegisterSuccess(String descriptionMsg,int statusCode)
	{
		statusString=descriptionMsg;
		registrationWaiting.dismiss();
	}

	/**
	 * Returns 0 on success or the first nonzero code from setUserInfo or registerServer. Only a
	 * setUserInfo failure goes through onRegisterFailure with its text from getErrorDesc.
	 */
	private int setupSipExtension() {
		int ret = setUserInfo();
		if (ret == 0) {

			// registerServer runs only after setUserInfo has initialised the SDK and set the user,
			// because it registers the account that setUser configured.
			ret = cabDispatch.portSipSdk.registerServer(90,0);
			if ( ret != 0)
			{
				statusString="register server failed";

			}
		}
		else
		{
			onRegisterFailure(getErrorDesc(ret), ret);
		}
		// The login state is set to true on every path, including failure, so callers cannot rely
		// on it alone to tell whether registration succeeded.
		cabDispatch.setLoginState(true);
		return ret;
	}

	/**
	 * Prepares the PortSIP SDK in a fixed order: create the call manager, initialize on a local
	 * port, set the user, then save the settings. Returns the first nonzero SDK code, or -1 when
	 * UserInfo reports it is not usable.
	 */
	int setUserInfo()
	{

		Environment.getExternalStorageDirectory();
		// LogPath is the external storage root followed by "/"; it is stored in the field and not
		// passed to the SDK here.
		LogPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";

		cabDispatch.getLocalIP(false);

		Random rnd = new Random();

		// nextInt(60000) returns 0 to 59999, so the local listening port falls between 5060 and
		// 65059 and changes on each setup. The server port stays at 5060.
		int localPort = rnd.nextInt(60000) + 5060;

		UserInfo userInfo = new UserInfo();
		userInfo.setUserName(SDAsteriskExt);
		userInfo.setUserPwd(SDAsteriskPwd);
		userInfo.setSipServer(SDAsteriskServer);
		userInfo.setSipPort(5060);

		// When this check fails the method returns -1, which getErrorDesc reports as
		// "INVALID_SESSION_ID" through setupSipExtension.
		if(userInfo.isAvailable()) {
			cabDispatch.portSipSdk.CreateCallManager(cabDispatch);

			int ret = cabDispatch.portSipSdk.initialize(
					userInfo.getTransType(),
					"0.0.0.0",
					localPort,
					-1,
					"",
					1,
					"PortSIP VoIP SDK for Android",
					0,
					0,
					"",
					"",
					false,
					"");

			// An initialize failure returns before setUser, so the account is never set and
			// setupSipExtension skips registerServer.
			if (ret != 0) {
				statusString = "init Sdk Failed";
				return ret;
			}

			// Sets the extension, password and server from userInfo; the server port 5060 matches
			// the one given to the SipManager profile in RegisterSIP.
			ret = cabDispatch.portSipSdk.setUser(userInfo.getUserName(), "",
					"",
					userInfo.getUserPassword(),
					"", userInfo.getSipServer(),
					userInfo.getSipPort(),
					"",
					3478,
					"",
					5060);

			if (ret != 0) {
				statusString = "setUser resource failed";
				return ret;
			}

			// Settings are saved only after both SDK calls return 0, so a failed setup leaves the
			// stored configuration unchanged.
			SettingConfig.setUserInfo(context, userInfo);
			SettingConfig.setAVArguments(context, cabDispatch.portSipSdk);
			return 0;
		}

		// Reached when userInfo reports it is not usable, for example when the extension or server
		// could not be built.
		return -1;
	}

	/**
	 * Undoes the PortSIP side of setupSipExtension; the Android SipManager side is closed
	 * separately by closeLocalProfile.
	 */
	public void unRegisterSipExtension()
	{
		try 
		{
			if(cabDispatch.portSipSdk!=null)//Makes sure we only unregister opened sip connections
			{
				// Unregistering comes before deleting the call manager that setUserInfo created,
				// because unregistering goes through the SDK.
				cabDispatch.portSipSdk.unRegisterServer();
				cabDispatch.portSipSdk.DeleteCallManager();
			}  
		} 
		catch(Exception e) 
		{
			String text="[Exception in PortSip:unRegisterSipExtension] \n["+e.getMessage()+"]";
			TaxiPlexer.taxiPlexer.exceptionToast(text);
			e.printStackTrace();
		}

	}	

	public void driverToCustomerCall(String callNumber)
	{
		/*
		 * Calls the given customer phone number through the PortSip SDK,
		 * or hangs up the current call if a call is already being made
		 */
		try
		{
			if(!isCalling)
			{
				try 
				{
					// Each early return below leaves isCalling false, so the next press tries to
					// call again instead of hanging up.
					if(callNumber==null || callNumber.length()<=0)
					{
						TaxiPlexer.taxiPlexer.exceptionToast("The phone number is empty.");
						return;
					}				  
					// The line is looked up by index each time, and a session that is active or
					// still receiving a call counts as busy.
					currentLine=cabDispatch.findSessionByIndex(_CurrentlyLine);
					if(currentLine.getSessionState()||currentLine.getRecvCallState())
					{
						TaxiPlexer.taxiPlexer.exceptionToast("Current line is busy now, please switch a line.");
						return;
					}

					if(cabDispatch.portSipSdk.isAudioCodecEmpty())
					{
						TaxiPlexer.taxiPlexer.exceptionToast("Audio Codec Empty,add audio codec at first");
						return;
					}


					// The call is placed before the SIP contact is formatted; the contact string
					// does not depend on the SDK result.
					long sessionId=cabDispatch.portSipSdk.call(callNumber, false,false);
					activeRemoteContact=callNumber;
					// A plain number is wrapped as "<sip:number@domain>" using the domain field,
					// and an address that already has "@" becomes "<sip:address>".
					if(!callNumber.contains("@"))
					{
						activeRemoteContact=String.format("<sip:%1$s@%2$s>", callNumber,domain);
					}
					else
						activeRemoteContact=String.format("<sip:%1$s>", callNumber);

					// A session ID of 0 or less from the SDK means the call was not placed, and no
					// line state changes.
					if(sessionId<=0)
					{
						TaxiPlexer.taxiPlexer.exceptionToast("Call failure");
						return;
					}

					// isCalling is what sends the next invocation to the hang-up branch, so it is
					// set only once the SDK has placed the call.
					isCalling=true;

					// The line records the session ID so the hang-up branch can pass it to hangUp;
					// the video state is cleared because this is an audio-only call.
					currentLine.setSessionId(sessionId);
					currentLine.setSessionState(true);
					currentLine.setVideoState(false);
					cabDispatch.setCurrentLine (lines[_CurrentlyLine]);


					TaxiPlexer.taxiPlexer.exceptionToast("Calling...");


					// Opens the audio call screen for a driver-to-customer call, passing the
					// customerName field as the name shown there.
					startAV(D2C_CALL,customerName);


				} 
				catch (Exception e)
				{
					// Errors inside the calling branch are only printed; they do not reach the
					// outer toast.
					e.printStackTrace();
				}  

			}
			else  //Hang up the call already in progress
			{
				// Hangs up and resets only when the line reports an active session; otherwise
				// isCalling stays true.
				if(currentLine.getSessionState())
				{
					cabDispatch.portSipSdk.hangUp(currentLine.getSessionId());
					currentLine.reset();
					cabDispatch.callConnected=0;
					isCalling=false;
				}
				TaxiPlexer.taxiPlexer.exceptionToast("Sip is not Registered");
			}
		}
		catch(Exception e)
		{
			String text="[Exception in PortSip:driverToCustomerCall] \n["+e.getMessage()+"]";
			TaxiPlexer.taxiPlexer.exceptionToast(text);
		}  
	}

	/**
	 * Same toggle as driverToCustomerCall, but the target is the dispatcher and nothing happens
	 * unless the Asterisk extension is enabled.
	 */
	public void pttCall() 
	{
		try 
		{
			String PTTCallNumber=AVL_Service.ASCS_HelpLine_Number;

			String SDAsteriskDispatcherExt=AVL_Service.SDAsteriskDispatcherExt;
			
			// The dispatcher extension replaces the help-line number only when it is longer than
			// one character. A null extension throws here, which the outer catch reports.
			if(SDAsteriskDispatcherExt.length()>1)
				PTTCallNumber = SDAsteriskDispatcherExt;

			if(AVL_Service.SDEnableAsteriskExtension)//Makes sure sip service is enabled before call
			{
				// In the hang-up branch the toast names the line from lines[_CurrentlyLine];
				// nothing is shown when there is no active session.
				if(!isCalling)
				{
					try 
					{
						if(PTTCallNumber==null || PTTCallNumber.length()<=0)
						{
							TaxiPlexer.taxiPlexer.exceptionToast("The phone number is empty.");
							return;
						}				  
						currentLine=cabDispatch.findSessionByIndex(_CurrentlyLine);
						if(currentLine.getSessionState()||currentLine.getRecvCallState())
						{
							TaxiPlexer.taxiPlexer.exceptionToast("Current line is busy now, please switch a line.");
							return;
						}

						if(cabDispatch.portSipSdk.isAudioCodecEmpty())
						{
							TaxiPlexer.taxiPlexer.exceptionToast("Audio Codec Empty,add audio codec at first");
							return;
						}


						long sessionId=cabDispatch.portSipSdk.call(PTTCallNumber, false,false);
						activeRemoteContact=PTTCallNumber;
						if(!PTTCallNumber.contains("@"))
						{
							activeRemoteContact=String.format("<sip:%1$s@%2$s>", PTTCallNumber,domain);
						}
						else
							activeRemoteContact=String.format("<sip:%1$s>", PTTCallNumber);

						if(sessionId<=0)
						{
							TaxiPlexer.taxiPlexer.exceptionToast("Call failure");
							return;
						}

						isCalling=true;

						currentLine.setSessionId(sessionId);
						currentLine.setSessionState(true);
						currentLine.setVideoState(false);
						cabDispatch.setCurrentLine (lines[_CurrentlyLine]);

						startAV(PTT_CALL,"Dispatcher");

					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}  

				}
				else
				{
					// After a hang-up, callConnected is set back to 0 and isCalling to false, so
					// the next press places a new call.
					if(currentLine.getSessionState())
					{
						cabDispatch.portSipSdk.hangUp(currentLine.getSessionId());
						currentLine.reset();
						cabDispatch.callConnected=0;
						isCalling=false;
						TaxiPlexer.taxiPlexer.exceptionToast(lines[_CurrentlyLine].getLineName()+": Hang up");
					}
				}
			}

		} 
		catch (Exception e) 
		{
			String text="[Exception in PortSip:PTTCall] \n["+e.getMessage()+"]";
			TaxiPlexer.taxiPlexer.exceptionToast(text);
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on this object, so concurrent callers enter one at a time. callType is one of
	 * PTT_CALL, D2C_CALL or INCOMING_CALL, and send_video is always false, so the call screen is
	 * audio only.
	 */
	public synchronized void startAV(int callType,String custName)
	{
		Intent startAVActivityIntent = new Intent(context,StartAVActivityService.class);
		startAVActivityIntent.putExtra("send_video",false);
		startAVActivityIntent.putExtra("custName",custName);
		startAVActivityIntent.putExtra("callType",callType);
		// The service reads the three extras set above and decides which call screen to show.
		context.startService(startAVActivityIntent);
	}
	
	/**
	 * Builds the SipProfile, opens it in SipManager with a pending intent for incoming calls, adds
	 * a registration listener, creates the call listener and registers the incoming-call receiver.
	 * A failure while building or opening shows a toast and returns early, before the later steps.
	 */
	public void RegisterSIP()
	{
		try
		{
			//Constructs the following SIP parameters:
			//SipProfile Object,Sip Manager,PendingIntent,Registration Listener and Incoming Call Broadcast Receiver

			//Constructs the SipProfile Object
			String userId=SDAsteriskExt;
			// This local domain hides the field of the same name, so the field is not set here.
			String domain=SDAsteriskServer;
			// If building the profile fails, the registration stops here and says why.
			SipProfile.Builder builder = new SipProfile.Builder(userId, domain);
			builder.setPassword(SDAsteriskPwd);
			builder.setPort(5060);
			builder.setProtocol("UDP");
			// The profile uses the same extension and password as the PortSIP account, over UDP on
			// port 5060.
			sipProfile = builder.build();
		}
		catch (ParseException e) 
		{
			e.printStackTrace();
			TaxiPlexer.taxiPlexer.exceptionToast("[Exception in PortSip:RegisterSIP] \n["+e.getMessage()+"]");
			return;
		}

		//Initialises a new instance of the SIP manager
		if(sipManager==null)
		{
			// The manager is created once and reused on later calls until closeLocalProfile sets
			// it back to null.
			sipManager = SipManager.newInstance(context);
		}

		//Intatiate pending intents to help the sip manager establish a call
		Intent intent = new Intent();
		// The same action string is used here for the pending intent and below for the receiver's
		// filter, so an incoming call reaches IncomingCallReceiver only while the two match.
		intent.setAction("android.SipDemo.INCOMING_CALL");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_DATA);
		//Registers the sip profile to the sip manager
		try
		{  
			// Opening with the pending intent makes the SIP service send that broadcast when a
			// call comes in; the listener argument is null because the next step adds the
			// registration listener.
			sipManager.open(sipProfile,pendingIntent, null);
		}
		catch (SipException e) 
		{
			e.printStackTrace();
			TaxiPlexer.taxiPlexer.exceptionToast("[Exception in PortSip:RegisterSIP] \n["+e.getMessage()+"]");
			return;
		}

		try 
		{
			//Checks to see whether a sip registration was successful or not
			sipManager.setRegistrationListener(sipProfile.getUriString(), new SipRegistrationListener() 
			{

				public void onRegistering(String localProfileUri)
				{
					Log.d("Sip", "Registering with SIP Server...");
				}

				public void onRegistrationDone(String localProfileUri, long expiryTime) 
				{
					Log.d("Sip" , " Ready");
					// The PTT button is redrawn after each registration change so it shows the
					// current state.
					isSipRegistered=true;
					TaxiPlexer.taxiPlexer.pttButtonCustomView();

				}

				public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) 
				{
				// For error code -9 the failed registration also closes the local profile,
				// clearing the manager, profile, listener and receiver.
				isSipRegistered=false;
				TaxiPlexer.taxiPlexer.pttButtonCustomView();
					Log.d("Sip", " Registration failed.");
					if(errorCode==-9)
						closeLocalProfile(); 
				}  
			});

		} 
		catch(SipException e) 
		{
			e.printStackTrace();
		}


		//Begin_________________________ Callback Event Listener 	________________________________//
		listener = null;
			// A new listener object is created on each RegisterSIP call; calls placed afterwards
			// use this one, because the make*Call methods read the field at call time.
			listener = new SipAudioCall.Listener() 
			{
	            @Override
	            // Much of the client's interaction with the SIP Stack will
	            // happen via listeners.  Even making an outgoing call, don't
	            // forget to set up a listener to set things up once the call is established.
	            public void onCallEstablished(SipAudioCall call) 
	            {
	            	// Audio starts only once the call is established, and a muted call is unmuted
	            	// so the conversation begins with the microphone open.
	            	current_call = call;
	            	call.startAudio();
	            	if (call.isMuted())
	            	{
	            		call.toggleMute();
	            	}
	            	// The connected flag is reported to cabDispatch's callbacks before the log
	            	// line.
	            	cabDispatch.sipCallbacks.onInviteConnected(true);
	            	Log.d("Sip" , " onCallEstablished");
	            }	   

	            @Override
	            public void onCallEnded(SipAudioCall call) 
	            {
	            	// Ending or failing a call clears current_call, reports it as not connected
	            	// and finishes the call screen activity held in ScreenAV.context.
	            	current_call = null;
	            	cabDispatch.sipCallbacks.onInviteConnected(false);
	            	((Activity)ScreenAV.context).finish();
	            	Log.d("Sip" , " onCallEnded");
	            }


	    		public void onError(SipAudioCall call, int errorCode,String errorMessage) 
				{
	    			// Same cleanup as onCallEnded, so an error also closes the call screen.
	    			current_call = null;
	            	cabDispatch.sipCallbacks.onInviteConnected(false);
	            	((Activity)ScreenAV.context).finish(); 
	    			Log.d("Sip" , " onCallError " +  errorCode + " : " + errorMessage);   		 
				}
	    		
	    		
	    		public void onRinging(SipAudioCall call,SipProfile caller) 
	    		{
	    			current_call = call;
	    			Log.d("Sip" , " onCallRinging");
	    		}
	    		
				public void onCalling(SipAudioCall call) 
				{
					current_call = call;
					Log.d("Sip" , " onCalling");
				}
				
				
				public void onCallBusy(SipAudioCall call) 
				{
					// A busy reply clears current_call but does not report a disconnect or close
					// the call screen.
					current_call = null;
	        		Log.d("Sip" , " onCallBusy");
				}
				
				public void onCallHeld(SipAudioCall call) 
				{
					current_call = call;
	    			Log.d("Sip" , " onCallHeld");
				}
				
				public void onRingingBack(final SipAudioCall call) 
				{
        			Log.d("Sip" , " onRingingBack");
        			current_call = call;
				}

			
	        };
	       //End_________________________ Callback Event Listener 	________________________________//

	       //Begin_________________________ Incoming SIP Call Broadcast Receiver 	________________________________//
		
		// Set the Receiver 
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.SipDemo.INCOMING_CALL");
		callReceiver = new IncomingCallReceiver();
		// The receiver is kept in callReceiver so closeLocalProfile can unregister it.
		context.registerReceiver(callReceiver, filter);
		//End_________________________ Incoming SIP Call Broadcast Receiver 	________________________________//
	}
	
	/**
	 * Calls the customer number at the registered server through SipManager, so RegisterSIP must
	 * have run. Without it, sipManager is null and the exception ends in the catch's toast.
	 */
	public void makeCallToCustomer(String callNumber, String custName)
	{
		
		try
		{
			//checks for permission in api 23 and above
			int permissionStatus = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
			int audioRecStatus = ContextCompat.checkSelfPermission(context, RECORD_AUDIO);
			int sipStatus = ContextCompat.checkSelfPermission(context, USE_SIP);
			int phoneStatus = ContextCompat.checkSelfPermission(context, CALL_PHONE);



			// All four permissions must be granted. If any is missing, all four are requested with
			// code 1781 and no call is made, so the user has to try again after granting.
			if(permissionStatus== PackageManager.PERMISSION_GRANTED && audioRecStatus==PackageManager.PERMISSION_GRANTED && phoneStatus==PackageManager.PERMISSION_GRANTED && sipStatus==PackageManager.PERMISSION_GRANTED)
			{

				if(callNumber==null || callNumber.length()<=0)
				{
					UIConnector.showToast("The phone number is empty.");
					return;
				}
				// The busy check covers only the SipManager call in current_call, not PortSIP
				// sessions.
				if( current_call!= null && current_call.isInCall())
				{
					UIConnector.showToast("Current line is busy now, please switch a line.");
					return;
				}
				// The callee is "number@server"; a number that already contains "@" would get a
				// second one. The last argument is the timeout in seconds.
				current_call = sipManager.makeAudioCall(sipProfile.getUriString(), callNumber+"@"+SDAsteriskServer, listener, 30);
				startAV(D2C_CALL,custName);

			}
			else
			{
				// The cast needs an Activity context; with any other context it throws and the
				// catch shows the toast.
				ActivityCompat.requestPermissions((Activity)context, new String[] {USE_SIP, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CALL_PHONE}, 1781);
			}
		}
		catch (Exception e)
		{
			String text="[Exception in PortSip:makeCallToCustomer] \n["+e.getMessage()+"]";
			TaxiPlexer.taxiPlexer.exceptionToast(text);
			e.printStackTrace();
		}

	}


	/**
	 * Same flow as makeCallToCustomer, but the number comes from the dispatcher settings and the
	 * call screen is opened as a PTT call named "Dispatcher".
	 */
	public void makeCallToDispatcher()
	{
		
		try
		{
			String PTTCallNumber=AVL_Service.ASCS_HelpLine_Number;

			String SDAsteriskDispatcherExt=AVL_Service.SDAsteriskDispatcherExt;
			
			// Picks the target as pttCall does: the dispatcher extension when it is longer than
			// one character, otherwise the help-line number.
			if(SDAsteriskDispatcherExt.length()>1)
				PTTCallNumber = SDAsteriskDispatcherExt;
			
			//checks for permission in api 23 and above
			int permissionStatus = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
			int audioRecStatus = ContextCompat.checkSelfPermission(context, RECORD_AUDIO);
			int sipStatus = ContextCompat.checkSelfPermission(context, USE_SIP);
			int phoneStatus = ContextCompat.checkSelfPermission(context, CALL_PHONE);



			if(permissionStatus== PackageManager.PERMISSION_GRANTED && audioRecStatus==PackageManager.PERMISSION_GRANTED && phoneStatus==PackageManager.PERMISSION_GRANTED && sipStatus==PackageManager.PERMISSION_GRANTED)
			{

				if(PTTCallNumber==null || PTTCallNumber.length()<=0)
				{
					UIConnector.showToast("The phone number is empty.");
					return;
				}
				if( current_call!= null && current_call.isInCall())
				{
					UIConnector.showToast("Current line is busy now, please switch a line.");
					return;
				}
				// current_call is set as soon as the call is made, so the busy check stops a
				// second call while this one rings.
				current_call = sipManager.makeAudioCall(sipProfile.getUriString(), PTTCallNumber+"@"+SDAsteriskServer, listener, 30);
				startAV(PTT_CALL,"Dispatcher");

			}
			else
			{
				ActivityCompat.requestPermissions((Activity)context, new String[] {USE_SIP, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CALL_PHONE}, 1781);
			}
		}
		catch (Exception e)
		{
			String text="[Exception in PortSip:makeCallToDispatcher] \n["+e.getMessage()+"]";
			TaxiPlexer.taxiPlexer.exceptionToast(text);
			e.printStackTrace();
		}

	}


	/**
	 * Ends the SipManager call only when it is in progress; current_call itself is cleared later
	 * by the listener callbacks.
	 */
	public void stopCall() 
	{

		if (current_call != null && current_call.isInCall()) 
		{
			try 
			{
				current_call.endCall();

			} 
			catch (SipException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps run in a fixed order: the profile is closed while sipManager and sipProfile are still
	 * set, and only then are the fields nulled. Any exception is logged, and the steps after it
	 * are skipped.
	 */
	public void closeLocalProfile() 
	{
		try 
		{

			if (sipProfile != null && sipManager!=null)
			{
				// Closing by the profile's URI also stops its registration and incoming-call
				// delivery in the SIP service.
				sipManager.close(sipProfile.getUriString());  
			}

			if (current_call != null)
				current_call = null;

			if (sipManager != null)
				sipManager = null;

			if (sipProfile != null)
				sipProfile = null;

			if (listener != null)
				listener = null;
			
			// Unregistering a receiver that is null or no longer registered throws; the catch
			// below logs it.
			context.unregisterReceiver(callReceiver);
			
		} 
		catch (Exception ee) 
		{
			Log.d("PortSip", "Failed to close local profile.", ee);
			ee.printStackTrace();
		}
		
		
	}

	/**
	 * Answers the call stored by callReceived with a 30-second timeout, then starts its audio;
	 * with no current call it does nothing.
	 */
	public void answerCall()
	{

		try 
		{
			if (current_call != null) 
			{
				current_call.answerCall(30);
				current_call.startAudio();
			}
		} 
		catch (SipException e) 
		{
			e.printStackTrace();
		}
	}


	/**
	 * Toggles only when the current mute state differs from the requested one, so calling
	 * muteCall(true) twice leaves the call muted.
	 */
	public void muteCall(boolean state) 
	{

		if (current_call != null) 
		{
			if (current_call.isMuted() != state) 
			{
				current_call.toggleMute();
			}
		}
	}



	/**
	 * Speaker mode applies only to the current SipManager call and is silently ignored when there
	 * is none.
	 */
	public void setLoudspeaker(boolean isLoudspeakerEnabled) 
	{
		if (current_call != null)
		{
			current_call.setSpeakerMode(isLoudspeakerEnabled);
		}
	}


	/**
	 * An incoming call is taken only when no call is active; otherwise it is neither stored nor
	 * shown. The call screen shows the caller's display name from its peer profile.
	 */
	public void callReceived(SipAudioCall incomingCall)
	{
		if(current_call == null)
		{
			current_call = incomingCall;
			startAV(INCOMING_CALL,incomingCall.getPeerProfile().getDisplayName());
		}  
	}

	/**
	 * Turns a PortSIP return code into readable text. setupSipExtension uses it when setUserInfo
	 * fails; core codes are around -60000, IVR around -61000, audio around -70000 and video around
	 * -80000.
	 */
	private String getErrorDesc(int errorCode) {
		String descriptionMsg;
		switch (errorCode) {
		case 0:
			descriptionMsg = "Register OK";
			break;
		case -1:
			descriptionMsg = "INVALID_SESSION_ID";
			break;
		case -90001:
			descriptionMsg = "EDevice Get Device Name Failure";
			break;

		/////////////////////////////Core errorCode////////////////
		case -60000:
			descriptionMsg = "ECore Already Initialized";
			break;
		case -60001:
			descriptionMsg = "ECore Not Initialized";
			break;
		case -60002:
			descriptionMsg = "ECore SDK Object Null";
			break;
		case -60003:
			descriptionMsg = "ECore Argument Null";
			break;
		case -60004:
			descriptionMsg = "ECore Initialize Winsock Failure";
			break;
		case -60005:
			descriptionMsg = "ECore UserName Auth Name Empty";
			break;
		case -60006:
			descriptionMsg = "ECore Initialize Stack Failure";
			break;
		case -60007:
			descriptionMsg = "ECore Port Out Of Range";
			break;
		case -60008:
			descriptionMsg = "ECore Add Tcp Transport Failure";
			break;
		case -60009:
			descriptionMsg = "ECore Add Tls Transport Failure";
			break;
		case -60010:
			descriptionMsg = "ECore Add Udp Transport Failure";
			break;
		case -60011:
			descriptionMsg = "ECore Not Support Media Type";
			break;
		case -60012:
			descriptionMsg = "ECore Not Support DTMF Value";
			break;
		case -60021:
			descriptionMsg = "ECore Already Registered";
			break;
		case -60022:
			descriptionMsg = "ECore SIP Server Empty";
			break;
		case -60023:
			descriptionMsg = "ECore Expires Value Too Small";
			break;
		case -60024:
			descriptionMsg = "ECore CallId Not Found";
			break;
		case -60025:
			descriptionMsg = "ECore Not Registered";
			break;
		case -60026:
			descriptionMsg = "ECore Callee Empty";
			break;
		case -60027:
			descriptionMsg = "ECore Invalid Uri";
			break;
		case -60028:
			descriptionMsg = "ECore Audio Video Codec Empty";
			break;
		case -60029:
			descriptionMsg = "ECore No Free Dialog Session";
			break;
		case -60030:
			descriptionMsg = "ECore Create Audio Channel Failed";
			break;
		case -60040:
			descriptionMsg = "ECore Session Timer Value Too Small";
			break;
		case -60041:
			descriptionMsg = "ECore Audio Handle Null";
			break;
		case -60042:
			descriptionMsg = "ECore Video Handle Null";
			break;
		case -60043:
			descriptionMsg = "ECore Call Is Closed";
			break;
		case -60044:
			descriptionMsg = "ECore Call Already Hold";
			break;
		case -60045:
			descriptionMsg = "ECore Call Not Established";
			break;
		case -60050:
			descriptionMsg = "ECore Call NotHold";
			break;
		case -60051:
			descriptionMsg = "ECore Sip Message Empty";
			break;
		case -60052:
			descriptionMsg = "ECore Sip Header Not Exist";
			break;
		case -60053:
			descriptionMsg = "ECore Sip Header Value Empty";
			break;
		case -60054:
			descriptionMsg = "ECore Sip Header Bad Formed";
			break;
		case -60055:
			descriptionMsg = "ECore Buffer Too Small";
			break;
		case -60056:
			descriptionMsg = "ECore Sip Header Value List Empty";
			break;
		case -60057:
			descriptionMsg = "ECore Sip Header Parser Empty";
			break;
		case -60058:
			descriptionMsg = "ECore Sip Header Value List Null";
			break;
		case -60059:
			descriptionMsg = "ECore Sip Header Name Empty";
			break;
		case -60060:
			descriptionMsg = "ECore Audio Sample Not multiple";
			break;
		case -60061:
			descriptionMsg = "ECore Audio Sample Out Of Range";
			break;
		case -60062:
			descriptionMsg = "ECore Invite Session Not Found";
			break;
		case -60063:
			descriptionMsg = "ECore Stack Exception";
			break;
		case -60064:
			descriptionMsg = "ECore Mime Type Unknown";
			break;
		case -60065:
			descriptionMsg = "ECore Data Size Too Large";
			break;
		case -60066:
			descriptionMsg = "ECore Session Nums Out Of Range";
			break;
		case -60067:
			descriptionMsg = "ECore Not SupportCallbackMode";
			break;
		case -60068:
			descriptionMsg = "ECore Not FoundSubscribeId";
			break;
		case -60069:
			descriptionMsg = "ECore Codec NotSupport";
			break;
		case -60070:
			descriptionMsg = "ECore Codec Parameter Not Supported";
			break;
		case -60071:
			descriptionMsg = "ECore Payload Out of Range";
			break;
		case -60072:
			descriptionMsg = "ECore Payload HasExist";
			break;
		case -60073:
			descriptionMsg = "ECore Fix Payload CantChange";
			break;
		case -60074:
			descriptionMsg = "ECore Codec Type Invalid";
			break;
		case -60075:
			descriptionMsg = "ECore Codec Was Exist";
			break;
		case -60076:
			descriptionMsg = "ECore Payload Type Invalid";
			break;
		case -60077:
			descriptionMsg = "ECore Argument Too Long";
			break;
		case -60078:
			descriptionMsg = "ECore Mini Rtp Port Must Be Even Num";
			break;
		case -60079:
			descriptionMsg = "ECore Call In Hold";
			break;
		case -60080:
			descriptionMsg = "ECore Not Incoming Call";
			break;
		case -60081:
			descriptionMsg = "ECore Create Media Engine Failure";
			break;
		case -60082:
			descriptionMsg = "ECore Audio Codec Empty But Audio Enabled";
			break;
		case -60083:
			descriptionMsg = "ECore Video Codec Empty But Video Enabled";
			break;
		case -60084:
			descriptionMsg = "ECore Network Interface Unavailable";
			break;
		case -60085:
			descriptionMsg = "ECore Wrong DTMF Tone";
			break;
		case -60086:
			descriptionMsg = "ECore Wrong License Key";
			break;
		case -60087:
			descriptionMsg = "ECore Trial Version LicenseKey";
			break;
		case -60088:
			descriptionMsg = "ECore Outgoing Audio Muted";
			break;
		case -60089:
			descriptionMsg = "ECore Outgoing Video Muted";
			break;
		case -60090:
			descriptionMsg = "ECore Failed Create Sdp";
			break;
		case -60091:
			descriptionMsg = "ECore Trial Version Expired";
			break;
		case -60092:
			descriptionMsg = "ECore Stack Failure";
			break;
		case -60093:
			descriptionMsg = "ECore Transport Exists";
			break;
		case -60094:
			descriptionMsg = "ECore Unsupported Transport";
			break;
		case -60095:
			descriptionMsg = "ECore Allow Only One User";
			break;
		case -60096:
			descriptionMsg = "ECore User Not Found";
			break;
		case -60097:
			descriptionMsg = "ECore Transports Incorrect";
			break;
		case -60098:
			descriptionMsg = "ECore Create Transport Failure";
			break;
		case -60099:
			descriptionMsg = "ECore Transport Not Set";
			break;
		case -60100:
			descriptionMsg = "ECore ECreate Signaling Failure";
			break;
		case -60101:
			descriptionMsg = "ECore Argument Incorrect";
			break;

		////////////////////////////////IVR ErrorCode/////////////////////
		case -61001:
			descriptionMsg = "ECore IVR Object Null";
			break;
		case -61002:
			descriptionMsg = "ECore IVR Index Out Of Range";
			break;
		case -61003:
			descriptionMsg = "ECore IVR Refer Failure";
			break;
		case -61004:
			descriptionMsg = "ECore IVR Waiting TimeOut";
			break;

		////////////////////////////////Audio ErrorCode/////////////////////
		case -70000:
			descriptionMsg = "EAudio File Name Empty";
			break;
		case -70001:
			descriptionMsg = "EAudio Channel Not Found";
			break;
		case -70002:
			descriptionMsg = "EAudio Start Record Failure";
			break; 
		case -70003:
			descriptionMsg = "EAudio Register Recoding Failure";
			break; 
		case -70004:
			descriptionMsg = "EAudio Register Playback Failure";
			break; 
		case -70005:
			descriptionMsg = "EAudio Get Statistics Failure";
			break; 
		case -70006:
			descriptionMsg = "EAudio Play File Already Enable";
			break; 
		case -70007:
			descriptionMsg = "EAudio Play Object Not Exist";
			break; 
		case -70008:
			descriptionMsg = "EAudio Play Steam Not Enabled";
			break; 
		case -70009:
			descriptionMsg = "EAudio Register Callback Failure";
			break; 
		case -70010:
			descriptionMsg = "EAudio Create Audio Conference Failure";
			break; 
		case -70011:
			descriptionMsg = "EAudio Open Play File Failure";
			break; 
		case -70012:
			descriptionMsg = "EAudio Play File Mode Not Support";
			break; 
		case -70013:
			descriptionMsg = "EAudio Play File Format Not Support";
			break; 
		case -70014:
			descriptionMsg = "EAudio Play Steam Already Enabled";
			break; 
		case -70015:
			descriptionMsg = "EAudio Create Record File Failure";
			break; 
		case -70016:
			descriptionMsg = "EAudio Codec Not Support";
			break; 
		case -70017:
			descriptionMsg = "EAudio Play File Not Enabled";
			break; 
		case -70018:
			descriptionMsg = "EAudio Play File Unknown Seek Origin";
			break; 
		case -70019:
			descriptionMsg = "EAudio Cant Set DeviceId During Call";
			break; 
		case -70020:
			descriptionMsg = "EAudio Volume Out Of Range";
			break;   

		////////////////////////////// Video ErrorCode/////////////////////////////////
		case -80000:
			descriptionMsg = "EVideo File Name Empty";
			break; 
		case -80001:
			descriptionMsg = "EVideo Get Device Name Failure";
			break;  
		case -80002:
			descriptionMsg = "EVideo Get DeviceId Failure";
			break; 
		case -80003:
			descriptionMsg = "EVideo Start Capture Failure";
			break; 
		case -80004:
			descriptionMsg = "EVideo Channel Not Found";
			break; 
		case -80005:
			descriptionMsg = "EVideo Start Send Failure";
			break; 
		case -80006:
			descriptionMsg = "EVideo Get Statistics Failure";
			break; 
		case -80007:
			descriptionMsg = "EVideo Start Play Avi Failure";
			break; 
		case -80008:
			descriptionMsg = "EVideo Send Avi File Failure";
			break; 
		case -80009:
			descriptionMsg = "EVideo Record Unknown Codec";
			break;  
		case -80010:
			descriptionMsg = "EVideo Cant Set DeviceId During Call";
			break;  
		case -80011:
			descriptionMsg = "EVideo Unsupported Capture Rotate";
			break;  
		case -80012:
			descriptionMsg = "Video Unsupported Capture Resolution";
			break;  
		case -80013:
			descriptionMsg = "ECamera Switch Too Often";
			break; 
		case -80014:
			descriptionMsg = "EMTU Out Of Range";
			break; 

		// Any code not listed, including positive values other than 0, is reported as "Unknown
		// Error".
		default:
			descriptionMsg = "Unknown Error";
			break;
	}

		return descriptionMsg;


	}
	
}
