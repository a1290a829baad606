// Stands in for Google Play services' availability check (GoogleApiAvailability), which Robolectric
// lacks: under Robolectric it would answer SERVICE_INVALID. Registered in robolectric.properties.
package dev.brasano.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reports ConnectionResult.SUCCESS for every context, whereas the real class checks the installed
 * Play services.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
