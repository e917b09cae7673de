/*
 * Full-screen video player for the file given by the "fileId" extra. onCreate builds an ExoPlayer
 * bound to the surface and adds a listener that mirrors the wanted play state into the button and
 * buffering into the spinner. It then picks a source and either calls setPlayer directly or first
 * asks the server through getSources. The end of playback and the back key close the screen only
 * when showInterstitial returns false, while a missing or unreadable source always closes it after
 * a toast. The player is paused in onPause and released in onDestroy.
 */
package com.brirario.shared.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirario.shared.R;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.utils.DownloadUtils;
import com.brirario.shared.utils.Preference;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Plays one video on a surface. The source is found as MusicPlayer finds it: a finished download,
 * else the "previewUrl" extra, else the Location of the file's /preview call.
 */
public class VideoPlayer extends ActivityHeader {

    /**
     * Created once in onCreate and released in onDestroy. It is used by the tap toggle, setPlayer
     * and onPause.
     */
    private SimpleExoPlayer player;
    private ImageView play;
    private CircularProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        play = findViewById(R.id.play);
        progressBar = findViewById(R.id.progressBar);
        adSakti.getInterstitial();

        // Adaptive selection, driven by a bandwidth meter, chooses among a source's video tracks.
        player = ExoPlayerFactory.newSimpleInstance(this,
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter())));
        player.setVideoSurfaceHolder(surfaceView.getHolder());
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The icon shows what a tap will do: pause while playback is wanted, play
                // otherwise, even before any frame is shown.
                play.setImageResource(playWhenReady ? R.drawable.pause : R.drawable.play);
                // The spinner follows only the buffering state; in idle, ready and ended it is
                // hidden.
                progressBar.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // The end of the video closes the screen, unless an interstitial is shown instead.
                if (playWhenReady && playbackState == Player.STATE_ENDED && !adSakti.showInterstitial()) {
                    close();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            @Override
            public void onPositionDiscontinuity() {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });

        // A tap on the picture or on the button toggles play and pause.
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping playWhenReady makes the player report a state change to the listener
                // above, which swaps the icon, so the button is not touched here.
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        };
        surfaceView.setOnClickListener(toggle);
        play.setOnClickListener(toggle);

        String fileId = getIntent().getStringExtra("fileId");
        String previewUrl = getIntent().getStringExtra("previewUrl");
        // A finished download is chosen first, then a non-empty preview address from the caller,
        // and only when both are missing a server request.
        String path = new DownloadUtils(this).path(fileId);
        if (path != null) {
            setPlayer(path);
        } else if (previewUrl != null && !previewUrl.isEmpty()) {
            setPlayer(previewUrl);
        } else {
            getSources(fileId);
        }
    }

    /**
     * Asks the file's preview endpoint for its stream address. The body is ignored and only the
     * Location header of the answer is used.
     */
    private void getSources(String fileId) {
        progressBar.setVisibility(View.VISIBLE);
        NetUtils netUtils = new NetUtils(this);
        String apiUrl = netUtils.serverUrl() + "/v1_2/files/" + fileId + "/preview?locale=en-US";
        TreeMap<String, String> params = netUtils.params();
        // The Authorization value is computed from the full URL, query included, and both headers
        // are given to NetInterceptor, which the client runs on the request.
        params.put("X-Client-Version", new Preference(this).getXclient());
        params.put("Authorization", netUtils.oauth(apiUrl));

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // The stream address is the Location of the redirect, so redirects are not followed.
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        Call<String> call = retrofit.create(NetInterface.class).fourApi(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Every HTTP answer lands here, error codes too. A missing or empty Location, as
                // on a plain 200 or an error status, ends the screen through noSource.
                progressBar.setVisibility(View.GONE);
                String sources = response.headers().get("Location");
                if (sources != null && !sources.isEmpty()) {
                    setPlayer(sources);
                } else {
                    noSource();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network failure ends the screen the same way as an answer without an address.
                progressBar.setVisibility(View.GONE);
                noSource();
            }
        });
    }

    /** Local files go through FileDataSource, streams through the HTTP factory, as in MusicPlayer. */
    private void setPlayer(String source) {
        // Parsed once, so the same Uri reaches the file check, the data source and the media
        // source.
        Uri uri = Uri.parse(source);
        DataSource.Factory factory;
        // Both file and content schemes go through FileDataSource; any other scheme, such as http
        // or https, uses the HTTP factory.
        if (source.startsWith("file://") || source.startsWith("content://")) {
            final FileDataSource fileDataSource = new FileDataSource();
            try {
                fileDataSource.open(new DataSpec(uri));
                // Opened only to find an unreadable file early; the player opens it again itself.
                fileDataSource.close();
            } catch (FileDataSource.FileDataSourceException e) {
                // An unreadable local file ends the screen before the player is ever prepared.
                noSource();
                return;
            }
            factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return fileDataSource;
                }
            };
        } else {
            // Connect and read timeouts are 50000 ms each, and the final true lets redirects cross
            // between http and https.
            factory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"),
                    new DefaultBandwidthMeter(), 50000, 50000, true);
        }
        // Default extractors detect the container format from the data itself. The two nulls mean
        // no handler and no listener for load events.
        player.prepare(new ExtractorMediaSource(uri, factory, new DefaultExtractorsFactory(), null, null));
        // Playback starts as soon as enough data is buffered, and the listener then switches the
        // icon to pause.
        player.setPlayWhenReady(true);
    }

    /**
     * Always closes after the toast, with no interstitial check, unlike the end of playback and
     * the back key.
     */
    private void noSource() {
        Toast.makeText(this, getResources().getString(R.string.music_player_source_url_error), Toast.LENGTH_LONG).show();
        close();
    }

    /**
     * Every way out of this screen (end of playback, back and a missing source) passes through
     * here, so the slide-back animation is set in one place.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onPause() {
        // This only pauses. Nothing restarts playback on resume, so on return the user taps play.
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, so the player's resources are freed together with the
        // activity.
        player.release();
        super.onDestroy();
    }
}
