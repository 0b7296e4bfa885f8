/*
 * Sends the app's HTTP calls through one Volley RequestQueue that is static and shared by every
 * instance. The first constructor creates that queue, so an instance must exist before any request
 * is made. JSON GET and POST calls are tagged with their API code and answered through
 * successResponse or errorResponse. Both turn the result into a JSONObject and pass it, with a
 * status (1, 0 or 2) and the caller's string tag, to the instance's CallbackResponseListener. XML
 * posts and image loads bypass the listener: the first only logs its result, and the second sets
 * an ImageView.
 */
package ralleren.ncs.classes;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.TaxiPlexer;
import ralleren.regencycab.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolleyRequests {
    /**
     * Created by the first constructor and reused afterwards; every request method and clearCache
     * dereference it, so they throw NullPointerException if construction failed or never ran.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Used as the Volley tag for XML and image requests. Because these requests are tagged with an
     * object and not an int code, cancelRequestsOfTag never matches them.
     */
    Context context;

    /**
     * Receives every result from the JSON requests. It is fixed per instance, so each caller
     * builds its own HttpVolleyRequests to get its own callbacks.
     */
    private final CallbackResponseListener currentCallBackListener;



    /**
     * Posts data as an XML body. Success and failure are only written to logcat, and nothing is
     * reported to the listener.
     */
    public void xmlStringRequest(final String url, final String data){
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d("Volley", response),
                error -> Log.d("Volley", "Error: " + error.getMessage())
        )
        {
            @Override
            public byte[] getBody() {
                // Encodes with Volley's parameter encoding, which defaults to UTF-8. If data is
                // null, or the encoding is rejected, the request is sent with no body.
                byte[] body = null;
                if (data != null) {
                    try {
                        body = data.getBytes(getParamsEncoding());
                    } catch (UnsupportedEncodingException e) {
                        // body stays null
                    }
                }
                return body;
            }

            @Override
            public String getBodyContentType()
            {
                return "text/xml; charset=utf-8";
            }
        };

        // Waits 20 s per attempt and retries up to 5 times. With Volley's default multiplier of 1,
        // each timeout doubles (20, 40, 80, 160, 320, 640 s), so a silent server can hold the
        // request for about 21 minutes.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setTag(context);
        mRequestQueue.add(postRequest);
    }
    /**
     * Sets the listener and context before anything can fail, so the instance is usable whenever
     * the shared queue already exists. Any exception while building the queue is only printed,
     * which leaves mRequestQueue null.
     */
    public HttpVolleyRequests(Context context, CallbackResponseListener currentCallBackListener)
    {
        this.currentCallBackListener = currentCallBackListener;
        this.context=context;
        try {
            // Only the first instance builds the queue, using its own context; later instances
            // reuse that queue whatever context they are given.
            if(mRequestQueue == null)
            {
                // Devices below Android 6.0 (API 23) get a HurlStack built on TLSSocketFactory. If
                // the factory cannot be created, they fall back to a plain HurlStack.
                if (android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                    HurlStack hurlStack = null;
                    try {
                        hurlStack = new HurlStack(null, new TLSSocketFactory());
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                        Log.e("Volley", "Could not create new stack for TLS v1.2");
                        hurlStack = new HurlStack();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        Log.e("Volley", "Could not create new stack for TLS v1.2");
                        hurlStack = new HurlStack();
                    }
                    // The cast selects the newRequestQueue overload that takes an HttpStack.
                    mRequestQueue = Volley.newRequestQueue(context, (HttpStack) hurlStack);
                } else{
                    mRequestQueue = Volley.newRequestQueue(context);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }

    }
    /**
     * Builds the URL by appending otherDetails to the base URI of the code as is, so the caller
     * must pass an already formed and encoded suffix. The listener gets an empty string as the
     * tag.
     */
    public void getHttpResponse(final int apiNameCallCode, final String otherDetails)
    {
        String finalurl = APIs.GetURIFor(apiNameCallCode)+otherDetails;

        final JsonObjectRequest getJsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                finalurl,
                null,
                jsonObject -> successResponse(jsonObject, apiNameCallCode,""),
                volleyError -> errorResponse(volleyError,apiNameCallCode,""))  {
            @Override
            public Map<String, String> getHeaders()  {
                Map<String, String>  params = new HashMap<>();
                // Only REVERSE_GEOCODE sends headers: Basic credentials taken from the AVL_Service
                // map-service fields.
                if (APIs.REVERSE_GEOCODE==apiNameCallCode) {
                    // The credentials are read each time headers are built, so changes to those
                    // static fields apply to the next attempt.
                    String creds = String.format("%s:%s", AVL_Service.ITCMapServiceUserName, AVL_Service.ITCMapServicePassword);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", auth);
                }
                return params;
            }
        };
                // GET calls use 20 s and up to 15 retries, more than any other request here. The
                // timeout is not doubled on each retry, so an error comes after about 5 minutes.
                getJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        15,
                        0f));
        // Tagging with the API code lets cancelRequestsOfTag(apiNameCallCode) drop pending calls
        // of that kind.
        getJsonRequest.setTag(apiNameCallCode);
        mRequestQueue.add(getJsonRequest);
    }
    /**
     * Empties the cache of the shared queue, which affects the requests of every instance.
     */
    public void clearCache(){
        mRequestQueue.getCache().clear();
    }
    /**
     * Matches requests whose tag equals the boxed int. These are the GET, JSON POST and JSON-array
     * POST calls with that API code. Volley delivers no response for a cancelled request, so the
     * listener is not called for it.
     */
    public void cancelRequestsOfTag(int tag){
        mRequestQueue.cancelAll(tag);
    }

    /**
     * With both size limits at 0, Volley decodes the bitmap at full size, and the null scale type
     * is not used. On failure, the ImageView shows R.drawable.alert.
     */
    public void loadImage(String url, final ImageView imageView){
        ImageRequest request = new ImageRequest( url,
                        bitmap -> imageView.setImageBitmap(bitmap),
                        0, // Image width
                        0, // Image height
                        null,// Scale type
                        null,// Image decode configuration
                        error -> imageView.setImageResource(R.drawable.alert));
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(context);
        mRequestQueue.add(request);
    }

    /**
     * Sends keyValuePair as a URL-encoded form and expects a JSON array back. The string tag is
     * only passed back to the listener; the Volley tag is the API code.
     */
    public void postHttpForJsonArray(final String finalurl, final int apiNameCallCode, final Map<String, String> keyValuePair, boolean shouldRequestCache,  int requestRetries, final String tag)
    {
        JsonArrayRequest postJsonRequest = new JsonArrayRequest(
                Request.Method.POST,
                finalurl,
                null,
                jsonArray ->
                {
                    try {
                        // The array is wrapped under the key "Array" because successResponse takes
                        // a JSONObject. The wrapper has no "ResponseType", so successResponse adds
                        // "error" = "Unknown Reason" and reports status 2. Callers therefore read
                        // the array from that status.
                        JSONObject jsonObject = new JSONObject().put("Array",jsonArray);
                        successResponse(jsonObject, apiNameCallCode,tag);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                volleyError -> errorResponse(volleyError,apiNameCallCode,tag))  {
            @Override
            protected Map<String, String> getParams()
            {
                // URL-encodes keys and values as UTF-8. If encoding fails, it returns the caller's
                // map unencoded. A null key or value makes URLEncoder throw.
                Map<String, String>  newparams = new HashMap<>();
                try
                {
                    for(Map.Entry<String, String> map:keyValuePair.entrySet())
                    {
                        String key = URLEncoder.encode(map.getKey(),"UTF-8");
                        String value = URLEncoder.encode(map.getValue(),"UTF-8");

                        newparams.put(key, value);
                    }

                    return newparams;
                }
                catch (UnsupportedEncodingException e)
                {
                    e.getMessage();
                    e.printStackTrace();
                    return keyValuePair;
                }
            }

            // A JSON request sends its JSON body, so the form body of getParams is built here.
            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody()
            {
                StringBuilder body = new StringBuilder();
                // Joins the pairs as key=value with "&" in HashMap iteration order. For example,
                // {"a b" -> "1&2"} becomes "a+b=1%262". The encoded text is plain ASCII, so the
                // default charset of getBytes() does not change the bytes.
                for(Map.Entry<String, String> param:getParams().entrySet())
                    body.append(body.length() > 0 ? "&" : "").append(param.getKey()).append('=').append(param.getValue());
                return body.toString().getBytes();
            }
        };
        // Retries use 20 s and Volley's default multiplier, so each wait doubles from 20 s.
        postJsonRequest.setShouldCache(shouldRequestCache);
        postJsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                requestRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        postJsonRequest.setTag(apiNameCallCode);
        mRequestQueue.add(postJsonRequest);
    }

    /**
     * Adds MsgTag, DeviceNum, AffiliateId and lang to the caller's map, overwriting any of those
     * keys the caller set, so the map must be mutable. lang comes from the "AppLanguage"
     * preference, with "en" as the default. Any exception here is only printed, and then no
     * request is sent and the listener is not called.
     */
    public void postHttp(final int apiNameCallCode, Map<String, String> keyValuePair, boolean shouldRequestCache, int requestRetries, final String tag){

        try{
            String urlPath = APIs.GetURIFor(apiNameCallCode);
            keyValuePair.put("MsgTag",AVL_Service.getDateTime());
            keyValuePair.put("DeviceNum",AVL_Service.deviceID);
            keyValuePair.put("AffiliateId",CabDispatch.AFFID);
            String language=TaxiPlexer.taxiPlexer.pref.getString("AppLanguage","en");
            keyValuePair.put("lang",language);

            postHttp(urlPath,apiNameCallCode,keyValuePair,shouldRequestCache,requestRetries,tag);
        }
        catch (Exception e){
            e.getMessage();
            e.printStackTrace();
        }
    }
    /**
     * Logs the URL and the body before sending, and the request goes out even if logging fails.
     * The JSON body is built from keyValuePair, and the listener receives the caller's string tag.
     */
    public void postHttp(final String finalurl, final int apiNameCallCode, final Map<String, String> keyValuePair, boolean shouldRequestCache,  int requestRetries, final String tag)
    {
        try {
            // toString(3) indents the logged JSON by three spaces per level.
            String logMessage = finalurl +"\n"+ new JSONObject(keyValuePair).toString(3);
            Log.d("Volley Request", logMessage);
            TaxiPlexer.WriteinLogFile("Volley-"+APIs.getApiName(apiNameCallCode),"\n\n"+logMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest postJsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                finalurl,
                new JSONObject(keyValuePair),
                (JSONObject jsonObject) -> successResponse(jsonObject, apiNameCallCode,tag),
                volleyError -> errorResponse(volleyError,apiNameCallCode,tag))  {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  newparams = new HashMap<>();
                try
                {
                    for(Map.Entry<String, String> map:keyValuePair.entrySet())
                    {
                        String key = URLEncoder.encode(map.getKey(),"UTF-8");
                        String value = URLEncoder.encode(map.getValue(),"UTF-8");

                        newparams.put(key, value);
                    }
                    return newparams;
                }
                catch (UnsupportedEncodingException e)
                {
                    e.getMessage();
                    e.printStackTrace();
                    return keyValuePair;
                }
            }

            @Override
            public Map<String, String> getHeaders()  {
                Map<String, String> params = new HashMap<>();

                if (APIs.GET_SQUARE_AUTHCODE==apiNameCallCode) {
                    // Only GET_SQUARE_AUTHCODE carries a bearer header, taken from SquareSdk.bearerCode
                    // when the headers are built.
                    params.put("Authorization", "Bearer " + SquareSdk.bearerCode);
                }

                return params;
            }
        };
        postJsonRequest.setShouldCache(shouldRequestCache);
        // JSON posts wait 40 s on the first attempt, twice as long as the other requests here. The
        // wait then doubles on each retry.
        postJsonRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                requestRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        postJsonRequest.setTag(apiNameCallCode);
        mRequestQueue.add(postJsonRequest);
    }

    /**
     * Always reports status 0. A response body that is not a JSON object, such as an HTML page, is
     * reported as its text.
     */
    private void errorResponse(VolleyError error,int apiNameCallCode,final String tag)
    {
        try {
            Log.d("Volley Error", APIs.getApiName(apiNameCallCode) + "Response");

            // A response body exists only when the server answered; timeouts and failed
            // connections arrive without one.
            NetworkResponse networkResponse = error.networkResponse;
            JSONObject errorObjectfinal;
            if (networkResponse != null && networkResponse.data != null) {
                String errorBody = new String(networkResponse.data);
                JSONObject errorObject;
                try {
                    errorObject = new JSONObject(errorBody);
                } catch (JSONException e) {
                    // A body that is not a JSON object is kept as text under "message", so it
                    // takes the message branch below.
                    errorObject = new JSONObject().put("message", errorBody);
                }
                errorObjectfinal = new JSONObject();
                // The text starts as "Error <status>", and fields from the body are appended on
                // new lines. For example, a 401 with {"message":"Denied","type":"auth"} becomes
                // "Error 401\nDenied\nauth".
                errorObjectfinal.put("responseMessage","Error "+networkResponse.statusCode);
                errorObjectfinal.put("statusCode",networkResponse.statusCode);

                // Error body carrying a responseMessage
                if (errorObject.has("responseMessage")) {
                    Object responseMessage = errorObject.get("responseMessage");
                    errorObjectfinal.put("responseMessage",
                            errorObjectfinal.get("responseMessage")+"\n"+responseMessage);
                }
                // Error body carrying a message and/or type
                else if (errorObject.has("message")||errorObject.has("type")) {
                    if (errorObject.has("message")) {
                        Object responseMessage = errorObject.get("message");
                        errorObjectfinal.put("responseMessage",
                                errorObjectfinal.get("responseMessage")+"\n"+responseMessage);
                    }
                    if (errorObject.has("type")) {
                        Object responseType = errorObject.get("type");
                        errorObjectfinal.put("responseMessage",
                                errorObjectfinal.get("responseMessage")+"\n"+responseType);
                    }
                }
                // Any other error body is appended as a whole
                else {
                    errorObjectfinal.put("responseMessage",
                            errorObjectfinal.get("responseMessage")+"\n"+errorObject.toString(3));
                }

                currentCallBackListener.callbackResponseReceived(apiNameCallCode,errorObjectfinal,0,tag);
            } else {
                // Errors without a response body, e.g. timeouts and failed connections
                JSONObject errObj = new JSONObject();
                errorObjectfinal = errObj;
                // The class is compared exactly, so subclasses of these errors fall through to the
                // generic branch.
                if (error.getClass().equals(TimeoutError.class)) {
                    errObj.put("responseMessage", "Connection Timeout!!!");
                    Log.e("Exception in volley ","[Exception in HttpVolleyRequests:errorResponse:Connection Timeout!!!] \n[Connection Timeout!!!]");
                } else if (error.getClass().equals(NoConnectionError.class)) {
                    errObj.put("responseMessage", "Connection Could not be Established!!!");
                    Log.e("Exception in volley ","[Exception in HttpVolleyRequests:errorResponse:Connection Could Not Be Established!!!] \n[Connection Timeout!!!]");
                } else {
                    // If getMessage() returns null, org.json's put removes the key. The check
                    // below then fails, and the listener is not called for that error.
                    errObj.put("responseMessage", error.getMessage());
                    Log.e("Exception in volley ","[Exception in HttpVolleyRequests:errorResponse:Unknown Error!!!] \n[Connection Timeout!!!]");
                }
                if (errObj.has("responseMessage")) {
                    currentCallBackListener.callbackResponseReceived(apiNameCallCode, errObj, 0,tag);
                }
            }
            // The file log receives the object that was reported, or would have been reported, for
            // either branch.
            TaxiPlexer.WriteinLogFile("Volley-"+APIs.getApiName(apiNameCallCode),"Response:\n"+errorObjectfinal.toString(3));
        } catch (JSONException e) {
            Log.e("Exception in volley ","[Exception in HttpVolleyRequests:errorResponse] \n["+e.getMessage()+"]");
            e.printStackTrace();
        }
    }

    private void successResponse(JSONObject jsonObject,int apiNameCallCode, final String tag)
    {
        try {

            Log.d("Volley Success", APIs.getApiName(apiNameCallCode)+"Response");
            
            // Only responses that carry "ResponseType" are dispatched by type. All others are
            // reported with status 2.
            if(jsonObject.has("ResponseType"))
            {
                String ResponseType=jsonObject.getString("ResponseType");
                // For each listed type, the listener gets the code resolved from the server's
                // ResponseType and not the requested apiNameCallCode. A reply may therefore arrive
                // under a different code than the one the request was sent with. A new API needs
                // its own case here, or it reaches the listener through the default branch.
                int iResponseType=APIs.GetApiCalled(ResponseType);
                // Known response types are reported as success (1), anything else as unhandled (0)
                switch (iResponseType)
                {
                    // A ResponseType that resolves to APIs.ERROR is marked with "error" and
                    // reported as status 2 under the requested code.
                    case APIs.ERROR:
                        jsonObject.put("error","Unknown Response Received");
                        currentCallBackListener.callbackResponseReceived(apiNameCallCode,jsonObject,2,tag);
                        break;

                    case APIs.GET_ASSIGNED_AND_PENDING_TRIPS:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_ASSIGNED_AND_PENDING_TRIPS,jsonObject,1,tag);
                        break;
                    case APIs.GET_SPECIALIZED_WALL_TRIPS:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_SPECIALIZED_WALL_TRIPS,jsonObject,1,tag);
                        break;
                    case APIs.POST_UPDATE_TRIP_STATUS:
                        currentCallBackListener.callbackResponseReceived(APIs.POST_UPDATE_TRIP_STATUS,jsonObject,1,tag);
                        break;
                    case APIs.GET_FETCH_GENERAL_SETTINGS:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_FETCH_GENERAL_SETTINGS,jsonObject,1,tag);
                        break;
                    case APIs.GET_CANNED_MESSAGES:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_CANNED_MESSAGES,jsonObject,1,tag);
                        break;
                    case APIs.PAYMENT_REQUIRED_ON_APP:
                        currentCallBackListener.callbackResponseReceived(APIs.PAYMENT_REQUIRED_ON_APP,jsonObject,1,tag);
                        break;
                    case APIs.GET_CLASS_OF_SERVICE_RATES:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_CLASS_OF_SERVICE_RATES,jsonObject,1,tag);
                        break;
                    case APIs.GET_MANIFEST_SUMMARY_INFO:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_MANIFEST_SUMMARY_INFO,jsonObject,1,tag);
                        break;
                    case APIs.LogMeterActionsFromDevice:
                        currentCallBackListener.callbackResponseReceived(APIs.LogMeterActionsFromDevice,jsonObject,1,tag);
                        break;
                    case APIs.GET_CREDIT_CARD_PROCESSING_COMPANY:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_CREDIT_CARD_PROCESSING_COMPANY,jsonObject,1,tag);
                        break;
                    case APIs.GET_CREDIT_CARD_MAPPINGS:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_CREDIT_CARD_MAPPINGS,jsonObject,1,tag);
                        break;
                    case APIs.POST_AVL:
                        currentCallBackListener.callbackResponseReceived(APIs.POST_AVL,jsonObject,1,tag);
                        break;
                    case APIs.SEND_TRIP_EMAIL_TO_CUSTOMER:
                        currentCallBackListener.callbackResponseReceived(APIs.SEND_TRIP_EMAIL_TO_CUSTOMER,jsonObject,1,tag);
                        break;
                    case APIs.GET_HARDWARE_ADDRESSES:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_HARDWARE_ADDRESSES,jsonObject,1,tag);
                        break;
                    case APIs.GET_SQUARE_AUTHCODE:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_SQUARE_AUTHCODE,jsonObject,1,tag);
                        break;
                    case APIs.GET_TRIP_RECEIPTS:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_TRIP_RECEIPTS,jsonObject,1,tag);
                        break;
                    case APIs.REVERSE_GEOCODE:
                        currentCallBackListener.callbackResponseReceived(APIs.REVERSE_GEOCODE,jsonObject,1,tag);
                        break;
                    case APIs.BANNER_STATUS_UPDATE:
                        currentCallBackListener.callbackResponseReceived(APIs.BANNER_STATUS_UPDATE,jsonObject,1,tag);
                        break;
                    case APIs.GET_AFFILIATES:
                        currentCallBackListener.callbackResponseReceived(APIs.GET_AFFILIATES,jsonObject,1,tag);
                        break;
                    case APIs.GetPaymentTypeIconLinks:
                        currentCallBackListener.callbackResponseReceived(APIs.GetPaymentTypeIconLinks,jsonObject,1,tag);
                        break;
                    case APIs.AddEmergencyMsgFromDevice:
                        currentCallBackListener.callbackResponseReceived(APIs.AddEmergencyMsgFromDevice,jsonObject,1,tag);
                        break;
                    case APIs.PROCESS_MJM_INQUIRY:
                        currentCallBackListener.callbackResponseReceived(APIs.PROCESS_MJM_INQUIRY,jsonObject,1,tag);
                        break;
                    case APIs.PROCESS_MJM_SALE:
                        currentCallBackListener.callbackResponseReceived(APIs.PROCESS_MJM_SALE,jsonObject,1,tag);
                        break;
                    case APIs.PROCESS_SLIMCD_SALE:
                        currentCallBackListener.callbackResponseReceived(APIs.PROCESS_SLIMCD_SALE,jsonObject,1,tag);
                        break;
                    case APIs.PROCESS_SLIMCD_TIPEDIT:
                        currentCallBackListener.callbackResponseReceived(APIs.PROCESS_SLIMCD_TIPEDIT,jsonObject,1,tag);
                        break;
                    default:
                        currentCallBackListener.callbackResponseReceived(apiNameCallCode,jsonObject,0,tag);
                }
            }
            else
            {
                // Any "error" text the server already sent is kept; "Unknown Reason" is added only
                // when none is present.
                if(!jsonObject.has("error"))
                {
                    jsonObject.put("error", "Unknown Reason");
                }
                currentCallBackListener.callbackResponseReceived(apiNameCallCode,jsonObject,2,tag);
            }

            // Logged after the callback, so the file shows any "error" field added above.
            TaxiPlexer.WriteinLogFile("Volley-"+APIs.getApiName(apiNameCallCode),"Response:\n"+jsonObject.toString(3));
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Returns the string under key in json. It returns null when json does not parse or the key is
     * missing, because getString throws JSONException in both cases.
     */
    private String trimMessage(String json, String key){
        String trimmedString = null;
        try{
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch(JSONException e){
            e.getMessage();
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }
}
