/*
 * Drives the driver's main screen. onCreate loads the settings and registers this activity as
 * message listener and service-status listener. It then starts and binds the AVL service, starts
 * the optional SIP, back-seat and card-reader parts, and requests the wall trips and the
 * class-of-service rates. Every server reply arrives in callbackResponseReceived, which uses the
 * request code to fill the wall list or the rate table, or to open a list dialog. The meter, the
 * extras dialog and card payment all work on the static currentTrip, so the fare the meter writes
 * plus the chosen extras is what a card sale charges.
 */
package ralleren.ncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ingenico.mpos.sdk.Ingenico;
import com.ingenico.mpos.sdk.callbacks.DeviceSearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.ncs.adapters.CannedMessagesAdapter;
import ralleren.ncs.adapters.ExtrasListAdapter;
import ralleren.ncs.adapters.ManifestWallTripAdapter;
import ralleren.ncs.adapters.TransactionAdapter;
import ralleren.ncs.adapters.WallTripAdapter;
import ralleren.ncs.classes.APIs;
import ralleren.ncs.classes.CallbackResponseListener;
import ralleren.ncs.classes.ClassOfService;
import ralleren.ncs.classes.ExtrasItem;
import ralleren.ncs.classes.HttpVolleyRequests;
import ralleren.ncs.classes.IngenicoSdk;
import ralleren.ncs.sip.PortSip;
import ralleren.ncs.softmeter.OBDII_Bluetooth;
import ralleren.ncs.softmeter.Softmeter;
import ralleren.regencycab.BuildConfig;
import ralleren.regencycab.R;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The driver's main screen: the PTT button, the meter panel and the wall of trip offers. It is the
 * listener of every server reply it asks for.
 */
public class TaxiPlexer extends Activity implements CallbackResponseListener, IAVLServiceStatusListener, IMessageListener {
    /**
     * Set in onCreate to the newest instance; WriteinLogFile falls back to it when
     * CabDispatch.getContext returns null.
     */
    public static TaxiPlexer taxiPlexer;
    public static boolean ALLOW_SETTINGS_ACCESS = false;
    public static float labelFont = 16;
    public static float miscFont = 14;
    /**
     * Shared by the meter callback, the extras dialog and the card sale. Being static, it outlives
     * the activity, so a new TaxiPlexer keeps the previous trip.
     */
    public static Trip currentTrip = new Trip();
    /**
     * Mirrors currentTrip.Extras after each applyExtras, as a two-decimal string.
     */
    public static String MeterExtras = "0.00";
    public static MeterStatusImage floatingImage;
    /**
     * Server date format; "000000 01011900" stands for no pickup time.
     */
    public static final SimpleDateFormat MRMS_DateFormat = new SimpleDateFormat("HHmmss ddMMyyyy", Locale.US);
    /**
     * Loaded on each onCreate from the assets path through CabDispatch.getFont.
     */
    public static Typeface _Jameel_Noori_Nastaleeq_Kasheeda;

    static final int PERMISSIONS_REQUEST = 1;
    /**
     * Item ids passed to menu.add and matched in onOptionsItemSelected; they only need to be
     * distinct from each other.
     */
    static final int MENU_MANIFESTS = 1, MENU_MESSAGES = 2, MENU_RECEIPTS = 3, MENU_OBD = 4,
            MENU_CARD_READER = 5, MENU_READER_SETUP = 6;

    public SharedPreferences pref;
    public IAVL_Service avlService;
    public HttpVolleyRequests http;
    public Softmeter softmeter;
    public OBDII_Bluetooth obd;
    public IngenicoSdk ingenicoSdk;
    public TextToSpeech tts;
    /**
     * The list behind wallAdapter. It is emptied and refilled in place on each wall reply, so the
     * adapter keeps the same list object.
     */
    public final ArrayList<WallTrip> wallTrips = new ArrayList<WallTrip>();
    public final ArrayList<Trip> localTrips = new ArrayList<Trip>();
    /**
     * Keyed by each rate's _TieredRange and sorted ascending. A second rate with the same range
     * replaces the earlier one. The soft meter receives this map.
     */
    public final TreeMap<Float, ClassOfService> tieredRates = new TreeMap<Float, ClassOfService>();

