/*
 * Lazily creates one process-wide connector wrapping an AppMeasurement object, using
 * double-checked locking on the class monitor. When firebaseApp.q() returns true, it first
 * subscribes to DataCollectionDefaultChange events, forwarding each new flag to the stored
 * instance's appMeasurement.c(), and puts firebaseApp.p() into the creation bundle.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

/**
 * The concrete implementation for {@link AnalyticsConnector}
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile AnalyticsConnector instance;

    @VisibleForTesting
    private final AppMeasurement appMeasurement;

    private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
    }

    @KeepForSdk
    public static AnalyticsConnector getInstance(
            FirebaseApp firebaseApp, Context applicationContext, Subscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(applicationContext);
        Preconditions.checkNotNull(subscriber);
        // Also requires that the context yields a non-null application context.
        Preconditions.checkNotNull(applicationContext.getApplicationContext());

        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                // Rechecked under the lock so two racing threads cannot both create an instance.
                if (instance == null) {
                    // Capacity 1, since at most one key is ever added.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.q()) {
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;

                            // Taking the class monitor makes an event arriving on another thread
                            // wait until creation finishes and instance is assigned.
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) instance)
                                        .appMeasurement.c(enabled);
                            }
                        });

                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.p());
                    }

                    instance = new AnalyticsConnectorImpl(AppMeasurement.a(applicationContext, bundle));
                }
            }
        }

        // Later calls return this same instance; their arguments are only null-checked.
        return instance;
    }
}
