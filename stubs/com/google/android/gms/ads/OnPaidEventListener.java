// Stand-in for Google Mobile Ads' OnPaidEventListener (the SDK can't be had here): told what an impression earned.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
