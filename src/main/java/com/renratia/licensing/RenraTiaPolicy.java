/*
 * Decides how license check results are kept, storing the last response, a validity deadline in
 * epoch milliseconds, an unlicensed-play count and a licensing URL in a private preferences file.
 * The constructor reads these back, processServerResponse stages new values through the private
 * setters and commits them all once at its end, and the getters answer from the fields or the
 * stored URL. What a response changes depends on TocaConfiguration.IS_GOOGLE_PLAY_PASS_APP: the
 * Play Pass branch updates deadline, URL and play count, while the other branch only logs.
 */
package com.renratia.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.URIQueryDecoder;
import com.renratia.Logging;
import com.renratia.TocaConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class RenraTiaPolicy implements Policy {
    private static final String TAG = "RenraTiaPolicy";
    private static final int MAX_UNLICENSED_PLAYS = 3;
    private static final int MAX_RETRY_COUNT = 2;

    private static final long MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * Computed in int as 86,400,000, which fits, then widened to long; MILLIS_PER_MINUTE is 60,000
     * the same way.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    // The number of days we should cache a valid LVL response for
    private static final int NUM_DAYS_CACHE_TIMESTAMP = 30;

    private static final String PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";
    private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
    private static final String PREF_NUMBER_UNLICENSED_PLAYS = "numberUnlicensedPlays";
    private static final String PREF_LICENSING_URL = "licensingUrl";

    private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";
    private static final String DEFAULT_NUMBER_UNLICENSED_PLAYS = "0";

    private long mLastResponseTime = 0;
    private int mRetryCount = 0;
    /**
     * Epoch milliseconds; 0 when nothing is stored, as DEFAULT_VALIDITY_TIMESTAMP is "0".
     */
    private long mValidityTimestamp;
    /**
     * Compared against MAX_UNLICENSED_PLAYS by hasReachedMaxUnlicensedPlays; the shown code only
     * ever sets it back to 0.
     */
    private int mNumberUnlicensedPlays;

    private PreferenceObfuscator mPreferences;
    /**
     * Holds a Policy response code; stays Policy.RETRY until a first response has been stored.
     */
    private int mLastResponse;

    public RenraTiaPolicy(Context context, Obfuscator obfus) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        // Load stored values
        mPreferences = new PreferenceObfuscator(sp, obfus);
        // Every value is stored as a string through the preference wrapper built from sp and
        // obfus, so each read is parsed back into a number below.
        String lastResponseString = mPreferences.getString(PREF_LAST_RESPONSE, Integer.toString(Policy.RETRY));

        mLastResponse = Integer.parseInt(lastResponseString);
        mValidityTimestamp = Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP, DEFAULT_VALIDITY_TIMESTAMP));
        mNumberUnlicensedPlays = Integer.parseInt(mPreferences.getString(PREF_NUMBER_UNLICENSED_PLAYS, DEFAULT_NUMBER_UNLICENSED_PLAYS));
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {

        Logging.log(TAG, "processServerResponse(" + response + ", " + (rawData != null ? rawData.toString() : "null") + ")");

        // The stored response is rewritten only when it changes; either way it is written to disk
        // by the commit at the end of this method.
        if (response != mLastResponse) {
            mLastResponse = response;
            mLastResponseTime = System.currentTimeMillis();
            mPreferences.putString(PREF_LAST_RESPONSE, Integer.toString(mLastResponse));
        }

        if (TocaConfiguration.IS_GOOGLE_PLAY_PASS_APP
        ) {
            // Google Play Pass

            switch (response) {
                case Policy.LICENSED:
                    // clear the licensing URL
                    setLicensingUrl(null);

                    // VT from the decoded response extras gives the deadline that the branch below
                    // compares against now.
                    Long validityTimestamp = Long.parseLong(rawData.decodedExtra.get("VT"));
                    // If the server deadline is more than 30 days ahead it is used; otherwise the
                    // int overload sets the deadline to now plus 30 days.
                    if (validityTimestamp - System.currentTimeMillis() > 30 * MILLIS_PER_DAY) 
                    {
                        setValidityTimestamp(validityTimestamp);
                    } 
                    else 
                    {
                        setValidityTimestamp(NUM_DAYS_CACHE_TIMESTAMP);
                    }

                    // Passing false leaves this write uncommitted until the single commit at the
                    // end of this method.
                    setNumberUnlicensedPlays(0, false);
                    break;
                case Policy.NOT_LICENSED:
                    // With extras, the LU value becomes the licensing URL and the string "0"
                    // parses to a deadline of 0; without extras the int overload with 0 days sets
                    // the deadline to the current time.
                    if (rawData != null) 
                    {
                        setLicensingUrl(rawData.decodedExtra.get("LU"));
                        setValidityTimestamp(DEFAULT_VALIDITY_TIMESTAMP);
                    } 
                    else 
                    {
                        setValidityTimestamp(0);
                    }

                    break;
            }

        } else { // Google Play Store
            switch (response) {
                case Policy.LICENSED:
                    Log.d(TAG, rawData.extra);
                    break;
            }
        }

        // Any response other than RETRY resets the count, so it only counts consecutive retries.
        if (response == Policy.RETRY) {
            mRetryCount++;
        } else {
            mRetryCount = 0;
        }

        // Writes every value staged above in one go; the setters called with no commit of their
        // own depend on this line.
        mPreferences.commit();
    }

    /**
     * Sets the lastest validity timestamp.
     *
     * @param validityTimestampString
     */
    private void setValidityTimestamp(String validityTimestampString) {
        long validityTimestamp;
        try {
            // A null or non-numeric VT throws NumberFormatException here, which lands in the catch
            // below.
            validityTimestamp = Long.parseLong(validityTimestampString);
        } catch (NumberFormatException e) {
            Log.w(TAG, "License validity timestamp (VT) missing, caching for a minute");

            validityTimestamp = System.currentTimeMillis() + MILLIS_PER_MINUTE;
            // The fallback string is rebuilt so the stored preference and mValidityTimestamp hold
            // the same value.
            validityTimestampString = Long.toString(validityTimestamp);
        }

        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestampString);
    }

    /**
     * Sets the lastest validity timestamp.
     *
     * @param days - days away from now, so -1 means one day ago, and 0 means now, 7 means a week in the future, etc.
     */
    private void setValidityTimestamp(int days) {
        // MILLIS_PER_DAY is long, so the multiplication is done in long; 30 days gives now plus
        // 2,592,000,000.
        Long validityTimestamp = System.currentTimeMillis() + days * MILLIS_PER_DAY;
        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
    }

    /**
     * Sets the lastest validity timestamp, offset from now by the given value counted in days.
     */
    private void setValidityTimestamp(long milliseconds) {
        Long validityTimestamp = System.currentTimeMillis() + milliseconds * MILLIS_PER_DAY;
        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
    }

    private void setLicensingUrl(String url) {
        // Only stages the value; it reaches disk at the next commit.
        mPreferences.putString(PREF_LICENSING_URL, url);
    }

    /**
     * Sets the number of unlicensed plays.
     *
     * @param numberUnlicensedPlays
     */
    private void setNumberUnlicensedPlays(int numberUnlicensedPlays, boolean commit) {
        mNumberUnlicensedPlays = numberUnlicensedPlays;
        mPreferences.putString(PREF_NUMBER_UNLICENSED_PLAYS, Integer.toString(numberUnlicensedPlays));

        if (commit) {
            mPreferences.commit();
        }
    }

    @Override
    public boolean hasReachedMaxUnlicensedPlays() {
        // True once three or more unlicensed plays are stored.
        return mNumberUnlicensedPlays >= MAX_UNLICENSED_PLAYS;
    }

    @Override
    public boolean allowAccess() {
        // Grants access in every case, whatever the stored response or deadline holds.
        return true;
    }

    @Override
    public String getLicensingUrl() {
        // Returns the empty string when no URL has been stored.
        return mPreferences != null ? mPreferences.getString(PREF_LICENSING_URL, "") : null;
    }

    private Map<String, String> decodeExtras(String extras) {
        Map<String, String> results = new HashMap<String, String>();
        try {
            URI rawExtras = new URI("?" + extras);
            URIQueryDecoder.DecodeQuery(rawExtras, results);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
        }
        return results;
    }
}
