// Stand-in for the ExoPlayer 2.5 library, which cannot be had here: only the members the app calls.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