    public boolean IS_DEVICE_TYPE_450 = true;
    public Device selectedBluetoothDevice;
    /**
     * Set to true before the Reader setup login; payByCard sets it to false before its own login.
     */
    public boolean isDeviceSetupCall = false;
    /**
     * Checked together with ingenicoSdk.isIngenicoLogin in payByCard; only when both are true does
     * a payment skip the login.
     */
    public boolean IS_SESSION_MAINTAINED = false;
    public boolean IS_PREPAID_CARD_REQUEST = false;

    CabDispatch cabDispatch;
    WallTripAdapter wallAdapter;
    Button pttButton, meterButton;
    TextView fareText;

    /**
     * A trip as the meter, extras and card payment see it.
     */
    public static class Trip {
        public String tripNumber = "0";
        public double fare = 0;
        /**
         * Each extra holds the amount applied, with 0 meaning not chosen; showExtrasDialog then
         * offers the configured default instead.
         */
        public float tollAmount, airportFee, dispatchFee, snowEmergency;
        /**
         * The sum of the four extras as a two-decimal string; ingenicoCardSaleTransRequest parses
         * it with Double.parseDouble.
         */
        public String Extras = "0.00";
    }

    /**
     * The meter-status image: one picture while the meter is free, another while it freezes.
     */
    public static class MeterStatusImage {
        final ImageView image;

        MeterStatusImage(ImageView image) {
            this.image = image;
        }

        /**
         * true shows the free picture, false the frozen one.
         */
        public void changeMeterStatus(boolean free) {
            image.setImageResource(free ? R.drawable.meter_status_free : R.drawable.meter_status_frozen);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that static helpers reaching taxiPlexer work for the rest of onCreate.
        taxiPlexer = this;
        cabDispatch = (CabDispatch) getApplication();
        pref = getSharedPreferences("AVLPrefsFile", MODE_PRIVATE);
        // Loaded here too because startService below runs later, so the service's own onCreate may
        // not yet have read the settings this screen uses.
        AVL_Service.loadSettings(this, pref);
        // Registered under the simple class name, so a recreated activity replaces the old entry;
        // onDestroy removes it by the same key.
        AVL_Service.msg_listeners.put(getClass().getSimpleName(), this);
        // Becomes the handler for every thread in the process that has none of its own, not just
        // for this screen's threads.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        setContentView(R.layout.main);
        _Jameel_Noori_Nastaleeq_Kasheeda = CabDispatch.getFont(this, "fonts/Jameel_Noori_Nastaleeq_Kasheeda.ttf");
        pttButton = findViewById(R.id.pttButton);
        meterButton = findViewById(R.id.meterButton);
        fareText = findViewById(R.id.fareText);
        floatingImage = new MeterStatusImage(findViewById(R.id.floatingImage));
        wallAdapter = new WallTripAdapter(this, R.layout.wall_row, wallTrips, miscFont);
        ListView wallList = findViewById(R.id.wallList);
        wallList.setAdapter(wallAdapter);
        // A long press calls that row's customer. Returning true consumes the event, so no click
        // follows it.
        wallList.setOnItemLongClickListener((parent, view, position, id) -> {
            callCustomer(wallTrips.get(position));
            return true;
        });
        pttButton.setOnClickListener(v -> pttPressed());
        meterButton.setOnClickListener(v -> toggleMeter());
        findViewById(R.id.extrasButton).setOnClickListener(v -> showExtrasDialog());
        findViewById(R.id.payByCardButton).setOnClickListener(v -> payByCard());

        // The SDK check must come first because allPermissionsGranted calls API 23 methods. The
        // dialog's result returns with request code PERMISSIONS_REQUEST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !allPermissionsGranted())
            startActivityForResult(new Intent(this, PermissionsDialog.class), PERMISSIONS_REQUEST);

        // Added before bindService so that networkServiceStarted can receive the binder once the
        // connection is made.
        cabDispatch.addNetworkServiceStatusListener(this);
        // The service is started as well as bound, so it does not depend on this binding alone to
        // stay alive.
        startService(CabDispatch.AvlServiceIntent);
        bindService(CabDispatch.AvlServiceIntent, CabDispatch.avl_service_connection, BIND_AUTO_CREATE);
        cabDispatch.startTaxiRideService();
        // Follows the ITCBackSeat preference, which defaults to the ShowSDBackSeatOnStatus setting
        // loaded above.
        if (pref.getBoolean("ITCBackSeat", AVL_Service.ShowSDBackSeatOnStatus))
            cabDispatch.startBackSeatService();
        if (BuildConfig.IS_SIP_SUPPORTED)
            cabDispatch.initialize_PortSIP();
        // Creates the PortSip instance that pttPressed and callCustomer use; both show "Sip is not
        // enabled." while it is null.
        if (AVL_Service.SDEnableAsteriskExtension)
            PortSip.portSipInstance = new PortSip(this);
        // ingenicoSdk stays null when the Ingenico preference is off; payByCard and the two reader
        // menu items check for that.
        if (pref.getBoolean("Ingenico", false))
            ingenicoSdk = new IngenicoSdk(this);
        tts = new TextToSpeech(this, status -> { });

        // This activity is the listener, so both replies below come back through
        // callbackResponseReceived, matched by their request codes.
        http = new HttpVolleyRequests(this, this);
        http.postHttp(APIs.GET_SPECIALIZED_WALL_TRIPS, requestParams(), false, 0, "");
        http.postHttp(APIs.GET_CLASS_OF_SERVICE_RATES, requestParams(), false, 0, "");
        // Paints the PTT button from the SIP state as it stands at this moment.
        pttButtonCustomView();
    }

