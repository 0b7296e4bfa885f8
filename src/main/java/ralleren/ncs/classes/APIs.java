/*
 * Defines integer codes for the device's server calls and translates between codes, endpoint
 * addresses and names. GetURIFor turns a code into a full URL by appending a path to a base read
 * from AVL_Service or BackSeatStatus at call time. GetApiCalled maps a response or request class
 * name back to a code, and getApiName gives a short name for a code. The three methods share only
 * the constants and need no call order. Each has its own fallback for unknown input: the bare SDHS
 * base, ERROR, or "Unknown". Not every code is handled by all three.
 */
package ralleren.ncs.classes;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.banner.BackSeatStatus;

public class APIs {

    /**
     * Builds the address by appending a fixed path to a base chosen per code. The SDHS base serves
     * most codes. BackSeatStatus.serverIP serves the banner update. AVL_Service.InLoadAPI_URL
     * serves the prepaid card, Slimcd, payment-required and receipt calls. ITCMapServiceURL serves
     * reverse geocoding. The Square code returns one fixed absolute address. Codes with no case,
     * such as CALLOUT_REQUEST, CLEAR_TRIP or ERROR, fall through to the bare SDHS base.
     */
    public static String GetURIFor(int api) {
        // Read once per call, so a new value in AVL_Service.SDHS_API_URL applies from the next
        // lookup. If the field is null, string concatenation yields paths starting with "null"
        // rather than throwing.
        String serviceIP = AVL_Service.SDHS_API_URL;
        // Each case label must be a compile-time constant, which the static final ints below are.
        // Two labels with the same value would not compile, so a new code handled here needs a
        // value no other case uses.
        switch (api) {
            case BANNER_STATUS_UPDATE:

                // Only this case takes its base from BackSeatStatus.serverIP instead of from
                // AVL_Service.
                return BackSeatStatus.serverIP + "/PIMAndBanner/PIMOrBannerStatusUpdate";

            case POST_LOGIN:
                return serviceIP + "/Common/SDLogin/";
            case GET_ASSIGNED_AND_PENDING_TRIPS:
                return serviceIP + "/Common/SDGetAssignedAndPendingTrips";
            case GET_SPECIALIZED_WALL_TRIPS:
                return serviceIP + "/Common/SDGetSpecializedWallTrips";
            case POST_UPDATE_TRIP_STATUS:
                return serviceIP + "/Trips/SDUpdateTripStatus";
            case SEND_TRIP_EMAIL_TO_CUSTOMER:
                return serviceIP + "/Common/SendTripEmailToCustomer";
            case GET_TRIP_DETAIL:
                return serviceIP + "/Trips/SDGetTripDetail";
            case POST_PERFORM_PAYMENT:
                return serviceIP + "/Trips/SDPerformPayment";
            case POST_LOG_OFF:
                return serviceIP + "/Common/SDLogoff";
            case PROCESS_MJM_INQUIRY:
                // The MJM and Slimcd calls go to the InLoad base, not the SDHS one, so a change to
                // SDHS_API_URL does not move them.
                return AVL_Service.InLoadAPI_URL + "/PrepaidCard/Process_Inquiry";
            case PROCESS_MJM_SALE:
                return AVL_Service.InLoadAPI_URL + "/PrepaidCard/Process_Sale";
            case PROCESS_SLIMCD_SALE:
                return AVL_Service.InLoadAPI_URL + "/TripReservation/Process_Slimcd_Sale";
            case PROCESS_SLIMCD_TIPEDIT:
                return AVL_Service.InLoadAPI_URL + "/TripReservation/Process_Slimcd_Tipedit";
            case POST_BID_OFFER:
                return serviceIP + "/Trips/SDBidAcceptOrReject";
            case POST_D2C_HISTORY_OUTLOAD:
                return serviceIP + "/Trips/SDAddD2CHistoryInOutLoad";
            case POST_MANIFEST_OFFER_STATUS:
                return serviceIP + "/Trips/SDManifestAcceptOrReject";
            case GET_MANIFEST_TRIP_DETAIL:
                return serviceIP + "/Trips/SDGetManifestDetail";
            case GET_FETCH_GENERAL_SETTINGS:
                return serviceIP + "/Common/SDFetchGeneralSettings";
            case POST_DRIVER_EMERGENCY_REQUEST:
                return serviceIP + "/Common/SDDriverEmergencyRequest";
            case AddEmergencyMsgFromDevice:
                return serviceIP + "/Common/AddEmergencyMsgFromDevice";
            case SEND_PENDING_OFFER_TO_DEVICE:
                return serviceIP + "/Common/SendPendingOfferToDevice";
            case POST_LOG_EXCEPTION_FROM_DEVICE:
                return serviceIP + "/Common/SDLogExceptionFromDevice";
            case POST_GCM_REGISTRATION_KEY:
                return serviceIP + "/Common/SDRegisterPushNotification";
            case GET_CANNED_MESSAGES:
                return serviceIP + "/Common/SDGetCannedMessages";
            case GET_MESSAGE_HISTORY:
                return serviceIP + "/Common/SDGetMessageHistory";
            case PAYMENT_REQUIRED_ON_APP:
                return AVL_Service.InLoadAPI_URL + "/TripReservation/UpdatePaymentRequired";
            case CHECK_PROMOTION_VALIDITY:
                return serviceIP + "/Trips/CheckPromotionValidity";
            case GET_CLASS_OF_SERVICE_RATES:
                return serviceIP + "/Common/SDGetClassOfServiceRates";
            case UPDATE_VEHICLE_MILEAGE:
                return serviceIP + "/Common/SDUpdateVehicleMileage";
            case GET_MANIFEST_SUMMARY_INFO:
                return serviceIP + "/Common/SDGetManifestSummaryInfo";
            case LogMeterActionsFromDevice:
                return serviceIP + "/Common/LogMeterActionsFromDevice";
            case GET_ADDRESS_BY_LAT_LONG:
                return serviceIP + "/Common/SDReverseGeoCodeByLatLong";
            case GET_CREDIT_CARD_PROCESSING_COMPANY:
                return serviceIP + "/Common/SDGetCreditCardProcessingCompany";
            case GET_CREDIT_CARD_MAPPINGS:
                return serviceIP + "/Common/SDGetCreditCardMappings";
            case GET_LIVE_MISC_INFO:
                return serviceIP + "/Common/SDGetLiveMiscInfo";
            case POST_AVL:
                return serviceIP + "/Common/SDUpdateAVLInfo";
            case UPDATE_HARDWARE_ADDRESS:
                return serviceIP + "/Common/SDUpdateHardwareAddress";
            case GET_HARDWARE_ADDRESSES:
                return serviceIP + "/Common/SDGetHardwareAddresses";
            case UPDATE_FARE_BREAKDOWN:
                return serviceIP + "/Common/SDUpdateFareBreakdown";
            case GET_SQUARE_AUTHCODE:
                // Fixed absolute address that does not depend on any configured base.
                return "https://connect.squareup.com/mobile/authorization-code";
            case GET_TRIP_RECEIPTS:
                return AVL_Service.InLoadAPI_URL + "/PrepaidCard/GetTripReceipts";
            case REVERSE_GEOCODE:
                // Adds the slash only when the base lacks one, so the result has exactly one slash
                // at the join. A base ending in "map/" gives "map/geocode", and a base ending in
                // "map" also gives "map/geocode".
                return AVL_Service.ITCMapServiceURL + (AVL_Service.ITCMapServiceURL.endsWith("/") ? "geocode" : "/geocode");
            case GET_AFFILIATES:
                return serviceIP + "/Common/SDGetAllFamilies";
            case GetPaymentTypeIconLinks:
                return serviceIP + "/Common/GetPaymentTypeIconLinks";
        }


        // Reached for every code without a case. For example, GetURIFor(CALLOUT_REQUEST) and
        // GetURIFor(ERROR), that is -1, both return the bare SDHS base with no path.
        return serviceIP;
    }

