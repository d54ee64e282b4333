// Stand-in for the Meta Audience Network SDK (can't be had here): an ad.
package com.facebook.ads;

public interface Ad {
}