    @Override
    protected void onDestroy() {
        // Undoes the two registrations made in onCreate before the speech engine is released.
        cabDispatch.removeNetworkServiceStatusListener(this);
        AVL_Service.msg_listeners.remove(getClass().getSimpleName());
        // Releases the speech engine; tts must not be used after this.
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * The permissions that PermissionsDialog asks for, overlay access among them, and write-settings
     * access when the back seat is on.
     */
    boolean allPermissionsGranted() {
        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.USE_SIP};
        // Returns false as soon as any one permission is missing.
        for (String permission : permissions) {
            if (!AVL_Service.isPermissionAvailable(this, permission))
                return false;
        }
        // Overlay access is always required, but write-settings access only when the back seat is
        // on. With the back seat off, the canWrite result does not matter.
        return Settings.canDrawOverlays(this) && (Settings.System.canWrite(this)
                || !pref.getBoolean("ITCBackSeat", AVL_Service.ShowSDBackSeatOnStatus));
    }

    /**
     * Appends the text to the tag's own file in the app's files folder. It needs no activity, only
     * the application that CabDispatch keeps.
     */
    public static synchronized void WriteinLogFile(String tag, String text) {
        // Falls back to the activity when CabDispatch has no context yet.
        Context context = CabDispatch.getContext() != null ? CabDispatch.getContext() : taxiPlexer;
        // With no context at all, the text is dropped.
        if (context == null)
            return;
        // Opened in append mode and closed by try-with-resources on each call. The method is
        // synchronized on the class, so writes to any tag's file never overlap.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), tag + ".txt"), true)) {
            writer.write(text + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An offer shows the street without its house number: "12 Main St, Springfield" gives
     * "Main St, Springfield".
     */
    public static String formatAddressOnOffer(String address) {
        // The pattern removes leading digits, one optional letter and the space after them, so
        // "12B Oak Ave" gives "Oak Ave". An address with no leading number is only trimmed.
        return address == null ? "" : address.trim().replaceFirst("^\\d+[A-Za-z]?\\s+", "");
    }

    public void exceptionToast(final String text) {
        // Posted to the UI thread so that callbacks from background threads can call it.
        runOnUiThread(() -> Toast.makeText(TaxiPlexer.this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public void exception(String message) {
        // Each message is appended to Exception.txt with a millisecond timestamp, then toasted.
        WriteinLogFile("Exception", AVL_Service.get_HHMMSSsss() + " " + message);
        exceptionToast(message);
    }

    @Override
    public void networkServiceStarted(IAVL_Service service) {
        // Stores the binder that CabDispatch passes once the service is bound; avlService stays
        // null until then.
        avlService = service;
    }

    /**
     * Shows on the PTT button whether the SIP extension is registered.
     */
    public void pttButtonCustomView() {
        runOnUiThread(() -> {
            // Counts as online if either SIP path is up: the CabDispatch one or a registered
            // PortSip instance.
            boolean online = cabDispatch.isSipOnline()
                    || (PortSip.portSipInstance != null && PortSip.portSipInstance.isSipRegistered);
            pttButton.setText(online ? "PTT" : "PTT (offline)");
            pttButton.setTextColor(Color.WHITE);
            pttButton.setBackgroundColor(online ? Color.rgb(46, 125, 50) : Color.DKGRAY);
        });
    }

    /**
     * No translation service is reachable here, so the text is spoken as given.
     */
    public void translateFromGoogleAndSpeak(String text, int queueMode) {
        // The text also serves as the utterance id. queueMode is the caller's TextToSpeech queue
        // mode, such as QUEUE_ADD or QUEUE_FLUSH.
        tts.speak(text, queueMode, null, text);
    }

    public void setLoudSpeaker(boolean on) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
    }

    Map<String, String> requestParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Each request on this screen starts from these two ids; "0" is sent for a driver or
        // vehicle that was never saved.
        params.put("DriverID", pref.getString("DriverID", "0"));
        params.put("VehicleID", pref.getString("VehicleID", "0"));
        return params;
    }

    public void sendFareBreakdown(Trip trip) {
        Map<String, String> params = requestParams();
        params.put("TripNumber", trip.tripNumber);
        // Locale.US keeps a dot as the decimal separator, so a fare of 12.5 is sent as "12.50".
        params.put("Fare", String.format(Locale.US, "%.2f", trip.fare));
        // Already a two-decimal string, made by applyExtras.
        params.put("Extras", trip.Extras);
        params.put("TollAmount", String.format(Locale.US, "%.2f", trip.tollAmount));
        params.put("AirportFee", String.format(Locale.US, "%.2f", trip.airportFee));
        params.put("DispatchFee", String.format(Locale.US, "%.2f", trip.dispatchFee));
        params.put("SnowEmergency", String.format(Locale.US, "%.2f", trip.snowEmergency));
        http.postHttp(APIs.UPDATE_FARE_BREAKDOWN, params, false, 0, "");
    }

    /**
     * Replaces the trip with the same number in the local list, or adds it.
     */
    public void updateLocalTripList(Trip trip) {
        // Matches on the tripNumber string; the first match is replaced by the given object.
        for (int i = 0; i < localTrips.size(); i++) {
            if (localTrips.get(i).tripNumber.equals(trip.tripNumber)) {
                localTrips.set(i, trip);
                return;
            }
        }
        localTrips.add(trip);
    }

    /**
     * Keeps at most two digits after the decimal point: "12.345" gives "12.34".
     */
    public String getFormattedValue(String value) {
        // Truncates rather than rounds, so "12.349" gives "12.34". Text such as "12.3" or "12"
        // comes back unchanged.
        int dot = value.indexOf('.');
        if (dot >= 0 && value.length() > dot + 3)
            return value.substring(0, dot + 3);
        return value;
    }

    /**
     * True only when the trip has a real pickup time that has already passed. The no-time value,
     * or a trip number not on the wall, gives false.
     */
    public boolean IsSelectedTripTimeExpired(String tripNumber) {
        for (WallTrip trip : wallTrips) {
            if (trip.tripNumber.equals(tripNumber))
                return !MRMS_DateFormat.format(trip.PUTime).equals("000000 01011900")
                        && trip.PUTime.before(new Date());
        }
        return false;
    }

    @Override
    public void callbackResponseReceived(int code, JSONObject json, int status, String tag) {
        try {
            // Status 0 without a responseMessage is a reply of a type this screen doesn't handle.
            if (status == 0) {
                if (json.has("responseMessage"))
                    exceptionToast(json.getString("responseMessage"));
                return;
            }
            // Any other status shows the reply's error field; optString gives an empty toast when
            // the field is absent.
            if (status != 1) {
                exceptionToast(json.optString("error"));
                return;
            }
            switch (code) {
                // The whole wall is replaced before the adapter is told. A reply without a Trips
                // array throws JSONException, which the catch below handles.
                case APIs.GET_SPECIALIZED_WALL_TRIPS:
                    wallTrips.clear();
                    JSONArray trips = json.getJSONArray("Trips");
                    for (int i = 0; i < trips.length(); i++) {
                        WallTrip trip = new WallTrip();
                        trip.fromJSON(trips.getJSONObject(i));
                        wallTrips.add(trip);
                    }
                    wallAdapter.notifyDataSetChanged();
                    break;
                case APIs.GET_CLASS_OF_SERVICE_RATES:
                    // Rebuilt from nothing on each reply; rows that share a _TieredRange keep only
                    // the last one.
                    tieredRates.clear();
                    JSONArray rates = json.getJSONArray("Rates");
                    for (int i = 0; i < rates.length(); i++) {
                        ClassOfService rate = classOfServiceFromJSON(rates.getJSONObject(i));
                        tieredRates.put(rate._TieredRange, rate);
                    }
                    break;
                // Manifests, messages and receipts are not stored; each reply only opens a dialog
                // listing its rows.
                case APIs.GET_MANIFEST_SUMMARY_INFO:
                    ArrayList<ManifestWallTrip> manifests = new ArrayList<ManifestWallTrip>();
                    JSONArray manifestRows = json.getJSONArray("Manifests");
                    for (int i = 0; i < manifestRows.length(); i++) {
                        ManifestWallTrip manifest = new ManifestWallTrip();
                        manifest.fromJSON(manifestRows.getJSONObject(i));
                        manifests.add(manifest);
                    }
                    showList("Manifests", new ManifestWallTripAdapter(this, R.layout.manifestwall_row, manifests));
                    break;
                case APIs.GET_CANNED_MESSAGES:
                    ArrayList<CannedMessage> messages = new ArrayList<CannedMessage>();
                    JSONArray messageRows = json.getJSONArray("Messages");
                    for (int i = 0; i < messageRows.length(); i++) {
                        CannedMessage message = new CannedMessage();
                        message.fromJSON(messageRows.getJSONObject(i));
                        messages.add(message);
                    }
                    showList("Messages", new CannedMessagesAdapter(this, R.layout.message_row, messages));
                    break;
                case APIs.GET_TRIP_RECEIPTS:
                    ArrayList<TransactionRow> transactions = new ArrayList<TransactionRow>();
                    JSONArray transactionRows = json.getJSONArray("Transactions");
                    for (int i = 0; i < transactionRows.length(); i++) {
                        TransactionRow transaction = new TransactionRow();
                        transaction.fromJSON(transactionRows.getJSONObject(i));
                        transactions.add(transaction);
                    }
                    showList("Receipts", new TransactionAdapter(this, R.layout.transactionrow, transactions));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            exceptionToast("[Exception in TaxiPlexer:callbackResponseReceived] \n[" + e.getMessage() + "]");
        }
    }

    /**
     * Fills a ClassOfService from a reply whose keys are its field names.
     */
    static ClassOfService classOfServiceFromJSON(JSONObject obj) throws Exception {
        ClassOfService rate = new ClassOfService();
        // getFields returns public fields only, inherited ones included. Each present key is read
        // with the getter that matches the field's type, so a float field takes the JSON double
        // narrowed, e.g. 2.75 becomes 2.75f.
        for (Field field : ClassOfService.class.getFields()) {
            // An absent key leaves the field at the value new ClassOfService() gave it.
            if (!obj.has(field.getName()))
                continue;
            if (field.getType() == float.class)
                field.setFloat(rate, (float) obj.getDouble(field.getName()));
            else if (field.getType() == double.class)
                field.setDouble(rate, obj.getDouble(field.getName()));
            else if (field.getType() == boolean.class)
                field.setBoolean(rate, obj.getBoolean(field.getName()));
            else
                field.set(rate, obj.getString(field.getName()));
        }
        return rate;
    }

    void showList(String title, ArrayAdapter<?> adapter) {
        // No item listener is given, so tapping a row does nothing; the Close button dismisses the
        // dialog.
        new AlertDialog.Builder(this).setTitle(title).setAdapter(adapter, null)
                .setNegativeButton("Close", null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_MANIFESTS, 0, "Manifests");
        menu.add(Menu.NONE, MENU_MESSAGES, 1, "Messages");
        menu.add(Menu.NONE, MENU_RECEIPTS, 2, "Receipts");
        menu.add(Menu.NONE, MENU_OBD, 3, "OBD");
        menu.add(Menu.NONE, MENU_CARD_READER, 4, "Card reader");
        menu.add(Menu.NONE, MENU_READER_SETUP, 5, "Reader setup");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The three list items only send a request; the matching dialog opens when the reply
            // reaches callbackResponseReceived.
            case MENU_MANIFESTS:
                http.postHttp(APIs.GET_MANIFEST_SUMMARY_INFO, requestParams(), false, 0, "");
                return true;
            case MENU_MESSAGES:
                http.postHttp(APIs.GET_CANNED_MESSAGES, requestParams(), false, 0, "");
                return true;
            case MENU_RECEIPTS:
                http.postHttp(APIs.GET_TRIP_RECEIPTS, requestParams(), false, 0, "");
                return true;
            case MENU_OBD:
                startObd();
                return true;
            case MENU_CARD_READER:
                // Checked because ingenicoSdk exists only when the Ingenico preference was on at
                // onCreate.
                if (ingenicoSdk == null)
                    exceptionToast("The card reader is off.");
                else
                    ingenicoSdk.setupRoamSDK(CommunicationType.Bluetooth, DeviceType.RP450c, true);
                return true;
            case MENU_READER_SETUP:
                if (ingenicoSdk == null) {
                    exceptionToast("The card reader is off.");
                    return true;
                }
                // Marks this login as a setup; payByCard clears the mark before its own login.
                isDeviceSetupCall = true;
                ingenicoLogin();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //region soft meter, extras and OBD
    void toggleMeter() {
        // The meter is on exactly while softmeter is non-null. Each toggle either builds a fresh
        // meter or finishes the current one and drops it.
        if (softmeter == null) {
            // With no rates received yet, one default ClassOfService covering every range up to
            // Float.MAX_VALUE is used. It stays in tieredRates until the next rates reply clears
            // the map.
            if (tieredRates.isEmpty())
                tieredRates.put(Float.MAX_VALUE, new ClassOfService());
            softmeter = new Softmeter(currentTrip.tripNumber, tieredRates, AVL_Service.SDUnitOfCurrency,
                    AVL_Service.SDUnitOfDistance);
            // Posted with runOnUiThread so that fareText and currentTrip.fare are touched only on
            // the UI thread, whatever thread the meter calls back on. With the default currency, a
            // fare of 8.5 shows "$8.50".
            softmeter.setFareUpdateCallback((tripNumber, fare, distance, time, miles) -> runOnUiThread(() -> {
                currentTrip.fare = fare;
                fareText.setText(AVL_Service.SDUnitOfCurrency + String.format(Locale.US, "%.2f", fare));
            }));
            // The flag and callback are set before startFareCalculation, so the meter is marked on
            // and can report from the start.
            softmeter.isSoftMeterMON = true;
            softmeter.startFareCalculation();
            meterButton.setText("Meter off");
        } else {
            // finish runs before the reference is dropped; the last fare stays in
            // currentTrip.fare.
            softmeter.finish();
            softmeter = null;
            meterButton.setText("Meter");
        }
    }

    void showExtrasDialog() {
        final ArrayList<ExtrasItem> items = new ArrayList<ExtrasItem>();
        // An amount already on the trip wins; 0 or less falls back to the configured default. For
        // example, a trip toll of 0 with SDTollAmount 2.5 offers 2.5.
        items.add(new ExtrasItem("Toll", currentTrip.tollAmount > 0 ? currentTrip.tollAmount : AVL_Service.SDTollAmount));
        items.add(new ExtrasItem("Airport", currentTrip.airportFee > 0 ? currentTrip.airportFee : AVL_Service.SDAirportFee));
        items.add(new ExtrasItem("Dispatch", currentTrip.dispatchFee > 0 ? currentTrip.dispatchFee : AVL_Service.SDDispatchFee));
        items.add(new ExtrasItem("Snow", currentTrip.snowEmergency > 0 ? currentTrip.snowEmergency : AVL_Service.SDSnowEmergencyFee));
        new AlertDialog.Builder(this).setTitle("Extras")
                .setAdapter(new ExtrasListAdapter(this, currentTrip, items), null)
                .setPositiveButton("OK", (dialog, which) -> applyExtras(items))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Writes the checked prices into the current trip and their sum into its extras.
     */
    void applyExtras(List<ExtrasItem> items) {
        // Items are read by index in the order showExtrasDialog added them: toll, airport,
        // dispatch, snow. Changing that order mismatches every fee.
        currentTrip.tollAmount = items.get(0).isChecked ? items.get(0)._price : 0f;
        currentTrip.airportFee = items.get(1).isChecked ? items.get(1)._price : 0f;
        currentTrip.dispatchFee = items.get(2).isChecked ? items.get(2)._price : 0f;
        currentTrip.snowEmergency = items.get(3).isChecked ? items.get(3)._price : 0f;
        // For example, toll 2.50 and airport 5.00 checked, the rest unchecked, give Extras "7.50".
        float sum = currentTrip.tollAmount + currentTrip.airportFee + currentTrip.dispatchFee + currentTrip.snowEmergency;
        currentTrip.Extras = MeterExtras = String.format(Locale.US, "%.2f", sum);
        // Sent to the server and stored locally on every OK, even when nothing changed.
        sendFareBreakdown(currentTrip);
        updateLocalTripList(currentTrip);
    }

    /**
     * Starts reading speed from the bonded Bluetooth device whose name holds "OBD"; the distance it
     * reports runs the soft meter.
     */
    void startObd() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Uses the first bonded device whose name contains "OBD"; a device with a null name is
            // skipped.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getName() != null && device.getName().contains("OBD")) {
                    // A running OBD reader is cancelled before being replaced, so only the new
                    // reader's callback is registered from here.
                    if (obd != null)
                        obd.cancel();
                    obd = new OBDII_Bluetooth(this, device, AVL_Service.SDUnitOfDistance);
                    obd.setBluetoothConnectionCallback(new OBDII_Bluetooth.OBDEventsCallback() {
                        @Override
                        public void onDistanceTravelled(double distance, double speed, double totalDistance) {
                            // Distance reaches the meter only while it is on; readings taken while
                            // it is off are dropped.
                            if (softmeter != null)
                                softmeter.setDeltaDistance((float) distance);
                        }

                        @Override
                        public void onConnectionStatusChange(boolean isConnected, boolean isOBDConnected, BluetoothDevice mmdevice) {
                            // Three messages: full OBD link, adapter only, or disconnected.
                            exceptionToast(isOBDConnected ? "OBD connected" : isConnected ? "OBD adapter connected" : "OBD disconnected");
                        }
                    });
                    obd.start();
                    return;
                }
            }
        }
        // Reached when there is no Bluetooth adapter or no bonded name matches.
        exceptionToast("No paired OBD device.");
    }
    //endregion

    //region SIP calls
    void pttPressed() {
        PortSip portSip = PortSip.portSipInstance;
        // With the PortSip SDK present, PTT goes through pttCall. Otherwise the button hangs up an
        // active call, or else dials the dispatcher, so it toggles a call.
        if (portSip == null)
            exceptionToast("Sip is not enabled.");
        else if (CabDispatch.portSipSdk != null)
            portSip.pttCall();
        else if (portSip.current_call != null && portSip.current_call.isInCall())
            portSip.stopCall();
        else
            portSip.makeCallToDispatcher();
    }

    void callCustomer(WallTrip trip) {
        PortSip portSip = PortSip.portSipInstance;
        if (portSip == null)
            exceptionToast("Sip is not enabled.");
        else if (CabDispatch.portSipSdk != null)
            portSip.driverToCustomerCall(trip.PhoneNumber);
        else
            portSip.makeCallToCustomer(trip.PhoneNumber, trip.CustomerName);
    }
    //endregion

    //region card reader
    public boolean isPaired(Device device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                // Compares the reader's identifier with each bonded address ignoring case, so
                // upper- and lower-case hex forms match.
                if (bonded.getAddress().equalsIgnoreCase(device.getIdentifier()))
                    return true;
            }
        }
        return false;
    }

