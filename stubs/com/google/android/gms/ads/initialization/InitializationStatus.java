/*
 * Stand-in for the Google Mobile Ads initialisation status.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
