/*
 * Plays one audio item or a stored playlist with ExoPlayer and mirrors its state into on-screen
 * controls and a media-style notification. A fileId is resolved by getLocalSource to a downloaded
 * path, a preview URL or a server redirect; a playlistId loads rows from PlaylistDB that
 * playPosition walks through the shared position index. setPlayer and initPlayer start playback,
 * and player events drive updatePausePlay and updateProgress, which reschedules itself through
 * handler. Notification buttons reach MusicServices, whose ACTION_UPDATE broadcast comes back here
 * as play, pause, next or previous.
 */
package com.brirario.shared.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brirario.shared.R;
import com.brirario.shared.ads.AdSakti;
import com.brirario.shared.database.PlaylistDB;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.services.MusicServices;
import com.brirario.shared.utils.DownloadUtils;
import com.brirario.shared.utils.Preference;
import com.brirario.shared.utils.Vector;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MusicPlayer extends AppCompatActivity {

    static {
        // Lets AppCompat inflate vector drawables referenced from resources on older platform
        // versions. The setting is process-wide, so it is set once in the static initializer.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Supplies the banner and the interstitial. showAds asks it first on every path that would
     * otherwise close the activity.
     */
    private AdSakti adSakti;
    private Preference preference;
    private DownloadUtils downloadUtils;
    private NetUtils netUtils;
    private PlaylistDB playlistDB;
    private Resources resources;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The single player instance created in onCreate. Each playlist item is prepared into this
     * same object, and it is released by finishPlaying and again in onDestroy.
     */
    private SimpleExoPlayer player;
    private MediaSessionCompat mediaSession;
    private RotateAnimation animation;
    /**
     * Decoded once and used as the fallback large icon and the media session album art when no
     * thumbnail is available.
     */
    private Bitmap iconBitmap;
    /**
     * Swapped onto the pause button by updatePausePlay so the icon always shows the action the
     * next tap will perform.
     */
    private Drawable playIcon, pauseIcon;
    private CircularProgressBar progressBar;

    private ImageView mPauseButton, mFfwdButton, mRewButton, mNextButton, mPrevButton,
            imageTrack, shuffle;
    private SeekBar mProgress;
    private TextView mEndTime, mCurrentTime, nameTrack;
    /**
     * Shared buffer for stringForTime, which clears it before each format and returns a copied
     * String, so one buffer serves every call.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * Main-thread handler that runs the updateData tick. Callbacks are removed before each repost
     * so only one tick is pending.
     */
    private Handler handler;
    /**
     * Rows from PlaylistDB, each read by playPosition through the keys "fileID", "title" and
     * "thumb".
     */
    private ArrayList<HashMap<String, String>> playArray;
    /**
     * position indexes playArray. NOTIFICATION_ID serves as the notification id, the channel id
     * (as a string) and the content intent request code.
     */
    private int position, NOTIFICATION_ID=8080;
    /**
     * hasFinish gates updatePausePlay and updateProgress. hasPlaylist marks playlist mode, and
     * hasShuffle records which order of the playlist is loaded.
     */
    private boolean hasFinish = false, hasPlaylist = false, hasShuffle;

    /**
     * Set for single-file mode. Only in this mode does a failed source lookup close the activity,
     * and PLAY after finish resumes in place instead of reloading.
     */
    private boolean hasFileId = false;
    /**
     * Seek steps in milliseconds used by the rewind and fast-forward buttons.
     */
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    public static final int DEFAULT_REWIND_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        // Assigned before the helpers below, and later used by showInfo and the colour lookups in
        // setShuffle.
        context = this;
        resources = getResources();
        netUtils = new NetUtils(context);
        preference = new Preference(context);
        downloadUtils = new DownloadUtils(context);
        playlistDB = new PlaylistDB(context);
        animation = rotateAnimation();
        position = 0;
        hasShuffle = false;
        mPauseButton = findViewById(R.id.pause);
        mFfwdButton = findViewById(R.id.ffwd);
        mRewButton = findViewById(R.id.rew);
        mNextButton = findViewById(R.id.next);
        mPrevButton = findViewById(R.id.prev);
        mProgress = findViewById(R.id.mediacontroller_progress);
        // The seek bar works in thousandths of the track. updateProgress and onProgressChanged
        // both scale by this 1000.
        mProgress.setMax(1000);
        mEndTime = findViewById(R.id.time);
        mCurrentTime = findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        LinearLayout adView = findViewById(R.id.adView);

        progressBar = findViewById(R.id.progressBar);
        nameTrack = findViewById(R.id.nameTrack);
        imageTrack = findViewById(R.id.imageTrack);
        shuffle = findViewById(R.id.shuffle);
        ImageView minimize = findViewById(R.id.minimize);

        // The interstitial is requested here, well ahead of its use, so showAds can display it
        // later at an exit point.
        adSakti = new AdSakti(this);
        adSakti.smartBanner(adView);
        adSakti.getInterstitial();

        // Registered before playback starts so notification commands are handled from the outset.
        // onDestroy unregisters it.
        initBroadcastReceiver();
        hasFinish = false;
        iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.music_icon);
        playIcon = new Vector().getDrawable(MusicPlayer.this, resources, R.drawable.play);
        pauseIcon = new Vector().getDrawable(MusicPlayer.this, resources, R.drawable.pause);
        handler = new Handler();

        // Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection driven by measured bandwidth, the standard setup a SimpleExoPlayer
        // needs.
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Create the player
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id must match the channel id passed
        // to the builder in notificationBuilder, and low importance keeps the frequent progress
        // reposts silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "MUSIC_PLAYER",
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        // Must come before playerListener and before setTitle or setThumb below, because all of
        // them rebuild and post the notification through this builder.
        notificationBuilder = notificationBuilder();
        playerListener();

        // Sends the user to the home screen instead of finishing, so the activity and its playback
        // keep running.
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(setIntent);
            }
        });

        Intent intent = getIntent();
        final String fileId = intent.getStringExtra("fileId");
        String thumbnailUrl = intent.getStringExtra("thumbnailUrl");
        String title = intent.getStringExtra("title");
        String previewUrl = intent.getStringExtra("previewUrl");
        final String playlistId = intent.getStringExtra("playlistId");
        // A fileId takes precedence over a playlistId. With neither extra present, nothing is
        // loaded and the screen stays idle.
        if (fileId != null && !fileId.isEmpty()) {
            hasFileId = true;
            setTitle(title);
            setThumb(thumbnailUrl);
            getLocalSource(fileId, previewUrl);
        } else if (playlistId != null && !playlistId.isEmpty()) {
            hasPlaylist = true;
            // The stored order is loaded first. A non-numeric playlistId makes parseInt throw
            // here.
            playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
            position = 0;
            playPosition();
        }

        // The listener captures playlistId, so setShuffle can reload the same playlist in the
        // other order.
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShuffle(playlistId);
            }
        });
    }

    /**
     * Tries sources in order: a downloaded file path from DownloadUtils, then the given preview
     * URL, and only then a server lookup. Playlist items pass a null previewUrl, so they go
     * straight from the local check to the server.
     */
    private void getLocalSource(String fileId, String previewUrl){
        String path = downloadUtils.path(fileId);
        if(path != null){
            setPlayer(path);
        }else if(previewUrl != null && !previewUrl.isEmpty()){
            setPlayer(previewUrl);
        }else{
            getSources(fileId);
        }
    }

    /**
     * Requests the file's preview endpoint with the Authorization value that netUtils.oauth
     * derives from apiUrl, plus the client version header. Both headers are attached to the
     * request by NetInterceptor.
     */
    private void getSources(String fileId){
        progressBar.setVisibility(View.VISIBLE);
        String apiUrl = netUtils.serverUrl() + "/v1_2/files/" + fileId + "/preview?locale=en-US";
        String oauth = netUtils.oauth(apiUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // With redirects off, OkHttp hands back the redirect response itself rather than fetching
        // its target, which keeps the Location header readable in onResponse.
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);

        Call<String> call = netInterface.fourApi(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // The spinner shown at the start of the request is hidden whether or not a source
                // was found.
                progressBar.setVisibility(View.GONE);
                // the stream address comes back as a redirect target
                String sources = response.headers().get("Location");
                if (sources != null && !sources.isEmpty()) {
                    setPlayer(sources);
                }else{
                    // Only single-file mode reports the error and closes. The steps stop the
                    // progress tick, remove the notification, release the player, then finish with
                    // the slide-out transition.
                    if(hasFileId) {
                        showInfo(resources.getString(R.string.music_player_source_url_error));
                        handler.removeCallbacks(updateData);
                        notificationManager.cancel(NOTIFICATION_ID);
                        finishPlaying();
                        finish();
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network failure gets the same handling as a missing Location header.
                progressBar.setVisibility(View.GONE);
                if(hasFileId) {
                    showInfo(resources.getString(R.string.music_player_source_url_error));
                    handler.removeCallbacks(updateData);
                    notificationManager.cancel(NOTIFICATION_ID);
                    finishPlaying();
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
            }
        });
    }

    /**
     * Toggles between the stored order and the shuffled order, chosen by the boolean argument to
     * playlist, and restarts from item 0 either way. The icon is tinted white when shuffle is on
     * and with the off colour when it is off. Example: shuffle is off and the user taps, so the
     * playlist reloads with true, position becomes 0, and hasShuffle becomes true. Without a
     * playlistId or outside playlist mode, only a toast is shown.
     */
    private void setShuffle(final String playlistId){
        if (playlistId != null) {
            if (hasPlaylist) {
                if(hasShuffle){
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
                    playPosition();
                    hasShuffle = false;
                    shuffle.setColorFilter(ContextCompat.getColor(context, R.color.off),
                            PorterDuff.Mode.SRC_IN);
                }else{
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), true);
                    playPosition();
                    hasShuffle = true;
                    shuffle.setColorFilter(ContextCompat.getColor(context, R.color.white),
                            PorterDuff.Mode.SRC_IN);
                }
            }else {
                showInfo(resources.getString(R.string.music_player_shuffle_invalid));
            }
        } else {
            showInfo(resources.getString(R.string.music_player_shuffle_invalid));
        }
    }

    /**
     * setNextPref runs first, so the next and previous buttons match the current position before
     * anything loads.
     */
    private void setPlayer(String source){
        setNextPref();
        boolean isUri = source.startsWith("file://") || source.startsWith("content://");
        Uri uriVideo = Uri.parse(source);
        MediaSource videoSource = null;
        if(isUri) {
            DataSpec dataSpec = null;
            try {
                dataSpec = new DataSpec(uriVideo);
                final FileDataSource fileDataSource = new FileDataSource();
                // The source is opened here, so an unreadable file is caught before playback, and
                // closed again. The factory then hands out this same instance for the player to open.
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                ExtractorsFactory extractorsFactory =new DefaultExtractorsFactory();
                // The two nulls are the event handler and the listener, so this source reports no
                // load events of its own.
                videoSource = new ExtractorMediaSource(uriVideo,
                        factory, extractorsFactory, null, null);
            } catch (FileDataSource.FileDataSourceException e) {
                // When opening fails, videoSource stays null and initPlayer does nothing: the user is
                // told, and a playlist goes on to its next item.
                e.printStackTrace();
                showInfo(resources.getString(R.string.music_player_source_url_error));
                if (hasPlaylist) {
                    position = position + 1;
                    playPosition();
                }
            }
        }else{
            DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();

            // The arguments are a user agent built from the app, the bandwidth meter, 50000 ms
            // connect and read timeouts, and permission to follow redirects that switch between
            // http and https.
            DefaultHttpDataSourceFactory dataSourceFactory =
                    new DefaultHttpDataSourceFactory(
                            Util.getUserAgent(this, "Android"), bandwidthMeterA, 50000,50000, true);
            ExtractorsFactory extractorsFactory =new DefaultExtractorsFactory();
            videoSource = new ExtractorMediaSource(uriVideo,
                    dataSourceFactory, extractorsFactory, null, null);
        }
        initPlayer(videoSource);
    }

    /**
     * prepare replaces whatever the player held before, which is how the next playlist item takes
     * over. The seek controls are rebound, and the play button and notification are synced at once
     * instead of waiting for the first state change.
     */
    private void initPlayer(MediaSource videoSource){
        if(videoSource != null){
            player.prepare(videoSource);
            player.setPlayWhenReady(true);
            RewFfwd();
            updatePausePlay();
        }
    }

    /**
     * Only strings starting with "http" go to Glide, which circle-crops the image and caches it on
     * disk. Anything else, including null, uses the disc image and the app icon.
     */
    private void setThumb(String source){
        if (source != null && !source.isEmpty() && StringUtils.startsWith(source, "http")){
            try {
                RequestOptions requestOptions = new RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).asBitmap().load(source).apply(requestOptions).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            imageTrack.setImageBitmap(resource);
                            notificationBuilder.setLargeIcon(resource);
                        } else {
                            imageTrack.setImageResource(R.drawable.disc);
                            notificationBuilder.setLargeIcon(iconBitmap);
                        }
                        // Changing the builder alone shows nothing, so the notification is posted
                        // again with the loaded image.
                        setNotif(notificationBuilder);
                    }
                });

            }catch (IllegalArgumentException e){
                imageTrack.setImageResource(R.drawable.disc);
                notificationBuilder.setLargeIcon(iconBitmap);
                setNotif(notificationBuilder);
            }
        }else{
            imageTrack.setImageResource(R.drawable.disc);
            notificationBuilder.setLargeIcon(iconBitmap);
            setNotif(notificationBuilder);
        }
    }

    /**
     * Enables the buttons from position and list size. Example with 3 items: position 0 enables
     * only next, 2 enables only prev, and 1 enables both. A single item, or single-file mode,
     * disables both.
     */
    private void setNextPref(){
        if(hasPlaylist) {
            if (playArray.size() > 1) {
                if (position == 0) {
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(false);
                    mPrevButton.setEnabled(false);
                } else {
                    if (position == playArray.size() - 1) {
                        mNextButton.setClickable(false);
                        mNextButton.setEnabled(false);
                        mPrevButton.setClickable(true);
                        mPrevButton.setEnabled(true);
                    } else {
                        mNextButton.setClickable(true);
                        mNextButton.setEnabled(true);
                        mPrevButton.setClickable(true);
                        mPrevButton.setEnabled(true);
                    }
                }
            } else {
                mNextButton.setClickable(false);
                mNextButton.setEnabled(false);
                mPrevButton.setClickable(false);
                mPrevButton.setEnabled(false);
            }
        }else{
            mNextButton.setClickable(false);
            mNextButton.setEnabled(false);
            mPrevButton.setClickable(false);
            mPrevButton.setEnabled(false);
        }
        // These listeners move position by one without a range check of their own. The enabled
        // states above keep taps inside the list.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = position + 1;
                playPosition();
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = position - 1;
                playPosition();
            }
        });
    }

    private void playerListener(){
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
                updateProgress();
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                updatePausePlay();
                updateProgress();
                // The disc spins while playback is wanted. It is started only when no animation is
                // attached, so state changes during play do not restart the rotation from zero.
                if(playWhenReady){
                    if(imageTrack.getAnimation() == null) {
                        imageTrack.startAnimation(animation);
                    }
                }else {
                    imageTrack.clearAnimation();
                }
                switch (playbackState){
                    case Player.STATE_IDLE:
                        imageTrack.clearAnimation();
                        break;
                    case Player.STATE_READY:
                        progressBar.setVisibility(View.GONE);
                        break;
                    // In playlist mode the next item plays, and running past the last item reaches
                    // the exit path in playPosition. A single file closes the activity unless an
                    // interstitial was shown.
                    case Player.STATE_ENDED:
                        imageTrack.clearAnimation();
                        if(hasPlaylist) {
                            position = position + 1;
                            playPosition();
                        }else {
                            boolean isShow = showAds();
                            if(!isShow) {
                                finishPlaying();
                                finish();
                                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                            }
                        }
                        break;
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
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
                updateProgress();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });
    }

    /**
     * The button listener and the notification's middle action are rebuilt to do the opposite of
     * the current state. Index 1 is the play/pause action because notificationBuilder adds prev,
     * play and next in that order, and playbackAction(1) is pause while playbackAction(0) is play.
     */
    private void updatePausePlay() {
        if((player != null) && (!hasFinish)){
            boolean playing = player.getPlayWhenReady();
            // the middle notification action toggles between play and pause
            NotificationCompat.Action action = notificationBuilder.mActions.get(1);
            if (playing) {
                mPauseButton.setImageDrawable(pauseIcon);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        player.setPlayWhenReady(false);
                    }
                });
                action.icon = R.drawable.pause_nofication;
                action.actionIntent = playbackAction(1);
                action.title = "pause";
            }else{
                mPauseButton.setImageDrawable(playIcon);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        player.setPlayWhenReady(true);
                    }
                });
                action.icon = R.drawable.play_nofication;
                action.actionIntent = playbackAction(0);
                action.title = "play";
            }
            setNotif(notificationBuilder);
        }
    }

    /**
     * Listeners are rebound on each initPlayer call and read the player at click time. Example:
     * rewinding at 12000 ms seeks to 7000 ms.
     */
    private void RewFfwd(){
        if((player != null)){
            mRewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) player.getCurrentPosition();
                    pos -= DEFAULT_REWIND_MS;
                    player.seekTo(pos);
                    updateProgress();
                }
            });
            mFfwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) player.getCurrentPosition();
                    pos += DEFAULT_FAST_FORWARD_MS;
                    player.seekTo(pos);
                    updateProgress();
                }
            });
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = mProgress;
                seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                        // Ignores the progress changes that updateProgress sets, so only user
                        // drags seek. Example: progress 250 on a 200000 ms track gives 200000 ×
                        // 250 / 1000 = 50000 ms.
                        if (!fromuser) {
                            return;
                        }
                        long duration = player.getDuration();
                        long newposition = (duration * progress) / 1000L;
                        player.seekTo( (int) newposition);
                        mCurrentTime.setText(stringForTime( (int) newposition));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
            }
        }
    }

    /**
     * An empty or missing title falls back to the app name on both the screen and the
     * notification.
     */
    private void setTitle(String musicTitle){
        if (musicTitle == null || musicTitle.isEmpty()) {
            musicTitle = resources.getString(R.string.app_name);
        }
        nameTrack.setText(musicTitle);
        notificationBuilder.setContentTitle(musicTitle);
        setNotif(notificationBuilder);
    }

    /**
     * Any position at or past the end of playArray is treated as the end of the list: an
     * interstitial is shown if one is available, otherwise playback is released and the activity
     * closes. hasFinish is cleared before the next item loads.
     */
    private void playPosition(){
        if(playArray.size() > position) {
            hasFinish = false;
            HashMap<String, String> map = playArray.get(position);
            String fileID = map.get("fileID");
            String title = map.get("title");
            String thumb = map.get("thumb");
            setTitle(title);
            setThumb(thumb);
            // A null preview URL makes getLocalSource go from the downloaded file straight to the
            // server lookup.
            getLocalSource(fileID, null);
        }else{
            boolean isShow = showAds();
            if(!isShow) {
                finishPlaying();
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    private void updateProgress() {
        // This local position shadows the playlist index field. Inside this method it holds the
        // playback time in milliseconds.
        int position, duration;
        if ((player != null) && (!hasFinish)) {
            int state = player.getPlaybackState();
            // An unknown duration (a large negative value) counts as 0, not as its low 32 bits.
            duration = (int) Math.max(0, player.getDuration());
            int ibuffer = player.getBufferedPercentage();
            position = (int) player.getCurrentPosition();
            mEndTime.setText(stringForTime(duration));
            // The buffered percentage, from 0 to 100, is scaled by 10 onto the seek bar's 0 to
            // 1000 range.
            mProgress.setSecondaryProgress(ibuffer * 10);
            if (duration > 0) {
                // Example: 45000 ms into a 180000 ms track gives 1000 × 45000 / 180000 = 250. The
                // multiplication is done in long so that large positions do not overflow.
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            mCurrentTime.setText(stringForTime(position));
            notificationBuilder.setContentInfo(stringForTime(duration));
            notificationBuilder.setContentText(stringForTime(position));
            handler.removeCallbacks(updateData);
            long delayMs;
            if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
                if (player.getPlayWhenReady() && (state == Player.STATE_READY)) {
                    // The notification is pinned only while actually playing, so a paused player's
                    // notification can be swiped away.
                    notificationBuilder.setOngoing(true);
                    // schedule the next update near the next full second
                    delayMs = 1000 - position % 1000 ;
                    // Example: at 12850 ms the gap to the next second is 150 ms, which is under
                    // 200, so the delay becomes 1150 ms and the tick lands at 14000 ms instead of
                    // firing almost at once.
                    if (delayMs < 200) {
                        delayMs += 1000;
                    }
                } else {
                    notificationBuilder.setOngoing(false);
                    delayMs = 1000;
                }
                handler.postDelayed(updateData, delayMs);
            }else{
                notificationBuilder.setOngoing(false);
            }
            setNotif(notificationBuilder);
        }
    }

    /**
     * Runs one progress refresh. updateProgress itself decides whether to post this runnable
     * again.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Also creates the active media session that the MediaStyle notification is tied to, with the
     * app name and icon as its initial metadata. The compact view shows all three actions. The
     * action order matters, because updatePausePlay edits index 1 in place.
     */
    private NotificationCompat.Builder notificationBuilder() {
        mediaSession = new MediaSessionCompat(MusicPlayer.this, "MusicServices");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setMetadata(new MediaMetadataCompat.Builder().
                    putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconBitmap).
                    putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                            resources.getString(R.string.app_name)).build());

        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle =
                new android.support.v4.media.app.NotificationCompat.MediaStyle().
                    setShowActionsInCompactView(0,1,2).
                    setMediaSession(mediaSession.getSessionToken());

        Intent splash = new Intent(MusicPlayer.this, SplashScreen.class);
        splash.setAction(Intent.ACTION_MAIN);
        splash.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the notification opens SplashScreen as a launcher intent rather than pointing at
        // this activity directly.
        PendingIntent pendingIntent = PendingIntent.getActivity(MusicPlayer.this,
                    NOTIFICATION_ID, splash, 0);
        return new NotificationCompat.Builder(MusicPlayer.this, String.valueOf(NOTIFICATION_ID))
                    .setShowWhen(false)
                    .setStyle(mediaStyle)
                    .setLargeIcon(iconBitmap)
                    .setSmallIcon(R.drawable.music_notification)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setContentText(stringForTime(0))
                    .setContentInfo(stringForTime(0))
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.prev_notification, "prev", playbackAction(3))
                    .addAction(R.drawable.play_nofication, "play", playbackAction(0))
                    .addAction(R.drawable.next_notification, "next", playbackAction(2));
    }

    /**
     * Posting under the same id replaces the existing notification instead of adding a new one.
     */
    private void setNotif(NotificationCompat.Builder notificationBuilder){
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Maps 0 to play, 1 to pause, 2 to next and 3 to previous, each as a service intent to
     * MusicServices with its own request code. Any other number returns null.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, MusicServices.class);
        switch (actionNumber) {
            case 0:
                playbackAction.setAction(MusicServices.ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                playbackAction.setAction(MusicServices.ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                playbackAction.setAction(MusicServices.ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 3:
                playbackAction.setAction(MusicServices.ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            default:
                break;
        }
        return null;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_UPDATE broadcasts are acted on, and the requested command is read from
            // the "action" extra.
            if(intent != null && intent.getAction() != null) {
                String act = intent.getAction();
                if (act.equals(MusicServices.ACTION_UPDATE)) {
                    String action = intent.getStringExtra("action");
                    if (player != null) {
                        if (action.equals(MusicServices.ACTION_PAUSE)) {
                            player.setPlayWhenReady(false);
                        }else if (action.equals(MusicServices.ACTION_PLAY)){
                            // After playback has finished, a playlist reloads the item at the
                            // current position through playPosition, while a single file just
                            // resumes.
                            if(hasFinish){
                                if(hasFileId){
                                    player.setPlayWhenReady(true);
                                }else {
                                    playPosition();
                                }
                            }else {
                                player.setPlayWhenReady(true);
                            }
                        }else if (action.equals(MusicServices.ACTION_NEXT)){
                            // Next works only in playlist mode. Going past the last item reaches
                            // the end-of-list path in playPosition.
                            if(hasPlaylist) {
                                position = position + 1;
                                playPosition();
                            }
                        }else if (action.equals(MusicServices.ACTION_PREVIOUS)){
                            // Previous stops at the first item, so position never drops below 0
                            // from here.
                            if(hasPlaylist && position > 0) {
                                position = position - 1;
                                playPosition();
                            }
                        }
                    }
                }
            }
        }
    };

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicServices.ACTION_UPDATE);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Example: 3725000 ms is 3725 s, which gives "1:02:05". 65000 ms gives "01:05", since hours
     * appear only when nonzero. setLength(0) is needed because the formatter appends to the shared
     * builder.
     */
    private String stringForTime(int timeMs){
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * One full turn about the view's centre every 10 seconds, at constant speed, repeating without
     * end.
     */
    private RotateAnimation rotateAnimation(){
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,  0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(10 * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }

    private void showInfo(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * After release the player cannot be used again. Each caller calls finish right after this.
     */
    private void finishPlaying(){
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }

    /**
     * Returns true when an interstitial is shown. Playback is then paused and the caller skips
     * closing, so the activity stays open behind the ad.
     */
    private boolean showAds(){
        boolean isShow = false;
        if(adSakti.showInterstitial()) {
            player.setPlayWhenReady(false);
            isShow = true;
        }
        return isShow;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in initBroadcastReceiver, then stops the tick and removes
        // the notification before releasing playback objects.
        unregisterReceiver(broadcastReceiver);
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        // The player may still hold its source after an ad on Back or a destroy by the system.
        player.release();
        mediaSession.release();
        adSakti.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The tick and the notification are cleared even when an ad appears, so playback paused
        // behind the ad has no notification. The activity closes only when no ad was shown.
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        boolean isShow = showAds();
        if(!isShow) {
            finishPlaying();
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
    /**
     * Set first thing in onCreate and used wherever a Context is needed, such as toasts and colour
     * lookups.
     */
    private Context context;
}