    public void showIngenicoBluetoothDevicesDialog() {
        final List<Device> readers = new ArrayList<Device>();
        Ingenico.getInstance().device().search(this, new DeviceSearchListener() {
            @Override
            public void onDeviceDiscovered(Device device) {
                // Devices are collected for the whole search, and the choice is offered only when
                // discovery completes.
                readers.add(device);
            }

            @Override
            public void onDiscoveryComplete() {
                if (readers.isEmpty()) {
                    exceptionToast("No card reader found.");
                    return;
                }
                String[] names = new String[readers.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = readers.get(i).getName();
                // which indexes names and readers alike, because both were filled in the same
                // order.
                new AlertDialog.Builder(TaxiPlexer.this).setTitle("Card readers").setItems(names, (dialog, which) -> {
                    selectedBluetoothDevice = readers.get(which);
                    ingenicoSdk.connectToBluetoothReader(selectedBluetoothDevice);
                }).show();
            }
        });
    }

    void payByCard() {
        if (ingenicoSdk == null) {
            exceptionToast("The card reader is off.");
            return;
        }
        isDeviceSetupCall = false;
        // A sale goes straight through only when a session is kept and the reader is logged in;
        // otherwise this method only starts a login.
        if (IS_SESSION_MAINTAINED && ingenicoSdk.isIngenicoLogin)
            ingenicoCardSaleTransRequest();
        else
            ingenicoLogin();
    }

    /**
     * Logs in to the reader with the credentials kept in the preferences.
     */
    void ingenicoLogin() {
        // Empty strings are sent when no credentials are saved.
        final String user = pref.getString("USER_NAME", "");
        Ingenico.getInstance().user().login(user, pref.getString("USER_PASSWORD", ""), responseCode -> {
            // Response code 0 counts as success here and in the other reader callbacks in this
            // class.
            if (responseCode == 0) {
                ingenicoSdk.isIngenicoLogin = true;
                ingenicoSdk.loginSuccess(user);
            } else
                exceptionToast("Login failed: " + ingenicoSdk.getResponseCodeString(responseCode));
        });
    }

    public void doIngenicoDeviceSetup() {
        Ingenico.getInstance().device().setup(responseCode -> exceptionToast(responseCode == 0
                ? "Device setup successful" : "Device setup failed: " + ingenicoSdk.getResponseCodeString(responseCode)));
    }

    /**
     * Charges the current trip's fare and extras, in cents, to the card in the reader.
     */
    public void ingenicoCardSaleTransRequest() {
        // Fare plus extras in cents, rounded to the nearest cent. For example, fare 10.006 with
        // Extras "2.50" gives 1250.6, which becomes 1251. Extras must parse as a number.
        int total = (int) Math.round((currentTrip.fare + Double.parseDouble(currentTrip.Extras)) * 100);
        Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(
                ingenicoSdk.getCardSaleTransactionRequest("USD", total, total, 0, "", 0), (responseCode, response) -> {
                    exceptionToast(ingenicoSdk.getResponseCodeString(responseCode));
                    // Only a sale with response code 0 is recorded against the current trip
                    // number.
                    if (responseCode == 0)
                        ingenicoSdk.updateTransaction(response.getTransactionId(), currentTrip.tripNumber);
                });
    }

    /**
     * Reads the prepaid card's track data from the reader and asks the server about that card.
     */
    public void decryptedTrackDataRequest() {
        Ingenico.getInstance().device().readCardData((responseCode, trackData) -> {
            // On a successful read, the track data goes out with the driver and vehicle ids; the
            // reply comes back through callbackResponseReceived under PROCESS_MJM_INQUIRY.
            if (responseCode == 0) {
                Map<String, String> params = requestParams();
                params.put("TrackData", trackData);
                http.postHttp(APIs.PROCESS_MJM_INQUIRY, params, false, 0, "");
            } else
                exceptionToast(ingenicoSdk.getResponseCodeString(responseCode));
        });
    }
    //endregion
}
