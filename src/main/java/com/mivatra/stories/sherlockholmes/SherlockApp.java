/*
 * Keeps one analytics tracker for the whole process, built from the tracking-id string resource.
 * Because getDefaultTracker is synchronized, concurrent first calls share a single tracker instead
 * of each building one.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker that Functions sends screens and actions to.
 */
public class SherlockApp extends Application {
    private Tracker mTracker;

    /**
     * Gets the default Tracker for this Application, created on first use.
     * @return Tracker object.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        }
        return mTracker;
    }
}
