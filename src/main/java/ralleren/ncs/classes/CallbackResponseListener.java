package ralleren.ncs.classes;

import org.json.JSONObject;

/**
 * Receives the replies of HttpVolleyRequests: the call code, the reply, the status (1 reply,
 * 2 unknown type, 0 error) and the request's tag.
 */
public interface CallbackResponseListener {

    void callbackResponseReceived(int code, JSONObject json, int status, String tag);
}
