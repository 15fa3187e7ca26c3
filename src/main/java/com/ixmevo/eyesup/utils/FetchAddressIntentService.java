/*
 * Reverse-geocodes a Location into a short place name and reports it to the caller's
 * ResultReceiver. Each Intent is handled on the IntentService worker thread, which reads the
 * receiver and location extras and asks Geocoder for one English address. It then sends code 0
 * with the place text or code 1 with an error message. Nothing is sent without a receiver.
 */
package com.ixmevo.eyesup.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from each Intent before sendResult runs, because sendResult reads it.
     */
    private ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIS");
    }

    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", message);
        receiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        receiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");
        if (receiver == null) {
            return;
        }

        Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");
        if (location == null) {
            sendResult(1, "no location data");
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        List<Address> addresses = null;

        try {
            // A network failure (IOException) or out-of-range coordinates
            // (IllegalArgumentException) leave addresses null, which is reported below as no
            // address found.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ignored) {

        } catch (IllegalArgumentException ignored) {

        }

        if (addresses == null || addresses.size() == 0) {
            String errorMessage = "";
            if (errorMessage.isEmpty()) {
                errorMessage = "no address found";
            }
            sendResult(1, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            // The place text is built from the whole address, so it is added once, not per line.
            if (address.getMaxAddressLineIndex() >= 0) {
                // For feature "12", sub-locality "Park" and locality "Town" this builds "12, Park,
                // Town". An empty locality leaves a trailing ", ".
                StringBuilder builder = new StringBuilder();

                if (!TextUtils.isEmpty(address.getFeatureName())) {
                    builder.append(address.getFeatureName()).append(", ");
                }
                if (!TextUtils.isEmpty(address.getSubLocality())) {
                    builder.append(address.getSubLocality()).append(", ");
                }
                if (!TextUtils.isEmpty(address.getLocality())) {
                    builder.append(address.getLocality());
                }
                addressFragments.add(builder.toString());
            }

            // There is at most one fragment, so the separator never appears. An address with no
            // lines sends code 0 with an empty string.
            sendResult(0, TextUtils.join(System.getProperty("line.separator"), addressFragments));
        }
    }
}