    /**
     * Codes 200009 and 200010 have no case in any of the three methods. GetURIFor returns the bare
     * SDHS base for them, getApiName returns "Unknown", and no name maps to them.
     */
    public static final int ITC_BACKSEAT_DATA_RECEIVE = 200009;
    public static final int ITC_BACKSEAT_DATA_SEND = 200010;

    /**
     * The only code whose URL uses BackSeatStatus.serverIP. GetApiCalled and getApiName both
     * handle it by the bare name "BannerStatusUpdate".
     */
    public static final int BANNER_STATUS_UPDATE = 37;

    /**
     * The codes with a URL case in GetURIFor fill 2 to 41 with no gaps and no repeats, although
     * they are declared out of numeric order.
     */
    public static final int GET_LIVE_MISC_INFO = 28;
    public static final int GET_CREDIT_CARD_MAPPINGS = 27;
    public static final int GET_CREDIT_CARD_PROCESSING_COMPANY = 26;
    public static final int GET_ADDRESS_BY_LAT_LONG = 25;
    public static final int GET_CLASS_OF_SERVICE_RATES = 21;
    public static final int CHECK_PROMOTION_VALIDITY = 20;
    public static final int PAYMENT_REQUIRED_ON_APP = 19;
    public static final int GET_CANNED_MESSAGES = 17;
    public static final int UPDATE_VEHICLE_MILEAGE = 22;
    public static final int GET_MANIFEST_SUMMARY_INFO = 23;
    public static final int LogMeterActionsFromDevice = 24;


