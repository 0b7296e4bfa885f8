package ralleren.ncs.voip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ralleren.ncs.CabDispatch;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.sip.Line;
import ralleren.ncs.sip.PortSip;
import ralleren.ncs.sip.SipCallbacks;
import ralleren.regencycab.R;

/**
 * The call screen: caller or callee name, call state, and answer, hang up, mute and speaker. A call
 * on the SipManager path (PortSip.current_call) is driven through PortSip; otherwise the call is the
 * current SDK line of CabDispatch.
 */
public class ScreenAV extends Activity implements SipCallbacks {
    /**
     * The open call screen, or null. CabDispatch and PortSip finish it when the call ends.
     */
    public static Context context;

    private CabDispatch cabDispatch;
    private TextView stateText;
    private Button answerButton;
    private Button muteButton;
    private Button speakerButton;
    private boolean muted = false;
    private boolean loudSpeaker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_av);
        context = this;
        cabDispatch = (CabDispatch) getApplication();
        cabDispatch.sipCallbacks = this;

        int callType = getIntent().getIntExtra("callType", 0);
        ((TextView) findViewById(R.id.tv_call_name)).setText(getIntent().getStringExtra("custName"));
        stateText = findViewById(R.id.tv_call_state);
        answerButton = findViewById(R.id.btn_answer);
        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);

        if (callType == PortSip.INCOMING_CALL) {
            stateText.setText("Incoming call");
        } else {
            stateText.setText("Calling...");
            answerButton.setVisibility(View.GONE);
        }

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
        findViewById(R.id.btn_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                PortSip.portSipInstance.muteCall(muted);
                muteButton.setText(muted ? "Unmute" : "Mute");
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loudSpeaker = !loudSpeaker;
                TaxiPlexer.taxiPlexer.setLoudSpeaker(loudSpeaker);
                PortSip.portSipInstance.setLoudspeaker(loudSpeaker);
                speakerButton.setText(loudSpeaker ? "Speaker off" : "Speaker");
            }
        });

        if (callType == PortSip.INCOMING_CALL && cabDispatch.autoAnswer) {
            answer();
        }
    }

    /**
     * A SipManager call is answered through PortSip; otherwise the incoming SDK line is answered
     * as an audio call.
     */
    void answer() {
        if (PortSip.portSipInstance.current_call != null) {
            PortSip.portSipInstance.answerCall();
        } else {
            cabDispatch.answerSessionCall(cabDispatch.incomingSession, false);
        }
        answerButton.setVisibility(View.GONE);
    }

    /**
     * An SDK line still ringing in is declined with 603; a placed or answered call is hung up. The
     * line is then freed and the screen closed.
     */
    void hangUp() {
        if (PortSip.portSipInstance.current_call != null) {
            PortSip.portSipInstance.stopCall();
        } else {
            Line line = (Line) cabDispatch.getCurrentSession();
            if (line != null && line.getSessionId() != -1) {
                if (line.getRecvCallState() && !line.getSessionState()) {
                    CabDispatch.portSipSdk.rejectCall(line.getSessionId(), 603);
                } else {
                    CabDispatch.portSipSdk.hangUp(line.getSessionId());
                }
                line.reset();
            }
        }
        PortSip.portSipInstance.isCalling = false;
        finish();
    }

    @Override
    public void onInviteConnected(final boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stateText.setText(connected ? "Connected" : "Disconnected");
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }
}
