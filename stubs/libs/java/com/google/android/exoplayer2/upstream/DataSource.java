// Stand-in for the ExoPlayer 2.5 library, which cannot be had here: only the members the app calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;
}