    /**
     * Codes 300000 to 300005 form a separate block. 300000 appears in none of the three methods,
     * and 300001 only in GetApiCalled and getApiName. 300002 to 300005 appear in all three, with
     * URLs on the InLoad base.
     */
    public static final int CALCULATE_DISTANCE_FROM_GOOGLE = 300000;
    public static final int CALLOUT_REQUEST = 300001;
    public static final int PROCESS_MJM_INQUIRY = 300002;
    public static final int PROCESS_MJM_SALE = 300003;
    public static final int PROCESS_SLIMCD_SALE = 300004;
    public static final int PROCESS_SLIMCD_TIPEDIT = 300005;
    public static final int POST_LOG_OFF = 7;
    public static final int POST_PERFORM_PAYMENT = 8;
    public static final int POST_BID_OFFER = 9;
    public static final int POST_D2C_HISTORY_OUTLOAD = 10;
    public static final int POST_MANIFEST_OFFER_STATUS = 11;
    public static final int GET_MANIFEST_TRIP_DETAIL = 12;
    public static final int GET_FETCH_GENERAL_SETTINGS = 13;
    public static final int POST_DRIVER_EMERGENCY_REQUEST = 14;
    public static final int POST_LOG_EXCEPTION_FROM_DEVICE = 15;
    public static final int POST_GCM_REGISTRATION_KEY = 16;
    public static final int GET_MESSAGE_HISTORY = 18;
    public static final int GET_TRIP_DETAIL = 6;

    public static final int POST_UPDATE_TRIP_STATUS = 5;
    public static final int SEND_TRIP_EMAIL_TO_CUSTOMER = 30;
    public static final int GET_SPECIALIZED_WALL_TRIPS = 4;
    public static final int GET_ASSIGNED_AND_PENDING_TRIPS = 3;
    public static final int POST_LOGIN = 2;
    /**
     * Codes 20000 to 20007, from CLEAR_TRIP to RECEIVE_TEXT_MESSAGE, include EST_TRIP_RESP and
     * POP_UP_MESSAGE declared further down. None has a case in any of the three methods, so they
     * get the bare base and "Unknown".
     */
    public static final int CLEAR_TRIP = 20000;
    public static final int INACTIVITY_REQUEST = 20001;
    public static final int NEW_APP_AVAILABLE = 20002;
    public static final int TRIP_FARE = 20003;
    /**
     * The not-found result of GetApiCalled.
     */
    public static final int ERROR = -1;
    /**
     * No name in GetApiCalled maps to 34 or 36, and getApiName returns "Unknown" for both, so
     * within this class only GetURIFor handles them.
     */
    public static final int GET_SQUARE_AUTHCODE = 34;
    public static final int REVERSE_GEOCODE = 36;

