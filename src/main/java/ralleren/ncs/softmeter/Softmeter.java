/*
 * Computes a running fare once a second on a single-thread scheduler, starting from a pickup fee
 * and adding time and distance units taken from a distance-tiered rate table. Callers feed
 * travelled metres through setDeltaDistance between ticks. Each metered tick picks a tier, turns
 * the accumulated time and distance into charges, and pushes the fare through FareUpdateCallback.
 * If the wall-clock gap since the previous tick reaches 30 seconds, a 60-second UI-thread
 * countdown clears the fare and the trip's extras. The expected order is: construct, set the
 * callback, call startFareCalculation, feed distance, then call finish.
 */
package ralleren.ncs.softmeter;

import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.classes.ClassOfService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Softmeter {

    public static final String SMVersion = "1.1.2";
    /**
     * Receives the fare after each metered tick and zeroes when a freeze expires; while it is
     * null, the metered branch also skips its freeze check.
     */
    FareUpdateCallback fare_callback;

    /**
     * Set from the tier's _APF on the first metered tick, and the fare starts at this value.
     */
    private float ambPickupFee = 0.0f;
    /**
     * Holds metres, because each tick multiplies the tier's _PUM by 1609.34 or 1000.
     */
    private float puMiles = 0.0f;
    /**
     * Free time in minutes; time units are charged only once tripTotalTime exceeds it.
     */
    private double puTime = 0.0;
    private float additionalDistanceUnit = 0.25f;
    private float additionalDistanceUnitCost = 0.5f;
    private float additionalTimeUnit = 1.07f;            // 64.2 seg
    private float additionalTimeUnitCost = 0.5f;
    /**
     * Count of distance units billed so far; it is compared against each tick's re-derived total.
     */
    private int distUnitsCharged = 0;
    /**
     * Travelled distance in the configured unit, rounded to three places, from which distance
     * units are derived.
     */
    private float accumDeltaD = 0f;
    /**
     * Metres summed only on ticks where distance charging is active; it is used once
     * useTotalDistance turns false.
     */
    private float accumDeltaMeters = 0f;
    /**
     * Minutes gathered toward the next time unit; the remainder is carried after each charge.
     */
    private float accumDeltaT = 0f;
    private final float deltaTime = 1.0f/60.0f; // minutes per one-second tick
    /**
     * Metres added by setDeltaDistance since the last tick; each tick consumes it and resets it to
     * zero.
     */
    private float deltaDistance = 0f;
    private float fare = 0f;
    private float distanceFare = 0f;
    private float timeFare = 0f;
    /**
     * Zero marks the next metered tick as a fresh start from the pickup fee.
     */
    int meteredTicks = 0;
    public boolean isSoftMeterMON = false;
    public boolean isSoftMeterTimedOFF = false;
    public boolean isTimeTickAllowed = true;
    public boolean isFreezingRequired = false;
    public boolean announcementON = false;
    public boolean isDistanceTickAllowed = true;

    /**
     * Cleared on any tick where distance charging is skipped, after which units come from
     * accumDeltaMeters; only setValues sets it back.
     */
    private boolean useTotalDistance = true;
    /**
     * Distance, in the configured unit, already covered by billed units.
     */
    private float totalChargedDistance = 0.0f;
    private float totalTravelledDistance = 0f;
    private float tripTotalTime = 0f;
    String _tripNumber = "";
    private String distanceUnit = "Mile";
    public String RateName = "";
    public String currencySymbol = "$";

    /**
     * HH:mm:ss of the most recent tick; the freeze check measures the gap from this time to now.
     */
    public String last_updated_fare_time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());

    /**
     * Recreated by startFareCalculation if finish has shut it down.
     */
    private transient ScheduledExecutorService scheduler;
    private transient Future<?> future;
    private CountDownTimer freezingTimer = null;
    /**
     * Keys are distance bounds in the configured unit; ceilingEntry picks the first tier whose key
     * is at least the distance travelled, so with keys 2 and 999, 2.5 miles selects the 999 tier.
     */
    public TreeMap<Float, ClassOfService> TieredRates;

    /**
     * Creates the scheduler only; ticking begins with startFareCalculation.
     */
    public Softmeter(String tripNumber, TreeMap<Float, ClassOfService> tiered_rates, String CurrencySYMBOL, String DistanceUnit) {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        _tripNumber = tripNumber;
        TieredRates = tiered_rates;
        currencySymbol = CurrencySYMBOL;
        distanceUnit = DistanceUnit;
    }

    void startFreezingTimer() {

        try {
            // freezing timer
            TaxiPlexer.taxiPlexer.runOnUiThread(() -> {

                // Cancelling any earlier countdown keeps a single countdown running.
                if(freezingTimer != null) {
                    // stop existing if there is any
                    stopFreezingTimer();
                }

                TaxiPlexer.taxiPlexer.translateFromGoogleAndSpeak("Softmeter shutting down in 60 seconds", TextToSpeech.QUEUE_FLUSH);
                Log.d("Freezer", "startFreezingTimer : Softmeter shutting down in 60 seconds");
                if (TaxiPlexer.floatingImage != null){
                    TaxiPlexer.floatingImage.changeMeterStatus(false);
                }

                // 60 seconds in total; onTick does nothing, so only onFinish acts.
                freezingTimer = new CountDownTimer(60000, 5000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        TaxiPlexer.taxiPlexer.translateFromGoogleAndSpeak("Meter cleared", TextToSpeech.QUEUE_FLUSH);
                        // Clearing the flag lets the next tick meter again while isSoftMeterMON is
                        // set.
                        isFreezingRequired = false;
                        if (TaxiPlexer.floatingImage != null){
                            TaxiPlexer.floatingImage.changeMeterStatus(true);
                        }
                        // stopFreezingTimer also refreshes last_updated_fare_time, so the next
                        // freeze check measures from this moment rather than from the stale time.
                        stopFreezingTimer();

                        // With meteredTicks at 0, the next metered tick restarts the fare from
                        // the pickup fee.
                        meteredTicks=0;
                        // Zeroes the trip's extras, tolls and fees before the breakdown and the
                        // local list are pushed.
                        TaxiPlexer.currentTrip.Extras = "0.00";
                        TaxiPlexer.MeterExtras = "0.00";
                        TaxiPlexer.currentTrip.tollAmount = 0.0f;
                        TaxiPlexer.currentTrip.snowEmergency = 0.0f;

                        TaxiPlexer.currentTrip.airportFee = 0.0f;
                        TaxiPlexer.currentTrip.dispatchFee = 0.0f;

                        TaxiPlexer.taxiPlexer.sendFareBreakdown(TaxiPlexer.currentTrip);
                        TaxiPlexer.taxiPlexer.updateLocalTripList(TaxiPlexer.currentTrip);
                        if(fare_callback != null) {
                            fare_callback.onFareChanged(_tripNumber,0,0, 0, 0);
                        }
                    }
                };

                freezingTimer.start();
            });
        }catch (Exception e){
            // Failures are only logged; the meter keeps its state and no countdown starts.
            e.printStackTrace();
            Log.d("Freezer", "startFreezingTimer : "+ e.getLocalizedMessage());

        }

    }

    void stopFreezingTimer(){
        try {
            Log.d("Freezer", "stopFreezingTimer");
            // Refreshing the stamp here keeps the gap check from firing again right away.
            last_updated_fare_time= new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            if(freezingTimer != null) {
                freezingTimer.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs only when the stored preference is on, defaulting to AVL_Service.SoftmeterAutoStartup.
     * It parses both HH:mm:ss times and freezes when they are at least 30 seconds apart: 10:00:00
     * to 10:00:45 gives 45, so it freezes, while 10:00:00 to 10:00:01 gives 1, so it does not.
     */
    private void isSoftmeterFreezingRequired(String StartTime,String EndTime){

        boolean enabled = TaxiPlexer.taxiPlexer.pref.getBoolean("softMeterCheckbox", AVL_Service.SoftmeterAutoStartup);
        if(enabled)
        {
            try {
                //HH converts hour in 24 hours format (0-23)
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);

                Date d1 = format.parse(StartTime);
                Date d2 = format.parse(EndTime);

                //in milliseconds
                long diff = d2.getTime() - d1.getTime();

                long FreezeTime=diff/1000;
                Log.d("Freezer", "Freeze Time : "+ FreezeTime);

                if(FreezeTime>=30){
                    isFreezingRequired=true;
                    startFreezingTimer();
                }else {
                    isFreezingRequired=false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Freezer", "isSoftmeterFreezingRequired() : "+ e.getLocalizedMessage());

            }
        }
    }


    /**
     * Does nothing while a scheduled run is still live. Each run skips when prefs is null, checks
     * for a freeze when the meter is off or frozen, and otherwise performs one metered tick.
     */
    public void startFareCalculation()
    {
        if(scheduler == null || scheduler.isShutdown())
            scheduler = Executors.newSingleThreadScheduledExecutor();


        if(future == null || future.isDone()) {
            last_updated_fare_time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            this.future = scheduler.scheduleWithFixedDelay(() -> {
                try {
                    String tickType = " ";
                    // An early return also leaves last_updated_fare_time unchanged.
                    if (AVL_Service.prefs == null)
                        return;

                    if (!isSoftMeterMON || isFreezingRequired)
                    {
                        if(isFreezingRequired && freezingTimer == null) {
                            isSoftmeterFreezingRequired(last_updated_fare_time, new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Log.d("Freezer", "startFareCalculation: last_updated_fare_time freezingTimer null:  "+last_updated_fare_time);
                        }

                    }

                    else {


                        // Converts metres to miles at 1609.34, or to kilometres at 1000, before
                        // the tier lookup, so the tier can change as the trip lengthens.
                        ClassOfService classOfService = TieredRates.ceilingEntry(totalTravelledDistance / (distanceUnit.equalsIgnoreCase("Mile") ? 1609.34f : 1000.0f)).getValue();
                        puTime = classOfService._PUT;
                        RateName = classOfService._RateName;
                        puMiles = distanceUnit.equalsIgnoreCase("Mile") ? classOfService._PUM * 1609.34f : classOfService._PUM * 1000.0f;

                        // The unit sizes and costs are re-read on every tick, so the tier in force
                        // governs that tick's charges.
                        this.additionalDistanceUnit = classOfService._ADU;
                        this.additionalDistanceUnitCost = classOfService._ADC;
                        this.additionalTimeUnit = classOfService._ATU;
                        this.additionalTimeUnitCost = classOfService._ATC;

                        // The first metered tick, or the first after meteredTicks is reset,
                        // starts the trip at the pickup fee and zeroes every accumulator.
                        if (meteredTicks == 0) {
                            this.fare = this.ambPickupFee = classOfService._APF;
                            deltaDistance = accumDeltaT = tripTotalTime = 0.0f;
                            // Chained assignment zeroes the metre and distance accumulators, and
                            // the cast stores zero in distUnitsCharged.
                            distUnitsCharged = (int) (accumDeltaMeters = totalChargedDistance = totalTravelledDistance = 0.0f);
                        } else {

                            // Each tick adds one sixtieth of a minute, matching the one-second
                            // delay of the scheduler.
                            tripTotalTime += deltaTime;
                            totalTravelledDistance += deltaDistance;

                            if (tripTotalTime > puTime) {
                                if (additionalTimeUnit > 0.0f) {
                                    if (isTimeTickAllowed && !isSoftMeterTimedOFF) {
                                        accumDeltaT += deltaTime;
                                        // Both sides are rounded to three places to limit float
                                        // drift. With a unit of 1.07 minutes, the 65th tick gives
                                        // 1.083, which charges one unit and carries 0.013.
                                        if (round(accumDeltaT, 3) >= round(additionalTimeUnit, 3)) {
                                            timeFare = ((int) (round(accumDeltaT, 3) / round(additionalTimeUnit, 3))) * additionalTimeUnitCost;
                                            accumDeltaT = (float) (round(accumDeltaT, 3) % round(additionalTimeUnit, 3));
                                            tickType = "TimeTic";
                                        }
                                    }
                                }
                            }
                            // Distance is charged only past the pickup distance in metres, or at
                            // once when there is none, and only for a positive unit size.
                            if ((totalTravelledDistance > puMiles || puMiles == 0) && additionalDistanceUnit > 0.0f) {

                                if (isDistanceTickAllowed) {
                                    accumDeltaMeters += deltaDistance;
                                    accumDeltaD = (float) round((useTotalDistance ? totalTravelledDistance : accumDeltaMeters) / (distanceUnit.equalsIgnoreCase("Mile") ? 1609.34f : 1000.0f), 3);
                                    // Example: with a 0.25 unit, 2 units and 0.5 already charged,
                                    // and 1.01 travelled, (0.51/0.25) truncates to 2, giving 4
                                    // total, 2 new units, and a charged distance of 1.0.
                                    int totalUnits = distUnitsCharged + (int) ((accumDeltaD - totalChargedDistance) / additionalDistanceUnit);
                                    // Only units of this tier's size beyond the distance already
                                    // charged are billed, so re-deriving the total each tick never
                                    // double-charges, and a tier with another unit size neither
                                    // re-bills nor stalls.
                                    if (totalUnits > distUnitsCharged) {
                                        int newUnits = totalUnits - distUnitsCharged;
                                        distanceFare = newUnits * additionalDistanceUnitCost;
                                        distUnitsCharged = totalUnits;
                                        totalChargedDistance += newUnits * additionalDistanceUnit;

                                        // Without a hot meter, a distance charge restarts the time
                                        // accumulator, so the same stretch does not also earn a
                                        // time unit.
                                        if (!classOfService._isHotMeter) {
                                            accumDeltaT = 0.0f;
                                        }
                                        tickType = "DistanceTic";
                                    }
                                } else
                                    useTotalDistance = false;
                            } else
                                useTotalDistance = false;

                            // A hot meter adds both charges; otherwise a distance charge replaces
                            // a time charge on a tick where both fire.
                            if (classOfService._isHotMeter) {
                                fare = fare + distanceFare + timeFare;
                            } else
                                fare += distanceFare > 0f ? distanceFare : timeFare;

                            // Logs only ticks with movement or a time charge.
                            if (deltaDistance != 0.0f || timeFare > 0.0f) {
                                TaxiPlexer.WriteinLogFile("SoftMeter", AVL_Service.get_HHMMSSsss() + "\t Trip-" + _tripNumber + "\t" + String.format(Locale.US, "%.2f%s", Math.floor(round(distanceUnit.equalsIgnoreCase("Mile") ? totalTravelledDistance / 1609.34f : totalTravelledDistance / 1000.0f, 3) * 100.00) / 100.00, distanceUnit) + "\t" + String.format(Locale.US, "%.3f%s", accumDeltaD, distanceUnit) + "\t" + String.format(Locale.US, "%.2f", tripTotalTime) + "min\t" + AVL_Service.SDUnitOfCurrency + String.format(Locale.US, "%.2f", fare) + "\t" + tickType);
                            }
                        }

                        // Clears the per-tick charges and the consumed metres so the next tick
                        // starts from fresh input.
                        timeFare = distanceFare = deltaDistance = 0.0f;

                        if (fare_callback != null) {
                            // Rounds to three places, then floors to two: 1.2349 becomes 1.235 and
                            // then 1.23.
                            double miles = Math.floor(round((distanceUnit.equalsIgnoreCase("Mile") ? totalTravelledDistance / 1609.34f : totalTravelledDistance / 1000.0f), 3) * 100.00) / 100.00;
                            fare_callback.onFareChanged(_tripNumber, fare, totalChargedDistance, tripTotalTime, miles);

                            isSoftmeterFreezingRequired(last_updated_fare_time, new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Log.d("Freezer", "startFareCalculation: isSoftmeterFreezingRequired called from inner loop");
                        }

                        meteredTicks++;
                    }
                    // Both paths stamp the time, so a paused meter still tracks when it last ran.
                    last_updated_fare_time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                    Log.d("Freezer", "startFareCalculation:last_updated_fare_time: "+last_updated_fare_time);


                } catch (Exception e) {
                    // Cancels the failed schedule and clears the future so the recursive call
                    // passes its guard and schedules a new run.
                    TaxiPlexer.WriteinLogFile("Exception", AVL_Service.get_HHMMSSsss() + " - [Exception in Softmeter:startFareCalculation][" + e.getMessage() + "]");
                    if (this.future != null)
                        this.future.cancel(true);
                    this.future = null;
                    startFareCalculation();
                }

            }, 0L, 1L, TimeUnit.SECONDS);
        }

    }

    /**
     * Stops the countdown and the ticking; meteredTicks resets only if a run had been scheduled,
     * and a later startFareCalculation builds a new scheduler.
     */
    public void finish()
    {
        stopFreezingTimer();
        isSoftMeterTimedOFF = false;
        isSoftMeterMON = false;
        if(future != null) {
            future.cancel(true); // If true, attempt to interrupt the thread in which the task is currently running
            meteredTicks = 0;
        }

        scheduler.shutdownNow();
    }


    /**
     * Rounds half up through Math.round on value times 10^places: round(1.0833f, 3) gives 1083 and
     * then 1.083.
     */
    public double round(float value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        double tick  = Math.round(value * factor);
        return tick/ factor ;
    }

    /**
     * Copies running totals and flags from another meter, but not the tier table, unit costs,
     * distance unit, callback, scheduler or trip number.
     */
    public void setValues(Softmeter softmeter) {
        deltaDistance = softmeter.deltaDistance;
        meteredTicks = softmeter.meteredTicks;
        tripTotalTime = softmeter.tripTotalTime;
        distUnitsCharged = softmeter.distUnitsCharged;
        totalTravelledDistance = softmeter.totalTravelledDistance;
        fare = softmeter.fare;
        timeFare = softmeter.timeFare;
        distanceFare = softmeter.distanceFare;
        accumDeltaT = softmeter.accumDeltaT;
        accumDeltaMeters = softmeter.accumDeltaMeters;
        isSoftMeterMON = softmeter.isSoftMeterMON;
        announcementON = softmeter.announcementON;
        isSoftMeterTimedOFF = softmeter.isSoftMeterTimedOFF;
        puTime = softmeter.puTime;
        puMiles = softmeter.puMiles;
        RateName = softmeter.RateName;
        currencySymbol = softmeter.currencySymbol;
        useTotalDistance = softmeter.useTotalDistance;
        isTimeTickAllowed = softmeter.isTimeTickAllowed;
        isFreezingRequired = softmeter.isFreezingRequired;
        isDistanceTickAllowed = softmeter.isDistanceTickAllowed;
        totalChargedDistance = softmeter.totalChargedDistance;
        last_updated_fare_time=softmeter.last_updated_fare_time;
    }

    public void setDeltaDistance(float delta) {
        // Adds to, rather than replaces, the pending metres, so several calls between ticks sum
        // up.
        deltaDistance += delta;
    }

    public void setFareUpdateCallback(FareUpdateCallback callback){
        fare_callback = callback;
    }

    /**
     *
     * @param fare fare
     * @param totalDistanceTravelledInUnit distance travelled
     * @param Time time passed
     */
    public interface FareUpdateCallback {
        /**
         * The third argument receives the charged distance in the configured unit, Time is in
         * minutes, and miles is the travelled distance in the configured unit, kilometres
         * included.
         */
        public void onFareChanged(String TripNumber,double fare, double totalDistanceTravelledInUnit, double Time, double miles);
    }

}
