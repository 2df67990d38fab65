/*
 * Finds the device's position and turns it into a town and district name, reporting each state
 * change to one EventHandler. start() first clears any earlier run with stop(), checks
 * permissions, asks the network and gps providers for updates and either uses a fresh last known
 * fix at once or arms a timeout. A fix removes the updates and the timeout and hands the position
 * to a Geocoder on a new thread. Its answer is posted back to the main looper and kept only if
 * mRun has not changed since, so a stop() or a new start() in between silently discards it.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import java.util.List;

/**
 * Finds the current position (LocationManager, network and gps) and its address (Geocoder).
 * States: STATE_IDLE, STATE_LOCATING (until the address is known), STATE_LOCATED, STATE_FAILED.
 */
@SuppressWarnings("MissingPermission")
public class SLocation {
    private static final String TAG = "SLocation";
    private static final boolean DEBUG = false;

    public static final int STATE_IDLE     = 0;
    public static final int STATE_LOCATING = 1;
    public static final int STATE_LOCATED  = 2;
    public static final int STATE_FAILED   = 3;

    public static final int ERR_NONE          = 0;
    public static final int ERR_NO_PERMISSION = 1;
    public static final int ERR_NO_PROVIDER   = 2;
    public static final int ERR_NO_ADDRESS    = 3;
    public static final int ERR_TIMEOUT       = 4;

    /** a last known fix younger than this is used without waiting for a new one */
    private static final long MAX_FIX_AGE = 10 * 60 * 1000L;
    private static final int DEF_TIMEOUT = 30; //seconds

    public interface EventHandler {
        void onStateChanged(int state, int errCode);
    }

    private Context mContext;
    private LocationManager mLm;
    /**
     * Bound to the main looper, so the timeout and the geocoder result run on the main thread, as
     * do the location updates requested in start().
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private EventHandler mEventHandler;
    private int mState = STATE_IDLE;
    /** bumped by every start/stop so late answers of an earlier run are dropped */
    private int mRun = 0;
    private String mTown = "";
    private String mDistrict = "";

    public SLocation(Context context) {
        mContext = context;
        // May be null; every use of mLm checks for that, and start() then ends in ERR_NO_PROVIDER.
        mLm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts locating; timeout in seconds (0: default). The handler hears every state change.
     */
    public void start(EventHandler handler, int timeout) {
        // Cancels the previous run first: its timeout and updates are removed and its pending
        // geocoder answer is invalidated before the new handler is stored.
        stop();
        mEventHandler = handler;
        // Fails only when neither fine nor coarse location is granted; either one alone lets the
        // providers be tried.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission can only be requested from an Activity; either way this run reports
            // ERR_NO_PERMISSION at once.
            if (mContext instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
            }
            setState(STATE_FAILED, ERR_NO_PERMISSION);
            return;
        }
        boolean requested = false;
        Location fix = null;
        // Network is tried before gps; when both have a fresh last fix, the gps one wins because
        // it is assigned later.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (mLm == null || !mLm.isProviderEnabled(provider)) continue;
            try {
                Location last = mLm.getLastKnownLocation(provider);
                if (last != null && System.currentTimeMillis() - last.getTime() < MAX_FIX_AGE) fix = last;
                // Zero time and distance ask for every update the provider delivers; they arrive
                // on the main looper.
                mLm.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
                requested = true;
            } catch (SecurityException e) {
                // gps needs the fine permission; coarse alone still allows the network provider
                log("no permission for " + provider);
            }
        }
        // Reached when mLm is null, both providers are disabled, or each enabled one threw
        // SecurityException.
        if (!requested) {
            setState(STATE_FAILED, ERR_NO_PROVIDER);
            return;
        }
        // Set before onFix so the handler hears LOCATING before the result, and so the listener
        // accepts fixes.
        setState(STATE_LOCATING, ERR_NONE);
        if (fix != null) {
            onFix(fix);
        } else {
            // Waits only when no fresh fix exists; a timeout of 0 or below uses 30 s, e.g. 15
            // gives 15000 ms.
            mHandler.postDelayed(mTimeout, (timeout > 0 ? timeout : DEF_TIMEOUT) * 1000L);
        }
    }

    public void stop() {
        // Makes the run number captured by any geocoder thread still working stale.
        mRun++;
        mHandler.removeCallbacks(mTimeout);
        if (mLm != null) mLm.removeUpdates(mListener);
        // The handler is not told of this return to idle.
        mState = STATE_IDLE;
    }

    public int getState() {
        return mState;
    }

    /**
     * The format with {T} (town) and {D} (district or street) filled in once located; while
     * locating or after a failure, a text saying so; "" when idle.
     */
    public String getLocInfo(String format) {
        switch (mState) {
            case STATE_LOCATED:
                // E.g. format "{T} {D}" with an empty district gives the town alone, the trailing
                // space cut by trim().
                return format.replace("{T}", mTown).replace("{D}", mDistrict).trim();
            case STATE_LOCATING:
                return mContext.getString(R.string.slib_loc_locating);
            case STATE_FAILED:
                return mContext.getString(R.string.slib_loc_failed);
            default:
                return "";
        }
    }

    private void setState(int state, int errCode) {
        log("state " + state + " err " + errCode);
        mState = state;
        if (mEventHandler != null) mEventHandler.onStateChanged(state, errCode);
    }

    private void onFix(final Location location) {
        // Ends this run's waiting and updates; the state stays LOCATING until the address answer
        // is posted.
        mHandler.removeCallbacks(mTimeout);
        if (mLm != null) mLm.removeUpdates(mListener);
        final int run = mRun;
        // the geocoder may ask a server, so it runs off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    // Asks for at most one address; any exception leaves address null and so ends
                    // in ERR_NO_ADDRESS.
                    List<Address> list = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) address = list.get(0);
                } catch (Exception e) {
                    log("geocoder " + e.getMessage());
                }
                final Address found = address;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the answer when stop() or a new start() ran after this thread
                        // began.
                        if (run != mRun) return;
                        if (found == null) {
                            setState(STATE_FAILED, ERR_NO_ADDRESS);
                            return;
                        }
                        // Town falls back from locality to sub-admin area to admin area; district
                        // from sub-locality to thoroughfare, else "".
                        mTown = firstOf(found.getLocality(), found.getSubAdminArea(), found.getAdminArea());
                        mDistrict = firstOf(found.getSubLocality(), found.getThoroughfare(), null);
                        setState(STATE_LOCATED, ERR_NONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the first non-empty of a and b; c is returned as it is, even empty, and a null c
     * becomes "".
     */
    private static String firstOf(String a, String b, String c) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return c != null ? c : "";
    }

    /**
     * Runs only if no fix reached onFix in time, since onFix removes this callback.
     */
    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mLm != null) mLm.removeUpdates(mListener);
            setState(STATE_FAILED, ERR_TIMEOUT);
        }
    };

    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Ignores fixes outside LOCATING, e.g. after a timeout or stop().
            if (mState == STATE_LOCATING) onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