    public static final int SEND_TEXT_MESSAGE = 20006;
    public static final int RECEIVE_TEXT_MESSAGE = 20007;
    public static final int UPDATE_FARE_BREAKDOWN = 33;
    public static final int UPDATE_HARDWARE_ADDRESS = 31;
    public static final int POST_AVL = 29;
    public static final int GET_HARDWARE_ADDRESSES = 32;
    /**
     * GetApiCalled matches 41 and 40 by bare names with no Response suffix. They are tested after
     * the callout substring check, which neither name contains, so they stay reachable.
     */
    public static final int SEND_PENDING_OFFER_TO_DEVICE = 41;
    public static final int AddEmergencyMsgFromDevice = 40;
    public static final int GET_TRIP_RECEIPTS = 35;
    public static final int GET_AFFILIATES = 38;
    public static final int GetPaymentTypeIconLinks = 39;

    public static final int POP_UP_MESSAGE = 20005;

    public static final int EST_TRIP_RESP = 20004;

    /**
     * Tests className, ignoring case, against one string per code in a fixed order and returns the
     * first match. Most strings are response class names ending in "Response". The Process_,
     * Slimcd, GetTripReceipts, BannerStatusUpdate, LogMeterActionsFromDevice,
     * AddEmergencyMsgFromDevice and SendPendingOfferToDevice entries are bare names. A null
     * className throws NullPointerException at the first test.
     */
    public static int GetApiCalled(String className) {

        // Example: "sdloginresponse" returns POST_LOGIN (2) because case is ignored. "SDLogin",
        // the name getApiName gives for 2, matches nothing and returns ERROR. For codes with a
        // Response entry, the string expected here is getApiName's name plus "Response".
        if (className.equalsIgnoreCase("SDLoginResponse"))
            return POST_LOGIN;
        else if (className.equalsIgnoreCase("SDGetAssignedAndPendingTripsResponse"))
            return GET_ASSIGNED_AND_PENDING_TRIPS;
        else if (className.equalsIgnoreCase("SDGetSpecializedWallTripsResponse"))
            return GET_SPECIALIZED_WALL_TRIPS;
        else if (className.equalsIgnoreCase("SDUpdateTripStatusResponse"))
            return POST_UPDATE_TRIP_STATUS;
        else if (className.equalsIgnoreCase("SDGetTripDetailResponse"))
            return GET_TRIP_DETAIL;
        else if (className.equalsIgnoreCase("SDPerformPaymentResponse"))
            return POST_PERFORM_PAYMENT;
        else if (className.equalsIgnoreCase("SDLogoffResponse"))
            return POST_LOG_OFF;
        else if (className.equalsIgnoreCase("SDBidAcceptOrRejectResponse"))
            return POST_BID_OFFER;
        else if (className.equalsIgnoreCase("SDAddD2CHistoryInOutLoadResponse"))
            return POST_D2C_HISTORY_OUTLOAD;
        else if (className.equalsIgnoreCase("SDManifestAcceptOrRejectResponse"))
            return POST_MANIFEST_OFFER_STATUS;
        else if (className.equalsIgnoreCase("SDGetManifestDetailResponse"))
            return GET_MANIFEST_TRIP_DETAIL;
        else if (className.equalsIgnoreCase("SDFetchGeneralSettingsResponse"))
            return GET_FETCH_GENERAL_SETTINGS;
        else if (className.equalsIgnoreCase("SDDriverEmergencyRequestResponse"))
            return POST_DRIVER_EMERGENCY_REQUEST;
        else if (className.equalsIgnoreCase("SDLogExceptionFromDeviceResponse"))
            return POST_LOG_EXCEPTION_FROM_DEVICE;
        else if (className.equalsIgnoreCase("SDRegisterPushNotificationResponse"))
            return POST_GCM_REGISTRATION_KEY;
        else if (className.equalsIgnoreCase("SDGetCannedMessagesResponse"))
            return GET_CANNED_MESSAGES;
        else if (className.equalsIgnoreCase("SDGetMessageHistoryResponse"))
            return GET_MESSAGE_HISTORY;
        else if (className.equalsIgnoreCase("UpdatePaymentRequiredResponse"))
            return PAYMENT_REQUIRED_ON_APP;
        else if (className.equalsIgnoreCase("CheckPromotionValidityResponse"))
            return CHECK_PROMOTION_VALIDITY;
        else if (className.equalsIgnoreCase("SDGetClassOfServiceRatesResponse"))
            return GET_CLASS_OF_SERVICE_RATES;
        else if (className.equalsIgnoreCase("SDUpdateVehicleMileageResponse"))
            return UPDATE_VEHICLE_MILEAGE;
        else if (className.equalsIgnoreCase("SDGetManifestSummaryInfoResponse"))
            return GET_MANIFEST_SUMMARY_INFO;
        else if (className.equalsIgnoreCase("SDReverseGeoCodeByLatLongResponse"))
            return GET_ADDRESS_BY_LAT_LONG;
        else if (className.equalsIgnoreCase("SDGetCreditCardProcessingCompanyResponse"))
            return GET_CREDIT_CARD_PROCESSING_COMPANY;
        else if (className.equalsIgnoreCase("SDGetCreditCardMappingsResponse"))
            return GET_CREDIT_CARD_MAPPINGS;
        else if (className.equalsIgnoreCase("SDGetLiveMiscInfoResponse"))
            return GET_LIVE_MISC_INFO;
        else if (className.equalsIgnoreCase("SDUpdateAVLInfoResponse"))
            return POST_AVL;
        else if (className.equalsIgnoreCase("SendTripEmailToCustomerResponse"))
            return SEND_TRIP_EMAIL_TO_CUSTOMER;
        else if (className.equalsIgnoreCase("SDUpdateHardwareAddressResponse"))
            return UPDATE_HARDWARE_ADDRESS;
        else if (className.equalsIgnoreCase("SDGetHardwareAddressesResponse"))
            return GET_HARDWARE_ADDRESSES;
        else if (className.equalsIgnoreCase("SDUpdateFareBreakdownResponse"))
            return UPDATE_FARE_BREAKDOWN;
        else if (className.equalsIgnoreCase("LogMeterActionsFromDevice"))
            return LogMeterActionsFromDevice;
        else if (className.equalsIgnoreCase("Process_Inquiry"))
            return PROCESS_MJM_INQUIRY;
        else if (className.equalsIgnoreCase("Process_Sale"))
            return PROCESS_MJM_SALE;
        else if (className.equalsIgnoreCase("PROCESS_SLIMCD_SALE"))
            return PROCESS_SLIMCD_SALE;
        else if (className.equalsIgnoreCase("PROCESS_SLIMCD_TIPEDIT"))
            return PROCESS_SLIMCD_TIPEDIT;
        else if (className.equalsIgnoreCase("GetTripReceipts"))
            return GET_TRIP_RECEIPTS;
        else if (className.equalsIgnoreCase("BannerStatusUpdate"))
            return BANNER_STATUS_UPDATE;
        else if (className.equalsIgnoreCase("GetAllFamiliesResponse"))
            return GET_AFFILIATES;
        else if (className.equalsIgnoreCase("GetPaymentTypeIconLinksResponse"))
            return GetPaymentTypeIconLinks;
        else if (className.toLowerCase().contains("callout"))
            return CALLOUT_REQUEST;
        else if (className.equalsIgnoreCase("AddEmergencyMsgFromDevice"))
            return AddEmergencyMsgFromDevice;
        else if (className.equalsIgnoreCase("SendPendingOfferToDevice"))
            return SEND_PENDING_OFFER_TO_DEVICE;

        // Just before this, any name containing "callout" in any case maps to CALLOUT_REQUEST, so
        // "MyCallOutReply" returns 300001. Because that is a substring test, an exact entry added
        // after it whose name contains "callout" would never be reached. Anything unmatched,
        // including the empty string, returns ERROR (-1).
        return ERROR;
    }


