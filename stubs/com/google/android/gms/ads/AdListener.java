/*
 * Stand-in for Google Mobile Ads' listener: the ad's events, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

/**
 * Offers only onAdClosed; the library's listener also has load, failure, open and click events.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
