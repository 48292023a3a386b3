/*
 * Stand-in for the AdMob mediation adapter; the app only names its class for the extras bundle.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