    /**
     * Returns a short name per code, mostly the last path segment of the URL GetURIFor builds.
     * Several differ. GET_AFFILIATES is "GetAllFamilies" while its path ends in
     * "SDGetAllFamilies". BANNER_STATUS_UPDATE is "BannerStatusUpdate" against
     * "PIMOrBannerStatusUpdate". CALLOUT_REQUEST is "callout" with no URL case at all.
     */
    public static String getApiName(int APICode) {
        switch (APICode) {
            case POST_LOGIN:
                return "SDLogin";
            case GET_ASSIGNED_AND_PENDING_TRIPS:
                return "SDGetAssignedAndPendingTrips";
            case GET_SPECIALIZED_WALL_TRIPS:
                return "SDGetSpecializedWallTrips";
            case POST_UPDATE_TRIP_STATUS:
                return "SDUpdateTripStatus";
            case GET_TRIP_DETAIL:
                return "SDGetTripDetail";
            case POST_PERFORM_PAYMENT:
                return "SDPerformPayment";
            case POST_LOG_OFF:
                return "SDLogoff";
            case POST_BID_OFFER:
                return "SDBidAcceptOrReject";
            case POST_D2C_HISTORY_OUTLOAD:
                return "SDAddD2CHistoryInOutLoad";
            case POST_MANIFEST_OFFER_STATUS:
                return "SDManifestAcceptOrReject";
            case GET_MANIFEST_TRIP_DETAIL:
                return "SDGetManifestDetail";
            case GET_FETCH_GENERAL_SETTINGS:
                return "SDFetchGeneralSettings";
            case POST_DRIVER_EMERGENCY_REQUEST:
                return "SDDriverEmergencyRequest";
            case POST_LOG_EXCEPTION_FROM_DEVICE:
                return "SDLogExceptionFromDevice";
            case POST_GCM_REGISTRATION_KEY:
                return "SDRegisterPushNotification";
            case GET_CANNED_MESSAGES:
                return "SDGetCannedMessages";
            case GET_MESSAGE_HISTORY:
                return "SDGetMessageHistory";
            case PAYMENT_REQUIRED_ON_APP:
                return "UpdatePaymentRequired";
            case CHECK_PROMOTION_VALIDITY:
                return "CheckPromotionValidity";
            case GET_CLASS_OF_SERVICE_RATES:
                return "SDGetClassOfServiceRates";
            case UPDATE_VEHICLE_MILEAGE:
                return "SDUpdateVehicleMileage";
            case GET_MANIFEST_SUMMARY_INFO:
                return "SDGetManifestSummaryInfo";
            case LogMeterActionsFromDevice:
                return "LogMeterActionsFromDevice";
            case GET_ADDRESS_BY_LAT_LONG:
                return "SDReverseGeoCodeByLatLong";
            case GET_CREDIT_CARD_PROCESSING_COMPANY:
                return "SDGetCreditCardProcessingCompany";
            case GET_CREDIT_CARD_MAPPINGS:
                return "SDGetCreditCardMappings";
            case GET_LIVE_MISC_INFO:
                return "SDGetLiveMiscInfo";
            case POST_AVL:
                return "SDUpdateAVLInfo";
            case SEND_TRIP_EMAIL_TO_CUSTOMER:
                return "SendTripEmailToCustomer";
            case UPDATE_HARDWARE_ADDRESS:
                return "SDUpdateHardwareAddress";
            case GET_HARDWARE_ADDRESSES:
                return "SDGetHardwareAddresses";
            case UPDATE_FARE_BREAKDOWN:
                return "SDUpdateFareBreakdown";
            case PROCESS_MJM_INQUIRY:
                return "Process_Inquiry";
            case PROCESS_MJM_SALE:
                return "Process_Sale";
            case PROCESS_SLIMCD_SALE:
                return "PROCESS_SLIMCD_SALE";
            case PROCESS_SLIMCD_TIPEDIT:
                return "PROCESS_SLIMCD_TIPEDIT";
            case GET_TRIP_RECEIPTS:
                return "GetTripReceipts";
            case BANNER_STATUS_UPDATE:
                return "BannerStatusUpdate";
            case GET_AFFILIATES:
                return "GetAllFamilies";
            case GetPaymentTypeIconLinks:
                return "GetPaymentTypeIconLinks";
            case AddEmergencyMsgFromDevice:
                return "AddEmergencyMsgFromDevice";
            case CALLOUT_REQUEST:
                return "callout";
            case SEND_PENDING_OFFER_TO_DEVICE:
                return "SendPendingOfferToDevice";
        }

        // Returned for every code without a case. This includes ERROR, GET_SQUARE_AUTHCODE,
        // REVERSE_GEOCODE, CALCULATE_DISTANCE_FROM_GOOGLE and the 20000 and 200009 blocks.
        return "Unknown";
    }

}
