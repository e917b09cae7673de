/*
 * Shows one remote file's details, looked up by the file ID passed in the starting intent, and
 * offers actions on it through a floating menu. When the device is online, onCreate calls
 * getFileInfo. Its JSON reply goes to parseInfo, which fills the info tables, stores the file's
 * name, URLs, size, type and ownership in fields, adds the menu buttons, records the file in
 * history and finally starts the free-space check. Side chains start from parseInfo: setUpThumb,
 * getThumb, getThumbSecond and setThumb load the header image, and getParentInfo with
 * getParentFile show the sibling files. Downloads go through setDownload, an optional copy into
 * the temp folder, getDownloadUrl and progressDownload. Every server request is built the same
 * way: an Authorization value signed over the exact URL, extra headers handed to a NetInterceptor,
 * redirects off, and a fresh Retrofit instance.
 */
package com.brirario.shared.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.brirario.shared.R;
import com.brirario.shared.adapter.AdapterFileParent;
import com.brirario.shared.database.DownloadDB;
import com.brirario.shared.database.FavoriteDB;
import com.brirario.shared.database.HistoryDB;
import com.brirario.shared.database.MainPlayListDB;
import com.brirario.shared.database.PlaylistDB;
import com.brirario.shared.dialog.DialogFreeSpace;
import com.brirario.shared.dialog.DialogSelectPlaylist;
import com.brirario.shared.dialog.DownloadProgress;
import com.brirario.shared.dialog.RateMe;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.services.DownloadServices;
import com.brirario.shared.utils.DownloadUtils;
import com.brirario.shared.utils.FourUtil;
import com.brirario.shared.utils.JUtil;
import com.brirario.shared.utils.Preference;
import com.brirario.shared.utils.TabRow;
import com.brirario.shared.utils.Vector;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The adSakti object used throughout is not declared here, so it comes from ActivityHeader or one
 * of its ancestors. Wherever a click handler first tests adSakti.showInterstitial(), a true result
 * ends that click with nothing else done.
 */
public class ViewFile extends ActivityHeader {

    private Context context;
    private Activity activity;
    private Resources resources;
    private Toolbar toolbar;
    private DisplayMetrics metrics;
    private DateTimeZone timeZone;
    private DateTimeFormatter formatter;
    private FourUtil fourUtil;
    private NetUtils netUtils;
    private Preference preference;
    private JUtil jUtil;
    private RecyclerView recyclerView;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private NestedScrollView nestedScroll;
    private CircularProgressBar progressBar;
    private ImageView imageThumb;
    private TextView txtTitle;
    private LinearLayout adtop;
    private LinearLayout adbottom;
    private TableLayout tableLayout;
    private TabRow tabRow;
    private TableLayout tableLayoutid3exif;
    private TextView id3exif;
    private CardView folderParent;
    private Button folderName;
    private RelativeLayout layoutError;
    private TextView errorInfo;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionMenu optionMenu;
    /**
     * Read from the "fileID" intent extra. It is used in the request URLs and as the key for the
     * favorite, history, playlist and download records.
     */
    private String fileID;
    private String title;
    /**
     * Name used when copying the file on the server. It keeps the original characters except the
     * replaced set, which become spaces, and it has the extension re-added.
     */
    private String fileCopyName;
    private String ext;
    /**
     * Local file name stored with the download record. It is prefixed with fileID and holds only
     * ASCII letters, digits, dots, hyphens and underscores.
     */
    private String filename;
    /**
     * Assigned only when the reply has a previewUrl and the MIME type is video or audio, so the
     * playlist button can find it null for other files.
     */
    private String previewUrl;
    /**
     * Starts as an empty string, so the database rows written by the favorite, history and
     * download code get "" rather than null when the reply has no thumbnailUrl.
     */
    private String thumbnailUrl = "";
    private String mimeType = "";
    /**
     * First taken from the file reply. getDownloadUrl overwrites it with the redirect target
     * before progressDownload stores it.
     */
    private String downloadUrl;
    private boolean isVideo = false;
    private boolean isMusic = false;
    /**
     * Stays 0 when the reply has no size field. That 0 is then written to the favorite, history
     * and download records.
     */
    private long fileSize = 0;
    private boolean hasId3 = false;
    private boolean hasExif = false;
    /**
     * Read once in parseInfo to decide whether the favorite button is added at all. The button's
     * handler also sets it after a successful add.
     */
    private boolean hasFavorite = false;
    /**
     * True only when the reply's ownerId equals the stored user ID. It hides the copy button and
     * lets setDownload skip the temp copy.
     */
    private boolean isOwner = false;
    private DownloadDB downloadDB;
    private FavoriteDB favoriteDB;
    private HistoryDB historyDB;
    private PlaylistDB playlistDB;
    private DownloadUtils downloadUtils;
    private MainPlayListDB mainPlayListDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file);

        context = this;
        activity = this;
        resources = getResources();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.view_file_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The screen height measured here is read later by setThumb to work out how far to
        // pre-scroll a portrait thumbnail.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        fourUtil = new FourUtil(this);
        netUtils = new NetUtils(this);
        preference = new Preference(this);
        jUtil = new JUtil();
        downloadDB = new DownloadDB(this);
        favoriteDB = new FavoriteDB(this);
        historyDB = new HistoryDB(this);
        playlistDB = new PlaylistDB(this);
        downloadUtils = new DownloadUtils(this);
        mainPlayListDB = new MainPlayListDB(this);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        // The app bar starts collapsed without animation and the collapsing title starts disabled.
        // setThumb reverses both once an image has loaded, so a file without a thumbnail keeps the
        // plain toolbar.
        appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);
        View connection = findViewById(R.id.connection);
        imageThumb = (ImageView) findViewById(R.id.imageThumb);
        layoutError = (RelativeLayout) findViewById(R.id.layoutError);
        errorInfo = (TextView) findViewById(R.id.errorInfo);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        adtop = (LinearLayout) findViewById(R.id.adtop);
        adbottom = (LinearLayout) findViewById(R.id.adbottom);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        tableLayoutid3exif = (TableLayout) findViewById(R.id.tableLayoutid3exif);
        id3exif = (TextView) findViewById(R.id.id3exif);
        folderParent = (CardView) findViewById(R.id.folderParent);
        folderName = (Button) findViewById(R.id.folderName);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Horizontal list that getParentFile fills with files from the same folder.
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linear);

        // The card found here is the parent that TabRow inflates rows against. Each tabRow.add
        // call returns a new row view, which the caller adds to one of the two tables.
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.cardViewInfo);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The menu starts with no buttons of its own. parseInfo adds one button per action the
        // file supports, so the buttons present depend on the reply's fields.
        optionMenu = (FloatingActionMenu) findViewById(R.id.optionMenu);
        optionMenu.setAnimated(false);
        optionMenu.setClosedOnTouchOutside(true);

        Drawable menuIcon = new Vector().getDrawable(this, resources, R.drawable.option_menu);
        optionMenu.getMenuIconView().setImageDrawable(menuIcon);

        // The time zone is fetched first because the formatter is built for it, and parseInfo
        // converts the modified date into the same zone before printing.
        timeZone = fourUtil.timeZone();
        formatter = fourUtil.formatter(timeZone);
        tabRow = new TabRow(inflater, viewGroup);

        // When offline, only the connection notice is shown. No ads are requested, fileID is not
        // read and nothing else in this class runs until the activity is recreated.
        if (!netUtils.isOnline()) {
            connection.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            // fileID has to be set before getFileInfo, because that method and every later request
            // build their URLs from it.
            fileID = getIntent().getStringExtra("fileID");
            getFileInfo();
        }

    }

    /**
     * Fetches the file's JSON with the exif and id3 fields added. Only a reply holding an "id"
     * field goes on to parseInfo; anything else ends in the full-screen error view.
     */
    private void getFileInfo() {
        progressBar.setVisibility(View.VISIBLE);
        // The signature below is computed over this exact string, and the same string is passed to
        // fourApi. Any change to the query has to go into this one variable so the two still
        // match.
        String fileUrl = netUtils.serverUrl() + "/v1_1/files/" + fileID + "?addFields=exif,id3&locale=en-US";
        String oauth = netUtils.oauth(fileUrl);
        // Each request starts from a fresh map from netUtils, then adds the client-version and
        // Authorization entries before the map is handed to the interceptor.
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // Redirects are disabled on every signed client in this class so that redirect responses
        // reach the callback unchanged.
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(fileUrl);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // The flag starts true and only a parsed body containing "id" clears it. A null
                // body, malformed JSON or a JSON error object all end in setError.
                boolean error = true;
                String msg = "";

                final String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "id")) {
                            error = false;
                            parseInfo(json);
                        } else {
                            if (jUtil.has(json, "message")) {
                                // The server's message and code are joined into one text. For
                                // example, message "Not found" and code "404" give "Not
                                // found\nCode : 404". With neither field present, msg stays empty
                                // and the error string is formatted with "".
                                msg = msg + json.getString("message");
                            }
                            if (jUtil.has(json, "code")) {
                                msg = msg + "\nCode : " + json.getString("code");
                            }
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (error) {
                    setError(resources.getString(R.string.view_file_error, msg));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // On a transport failure the exception's message is shown in place of the server
                // message.
                setError(resources.getString(R.string.view_file_error, t.getMessage()));
            }
        });
    }

    /**
     * Reads the reply field by field, in a fixed order. Later steps depend on earlier ones: ext
     * comes from the name block and is tested by the parent lookup and the playlist check, and
     * mimeType sets isVideo and isMusic before the play button is decided. A JSONException
     * anywhere stops the method at that point, so the history entry, the opening of the menu and
     * checkSpace happen only when every step before them succeeds.
     */
    private void parseInfo(JSONObject json) {
        try {
            nestedScroll.setVisibility(View.VISIBLE);
            optionMenu.setVisibility(View.VISIBLE);
            adSakti.fbBanner50(adtop);

            // Checked before any button is built, so the favorite button is offered only for files
            // that are not stored as favorites at load time.
            hasFavorite = favoriteDB.exists(fileID);

            if (jUtil.has(json, "name")) {
                title = json.getString("name");
                toolbar.setTitle(title);
                txtTitle.setText(title);
                // Rows are appended in the order of these blocks (name, date, MIME type, size),
                // not in the order of the JSON keys.
                tableLayout.addView(tabRow.add(resources.getString(R.string.view_file_name), title));

                ext = FilenameUtils.getExtension(title);
                filename = FilenameUtils.getBaseName(title);
                // Example: the name "My:Song?.mp3" has the base name "My:Song?", which becomes "My
                // Song " here and "My Song .mp3" after the extension is added back.
                fileCopyName = filename.replaceAll("[|?*<\":>+\\[\\]/']", " ");  // replace all unsupported characters with space
                fileCopyName = fileCopyName + "." + ext;
                // The local file name is built separately from the copy name: first the same
                // character set turns into underscores, then any remaining character outside
                // letters, digits, dot and hyphen does too. For "Café: Live.mp3" the base name
                // becomes "Caf___Live".
                filename = filename.replaceAll("[|?*<\":>+\\[\\]/']", "_");  // replace special characters with _
                filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");  // replace non ascii characters with _
                // The file ID prefix keeps two different files with the same name apart in the
                // local folder.
                filename = fileID + "_" + filename; // add prefix with file id to ensure unique
                // The limit applies before the extension is added back, so the final name can be
                // up to 100 characters plus the dot and the extension. A 120-character prefixed
                // base name keeps its first 100 characters.
                if (filename.length() > 100) {
                    filename = filename.substring(0, 100);
                }
                filename = filename + "." + ext;
            }
            if (jUtil.has(json, "thumbnailUrl")) {
                thumbnailUrl = json.getString("thumbnailUrl");
                // Called only after thumbnailUrl is stored, because setUpThumb and its fallbacks
                // read that field.
                setUpThumb();
            }
            if (jUtil.has(json, "modified")) {
                // The modified string is parsed by Joda into the local time zone and then printed
                // with the shared formatter.
                DateTime datetime = new DateTime(json.getString("modified"), timeZone);
                tableLayout.addView(tabRow.add(resources.getString(R.string.view_file_date), formatter.print(datetime)));
            }
            if (jUtil.has(json, "mimeType")) {
                mimeType = json.getString("mimeType");
                // Prefix matches without regard to case. For example, "video/mp4" sets isVideo and
                // "Audio/MPEG" sets isMusic; a type such as "image/png" sets neither.
                isVideo = StringUtils.startsWithIgnoreCase(mimeType, "video");
                isMusic = StringUtils.startsWithIgnoreCase(mimeType, "audio");
                tableLayout.addView(tabRow.add(resources.getString(R.string.view_file_mime), json.getString("mimeType")));
            }
            if (jUtil.has(json, "ownerId")) {
                // Ownership is an exact string match between the reply's ownerId and the user ID
                // held in preferences.
                if (StringUtils.equals(json.getString("ownerId"), preference.getUserId())) {
                    isOwner = true;
                }
            }
            if (jUtil.has(json, "size")) {
                fileSize = json.getLong("size");
                tableLayout.addView(tabRow.add(resources.getString(R.string.view_file_size), fourUtil.fileSize(json.getLong("size"))));
            }

            // The metadata table is shared with exif. Its heading says id3 here, but the exif
            // block below sets the heading again if the reply holds both.
            if (jUtil.has(json, "id3")) {
                id3exif.setVisibility(View.VISIBLE);
                id3exif.setText(resources.getString(R.string.view_file_id3_info));
                hasId3 = true;
                tableLayoutid3exif.setVisibility(View.VISIBLE);
                JSONObject id3 = json.getJSONObject("id3");
                Iterator<?> keys = id3.keys();
                while (keys.hasNext()) {
                    String currentDynamicKey = (String) keys.next();
                    String currentDynamicValue = id3.getString(currentDynamicKey);

                    // Entries whose value is empty or exactly "0" are skipped, so fields like a
                    // zero track number never get a row.
                    if (currentDynamicValue.length() != 0 && !StringUtils.equals(currentDynamicValue, "0")) {
                        // The raw key is shown with its first letter capitalised, for example
                        // "artist" becomes "Artist".
                        String currentKey = StringUtils.capitalize(currentDynamicKey);
                        String currentValue;
                        // Example: a bitrate of "320" is shown as "320 kbps".
                        if ("bitrate".equals(currentDynamicKey)) {
                            currentValue = currentDynamicValue + " kbps";
                        } else {
                            currentValue = currentDynamicValue;
                        }

                        // A year under four characters is blanked here, and the isEmpty check
                        // below then drops the row.
                        if ("year".equals(currentDynamicKey) && currentDynamicValue.length() < 4) {
                            currentValue = "";
                        }

                        // Renamed because capitalising the raw key would show "Samplerate".
                        if ("samplerate".equals(currentDynamicKey)) {
                            currentKey = "Sample Rate";
                        }

                        if ("length".equals(currentDynamicKey)) {
                            // The length arrives in milliseconds and is shown as elapsed time. For
                            // example, 245000 ms becomes 245 seconds and is shown as "04:05". A
                            // value that is not numeric throws NumberFormatException, which the
                            // JSONException catch does not handle.
                            currentValue = DateUtils.formatElapsedTime(Long.parseLong(currentValue) / 1000);
                        }

                        // Catches only the year case above. Every other value that passed the
                        // first filter is not empty.
                        if (!TextUtils.isEmpty(currentValue)) {
                            tableLayoutid3exif.addView(tabRow.add(currentKey, currentValue));
                        }
                    }
                }
            }

            // Coming after id3, this block wins the heading text when both are present. Its rows
            // are appended after the id3 rows in the same table.
            if (jUtil.has(json, "exif")) {
                hasExif = true;
                id3exif.setVisibility(View.VISIBLE);
                id3exif.setText(resources.getString(R.string.view_file_exif_info));
                tableLayoutid3exif.setVisibility(View.VISIBLE);
                JSONObject exif = json.getJSONObject("exif");
                Iterator<?> keyExif = exif.keys();
                while (keyExif.hasNext()) {
                    String currentDynamicKey = (String) keyExif.next();
                    String currentDynamicValue = exif.getString(currentDynamicKey);

                    // String values "null" and "false" are skipped along with empty ones, so
                    // absent or unset exif fields add no rows.
                    if (currentDynamicValue.length() != 0 && !"null".equals(currentDynamicValue) && !"false".equals(currentDynamicValue)) {
                        String currentKey = StringUtils.capitalize(currentDynamicKey);
                        tableLayoutid3exif.addView(tabRow.add(currentKey, currentDynamicValue));
                    }
                }
            }

            // The bottom ad container is shown in both branches. Only the banner size differs: the
            // 50 banner when a metadata table is shown, the 250 banner when none is.
            if (hasId3 || hasExif) {
                adbottom.setVisibility(View.VISIBLE);
                adSakti.fbBanner50(adbottom);
            } else {
                adbottom.setVisibility(View.VISIBLE);
                adSakti.fbBanner250(adbottom);
            }

            if (jUtil.has(json, "parentId")) {
                final String parentId = json.getString("parentId");
                // ext is assigned only in the name block, and FilenameUtils gives "" rather than
                // null for a name without a dot. The parent lookup therefore runs exactly when the
                // reply had a name.
                if (ext != null) {
                    getParentInfo(parentId);
                }
            }

            // The playlist button depends on the file extension alone, not on mimeType.
            // equalsIgnoreCase also accepts a null ext without throwing.
            if (StringUtils.equalsIgnoreCase(ext, "mp3") || StringUtils.equalsIgnoreCase(ext, "m4a")) {
                FloatingActionButton fabpls = new FloatingActionButton(this);
                Drawable plsIcon = new Vector().getDrawable(this, resources, R.drawable.playlist_add);
                fabpls.setImageDrawable(plsIcon);
                fabpls.setButtonSize(FloatingActionButton.SIZE_MINI);
                fabpls.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
                fabpls.setLabelText(resources.getString(R.string.view_file_add_pls));
                fabpls.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            optionMenu.close(true);
                            // previewUrl is read when the button is clicked. It is assigned
                            // further down in this method, after the button is created, so the
                            // check sees the final value.
                            if (previewUrl != null && !previewUrl.isEmpty()) {
                                final DialogSelectPlaylist dialogSelectPlaylist = new DialogSelectPlaylist(context);
                                dialogSelectPlaylist.setSelectListener(new DialogSelectPlaylist.SelectListener() {
                                    @Override
                                    public void onSelect(int id) {
                                        savePlaylist(id);
                                    }
                                });

                                // The dialog calls back with the chosen playlist id, and
                                // savePlaylist stores this file under it.
                                dialogSelectPlaylist.show();
                            } else {
                                showInfo(resources.getString(R.string.view_music_download_url_not_found));
                            }
                        }
                    }
                });
                optionMenu.addMenuButton(fabpls);
            }

            // Both conditions must hold, so a preview link on an image or other file type is
            // ignored and no play button appears.
            if (jUtil.has(json, "previewUrl") && (isVideo || isMusic)) {
                previewUrl = json.getString("previewUrl");
                FloatingActionButton fabplay = new FloatingActionButton(this);
                Drawable playIcon = new Vector().getDrawable(this, resources, R.drawable.play);
                fabplay.setImageDrawable(playIcon);
                fabplay.setButtonSize(FloatingActionButton.SIZE_MINI);
                fabplay.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
                fabplay.setLabelText(resources.getString(R.string.view_file_play));
                fabplay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            optionMenu.close(true);
                            // isMusic is tested first. Because the two MIME prefixes differ, only
                            // one of the two branches can apply.
                            if (isMusic) {
                                Intent intent = new Intent(context, MusicPlayer.class);
                                // These extras use the key "fileId", not the "fileID" key this
                                // activity reads. The players receive the URL and title already
                                // resolved here.
                                intent.putExtra("fileId", fileID);
                                intent.putExtra("thumbnailUrl", thumbnailUrl);
                                intent.putExtra("title", title);
                                intent.putExtra("previewUrl", previewUrl);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            } else if (isVideo) {
                                Intent intent = new Intent(context, VideoPlayer.class);
                                intent.putExtra("fileId", fileID);
                                intent.putExtra("previewUrl", previewUrl);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                        }
                    }
                });
                optionMenu.addMenuButton(fabplay);
            }

            if (!hasFavorite) {
                final FloatingActionButton fabfav = new FloatingActionButton(this);
                Drawable favIcon = new Vector().getDrawable(this, resources, R.drawable.favorite_white);
                fabfav.setImageDrawable(favIcon);
                fabfav.setButtonSize(FloatingActionButton.SIZE_MINI);
                fabfav.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
                fabfav.setLabelText(resources.getString(R.string.view_file_favorite));
                fabfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            optionMenu.close(true);
                            // The favorite table is checked again at click time, so the exists
                            // message covers the case where the file became a favorite after this
                            // screen loaded.
                            if (!favoriteDB.exists(fileID)) {
                                if (favoriteDB.add(fileID, title, fileSize, thumbnailUrl, mimeType)) {
                                    showInfo(resources.getString(R.string.view_file_fav_success));
                                    hasFavorite = true;
                                    // After a successful add the button removes itself, so the
                                    // same file cannot be added twice from this screen.
                                    optionMenu.removeMenuButton(fabfav);
                                } else {
                                    showInfo(resources.getString(R.string.view_file_fav_failed));
                                }
                            } else {
                                showInfo(resources.getString(R.string.view_file_fav_exists));
                            }
                        }
                    }
                });
                optionMenu.addMenuButton(fabfav);
            }

            // Offered only to non-owners. Unlike the other buttons, its click does not go through
            // the interstitial check and goes straight to copyFile.
            if (!isOwner) {
                final FloatingActionButton fabcopy = new FloatingActionButton(this);
                Drawable copyIcon = new Vector().getDrawable(this, resources, R.drawable.save_white);
                fabcopy.setImageDrawable(copyIcon);
                fabcopy.setButtonSize(FloatingActionButton.SIZE_MINI);
                fabcopy.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
                fabcopy.setLabelText(resources.getString(R.string.view_file_copy));
                optionMenu.addMenuButton(fabcopy);
                fabcopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionMenu.close(true);
                        copyFile();
                    }
                });
            }

            if (jUtil.has(json, "downloadUrl")) {
                // The button appears only when the reply has a downloadUrl. The stored value is a
                // starting point; getDownloadUrl replaces it before any download record is
                // written.
                downloadUrl = json.getString("downloadUrl");
                final FloatingActionButton fabdl = new FloatingActionButton(this);
                Drawable dlIcon = new Vector().getDrawable(this, resources, R.drawable.download_white);
                fabdl.setImageDrawable(dlIcon);
                fabdl.setButtonSize(FloatingActionButton.SIZE_MINI);
                fabdl.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
                fabdl.setLabelText(resources.getString(R.string.view_file_download));
                optionMenu.addMenuButton(fabdl);
                fabdl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            optionMenu.close(true);
                            setDownload();
                        }
                    }
                });
            }

            // History keeps one entry per file ID, so viewing the same file again does not add a
            // second row.
            if (!historyDB.exists(fileID)) {
                historyDB.add(fileID, title, fileSize, thumbnailUrl, mimeType);
            }

            optionMenu.open(true);
            // Runs last, after the menu is built, so the free-space check and its dialog come
            // after the file is already on screen.
            checkSpace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three outcomes, each with its own toast: already in that playlist, added, or the insert
     * failed.
     */
    private void savePlaylist(int id) {
        if (playlistDB.exists(fileID, id)) {
            showInfo(resources.getString(R.string.view_music_exists_in_pls));
        } else if (playlistDB.add(id, fileID, title, thumbnailUrl)) {
            showInfo(resources.getString(R.string.view_music_pls_success));
            String thumb =  mainPlayListDB.getThumb(id);
            // Only a playlist without a cover takes this file's thumbnail, so the first track
            // added with a thumbnail supplies the playlist image and later tracks leave it alone.
            if (thumb == null || thumb.isEmpty()) {
                mainPlayListDB.updateThumb(id, thumbnailUrl);
            }
        } else {
            showInfo(resources.getString(R.string.view_music_pls_failed));
        }
    }

    /**
     * Reads the user's account and chooses one of two dialogs. A freeSpace value at or below
     * 1000000 leads to getTempInfo and the free-space dialog. A higher value, a missing field, a
     * parse error or a failed request all lead to RateMe instead.
     */
    private void checkSpace() {
        progressBar.setVisibility(View.VISIBLE);
        String apiUrl = netUtils.serverUrl() + "/v1_2/user?locale=en-US";
        String oauth = netUtils.oauth(apiUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(apiUrl);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean error = true;

                try {
                    final String body = netUtils.getBody(response);
                    if (body != null) {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "freeSpace")) {
                            long size = json.getLong("freeSpace");
                            // Example: freeSpace 800000 takes the temp-folder path. A value of
                            // 1000001 leaves error set, so RateMe is shown.
                            if (size <= 1000000) {
                                error = false;
                                getTempInfo();
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                if (error) {
                    new RateMe(context);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                new RateMe(context);
            }
        });
    }

    /**
     * Asks how many files the temp folder holds, then shows the free-space dialog with that yes or
     * no. Both the reply path and the failure path register getTempFolder as the clear action.
     */
    private void getTempInfo() {
        String tmpFolder = preference.getTempFolder();
        progressBar.setVisibility(View.VISIBLE);
        String apiUrl = netUtils.serverUrl() + "/v1_2/folders/" + tmpFolder + "?locale=en-US";
        String oauth = netUtils.oauth(apiUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(apiUrl);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean hasTemp = false;

                try {
                    final String body = netUtils.getBody(response);
                    if (body != null) {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "numFiles")) {
                            int numFiles = json.getInt("numFiles");
                            // hasTemp is true only for a count above zero. A missing field, bad
                            // JSON or a failed request leave it false.
                            if (numFiles > 0) {
                                hasTemp = true;
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                final DialogFreeSpace dialogFreeSpace = new DialogFreeSpace(context, hasTemp);
                dialogFreeSpace.onClear(new DialogFreeSpace.ClearListener() {
                    @Override
                    public void onClear() {
                        getTempFolder();
                    }
                });
                dialogFreeSpace.show();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Without a reply the dialog is told there are no temp files, but clearing can
                // still be chosen.
                final DialogFreeSpace dialogFreeSpace = new DialogFreeSpace(context, false);
                dialogFreeSpace.onClear(new DialogFreeSpace.ClearListener() {
                    @Override
                    public void onClear() {
                        getTempFolder();
                    }
                });
                dialogFreeSpace.show();
            }
        });
    }

    /**
     * Lists the temp folder and deletes every listed file by ID. The page is fixed at offset 0
     * with a limit of 20, so one call deletes at most 20 files.
     */
    private void getTempFolder() {
        progressBar.setVisibility(View.VISIBLE);
        String folderTemp = preference.getTempFolder();

        String api = netUtils.serverUrl() + "/v1_2/folders/" + folderTemp + "/files?offset=0&limit=20&locale=en-US";
        String oauth = netUtils.oauth(api);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        // These fixed headers are added only on the listing, delete and download-URL requests, not
        // on the other calls in this class.
        params.put("User-Agent", "Android");
        params.put("Content-Type", "application/x-www-form-urlencoded");
        params.put("Accept", "application/json");
        params.put("Cache-Control", "no-cache");

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(api);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                final String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "files")) {
                            final JSONArray files = json.getJSONArray("files");
                            // Each file with an "id" starts its own delete request. Entries
                            // without one are skipped, and the loop does not wait for any delete
                            // to finish.
                            if (files.length() > 0) {
                                String id;
                                for (int i = 0; i < files.length(); i++) {
                                    final JSONObject jobj = files.getJSONObject(i);
                                    if (jUtil.has(jobj, "id")) {
                                        id = jobj.getString("id");
                                        deletTempFile(id);
                                    }
                                }
                            }
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends one signed DELETE request for a file ID. Its reply is not read; both callbacks only
     * hide the spinner.
     */
    private void deletTempFile(String fid) {
        progressBar.setVisibility(View.VISIBLE);
        String api = netUtils.serverUrl() + "/v1_2/files/" + fid + "?locale=en-US";
        // Signed with the delete variant, to match the fourApiDelete call below rather than the
        // GET used elsewhere.
        String oauth = netUtils.oauthDelete(api);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        params.put("User-Agent", "Android");
        params.put("Content-Type", "application/x-www-form-urlencoded");
        params.put("Accept", "application/json");
        params.put("Cache-Control", "no-cache");

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApiDelete(api);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // With several deletes running at once, the first one to finish hides the shared
                // spinner while the others may still be pending.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Chooses among three paths: show progress for a download already known to downloadUtils,
     * fetch the link for the file directly when the user owns it, or copy it into the temp folder
     * first and download the copy.
     */
    private void setDownload() {
        if (downloadUtils.exists(fileID)) {
            DownloadProgress downloadProgress = new DownloadProgress(this, fileID);
            downloadProgress.show();
        } else {
            if (isOwner) {
                getDownloadUrl(fileID);
            } else {
                getTempDownload();
            }
        }
    }

    /**
     * Copies the file into the user's temp folder under fileCopyName. The copy's ID from the reply
     * is passed to getDownloadUrl, but the download record is still keyed by the original fileID.
     */
    private void getTempDownload() {

        String folderId = preference.getTempFolder();
        progressBar.setVisibility(View.VISIBLE);

        String apiUrl = netUtils.serverUrl() + "/v1_2/files/" + fileID + "/copy";
        // The same query string is signed and sent. The name in it is URL-encoded, so spaces, "&"
        // and "=" stay part of the name.
        String query = "folderId=" + folderId + "&name=" + netUtils.encode(fileCopyName) + "&locale=en-US";
        // POST requests are signed with the query string included, so the value passed here must
        // be the same string sent as the body below.
        String oauth = netUtils.oauthPost(apiUrl, query);

        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApiPost(apiUrl, query);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean error = true;
                String msg = "";
                try {
                    final String body = netUtils.getBody(response);
                    if (body != null) {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "id")) {
                            error = false;
                            String id = json.getString("id");
                            getDownloadUrl(id);
                        } else {
                            if (jUtil.has(json, "message")) {
                                msg = json.getString("message");
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                if (error) {
                    // msg holds the server's message when there is one, and stays empty for a null
                    // body, bad JSON or a reply with neither "id" nor "message".
                    showInfo(resources.getString(R.string.view_file_temp_dl_failed, msg));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.view_file_temp_dl_failed, ""));
            }
        });
    }

    /**
     * Gets a direct download link by reading the redirect target of the download endpoint.
     * Redirects are off on this client, so the Location header arrives in the callback.
     */
    private void getDownloadUrl(String fid) {
        progressBar.setVisibility(View.VISIBLE);
        String apiUrl = netUtils.serverUrl() + "/v1_2/files/" + fid + "/download?locale=en-US";
        String oauth = netUtils.oauth(apiUrl);

        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        params.put("User-Agent", "Android");
        params.put("Content-Type", "application/x-www-form-urlencoded");
        params.put("Accept", "application/json");
        params.put("Cache-Control", "no-cache");

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(apiUrl);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String location = response.headers().get("Location");
                // Only an absolute link starting with "http" is accepted. Any other reply,
                // including a successful body with no Location, shows the failure toast.
                if (location != null && !location.isEmpty() && StringUtils.startsWith(location, "http")) {
                    downloadUrl = location;
                    progressDownload();
                } else {
                    showInfo(resources.getString(R.string.view_file_get_url_tmp_failed));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.view_file_get_url_tmp_failed));
            }
        });
    }

    /**
     * Writes the download record under the original fileID with the local filename, the resolved
     * link, and the save path and tree URI from preferences, then starts the service if the
     * validator agrees.
     */
    private void progressDownload() {
        // The database row must exist before the service starts, because the service receives only
        // the file ID and has to find the rest of the details under it. The progress dialog opens
        // only for a started download: a refusing validator may have deleted the row it reads.
        downloadDB.add(fileID, filename, downloadUrl, preference.getSavePath(), preference.getTreeUri(), fileSize, thumbnailUrl, mimeType);
        if (downloadUtils.validator(fileID)) {
            Intent intent = new Intent(context, DownloadServices.class);
            intent.setAction(DownloadServices.DOWNLOAD_START);
            intent.putExtra("fileID", fileID);
            startService(intent);

            final DownloadProgress downloadProgress = new DownloadProgress(this, fileID);
            downloadProgress.show();
        }
    }

    /**
     * Fetches the parent folder. The sibling list is requested only when the folder has a name and
     * a file count above zero; in that case the folder button is labelled first.
     */
    private void getParentInfo(final String parentId) {
        progressBar.setVisibility(View.VISIBLE);
        String parentUrl = netUtils.serverUrl() + "/v1_2/folders/" + parentId + "?locale=en-US";
        String oauth = netUtils.oauth(parentUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(parentUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                final String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "name")) {
                            if (jUtil.has(json, "numFiles") && json.getInt("numFiles") > 0) {
                                folderName.setText(json.getString("name"));
                                getParentFile(parentId);
                            }
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the first 20 files of the parent folder with the same exif and id3 fields. The card
     * and the list appear only when at least one file comes back.
     */
    private void getParentFile(final String parentId) {
        progressBar.setVisibility(View.VISIBLE);
        String parentFileUrl = netUtils.serverUrl() + "/v1_1/folders/" + parentId
                + "/files?addFields=exif,id3&category=0&offset=0&limit=20&locale=en-US";
        String oauth = netUtils.oauth(parentFileUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(parentFileUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                final String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        final JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "files")) {
                            final JSONArray files = json.getJSONArray("files");
                            if (files.length() > 0) {
                                folderParent.setVisibility(View.VISIBLE);
                                folderName.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The folder button opens ViewFolder with the "folderID"
                                        // extra, using the parentId captured when this request was
                                        // made.
                                        if (!adSakti.showInterstitial()) {
                                            Intent intent = new Intent(context, ViewFolder.class);
                                            intent.putExtra("folderID", parentId);
                                            context.startActivity(intent);
                                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                        }
                                    }
                                });
                                // The adapter gets the raw JSON array. The shared jUtil and
                                // adSakti are passed to it as well.
                                AdapterFileParent adapter = new AdapterFileParent(context, files, jUtil, adSakti);
                                recyclerView.setAdapter(adapter);
                            }
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the server for the small thumbnail and expects a redirect to the image. The Location
     * target is used when it is an absolute http link; otherwise, and on failure, getThumb falls
     * back to thumbnailUrl from the file reply.
     */
    private void setUpThumb() {
        progressBar.setVisibility(View.VISIBLE);
        String thumbUrl = netUtils.serverUrl() + "/v1_2/files/" + fileID + "/thumbnails/sm";
        String oauth = netUtils.oauth(thumbUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(thumbUrl);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String location = response.headers().get("Location");
                if (location != null && !location.isEmpty() && StringUtils.startsWith(location, "http")) {
                    getThumb(location);
                } else {
                    getThumb(thumbnailUrl);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                getThumb(thumbnailUrl);
            }
        });
    }

    /**
     * Loads a bitmap with Glide, caching both source and result on disk. If the load fails,
     * getThumbSecond tries thumbnailUrl through a plain HTTP call. On success the bitmap goes
     * straight to setThumb instead of to a view target.
     */
    public void getThumb(String thumbSm) {
        try {
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this)
                    .asBitmap()
                    .load(thumbSm)
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            getThumbSecond();
                            // Both listener methods return false, so Glide still passes the
                            // outcome to the target as usual. The failure hook only starts the
                            // second attempt.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            setThumb(resource);
                        }
                    });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second attempt at the thumbnail: a direct GET of thumbnailUrl without the signed headers.
     * Retrofit needs a base URL, so one is built from the scheme and host, and the full URL is
     * passed to the call.
     */
    private void getThumbSecond() {
        Uri uri = Uri.parse(thumbnailUrl);
        String baseUrl = uri.getScheme() + "://" + uri.getHost();
        OkHttpClient.Builder httpClient = netUtils.builder();
        Retrofit retrofit = netUtils.retrofit(baseUrl, httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<ResponseBody> call = netInterface.image(thumbnailUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only a successful reply with a body is decoded. A failed request, an error
                // status or an undecodable stream leave the header without an image, with no
                // message.
                if (response.isSuccessful() && response.body() != null) {
                    InputStream inputStream = response.body().byteStream();
                    if (inputStream != null) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap != null) {
                            setThumb(bitmap);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * Shows the bitmap in the expanding header and colours the system bars. For a tall or square
     * image it pre-scrolls the app bar, and it registers a listener that swaps the title and bar
     * colours as the header collapses.
     */
    private void setThumb(final Bitmap bitmap) {
        imageThumb.setImageBitmap(bitmap);
        collapsingToolbarLayout.setTitleEnabled(true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: on a 1920-pixel-high screen a square or portrait image is pre-scrolled by 640
        // pixels, a third of the height, so the header opens partly collapsed. Landscape images
        // skip this.
        if (width <= height) {
            // Posted so the change runs after the app bar has been laid out.
            appbarLayout.post(new Runnable() {
                @Override
                public void run() {
                    int offsetPx = metrics.heightPixels / 3;
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
                    // The behavior is driven as if the user had scrolled. When the layout has no
                    // AppBarLayout.Behavior, the null check skips the pre-scroll.
                    AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
                    if (behavior != null)
                        behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, null, 0, offsetPx, new int[]{0, 0}, ViewCompat.TYPE_TOUCH);
                }
            });
        }
        appbarLayout.setExpanded(true, true);
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // Black is the fallback when the palette finds no muted colour.
                int defaultColor = ContextCompat.getColor(activity, android.R.color.black);
                final int muted = palette.getMutedColor(defaultColor);
                // Status and navigation bar colours can only be set on Lollipop and newer, so
                // older devices keep their default bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(muted);
                    getWindow().setNavigationBarColor(muted);
                }
                // A single space keeps the collapsing title blank while the image is fully
                // visible.
                collapsingToolbarLayout.setTitle(" ");
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    // Holds the total scroll range, read once on the first offset callback and
                    // reused after that.
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // verticalOffset runs from 0 down to minus scrollRange, so the sum is how
                        // much of the header can still collapse. Example: with a range of 600 and
                        // an offset of -480 the sum is 120, below 160, so the title appears and
                        // the bars switch to the primary dark colour.
                        if ((scrollRange + verticalOffset) < 160) {
                            collapsingToolbarLayout.setTitle(title);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                            }
                        } else {
                            collapsingToolbarLayout.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(muted);
                                getWindow().setNavigationBarColor(muted);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies the file into the user's root folder and then opens the copy in a new ViewFile. This
     * activity stays on the back stack under it.
     */
    private void copyFile() {
        String folderId = preference.getRootFolder();
        progressBar.setVisibility(View.VISIBLE);
        String apiUrl = netUtils.serverUrl() + "/v1_2/files/" + fileID + "/copy";
        // The copy's name is the app package name, an underscore and fileCopyName. For example,
        // "pkg" and "Song.mp3" give "pkg_Song.mp3", URL-encoded for the signed query.
        String query = "folderId=" + folderId + "&name=" + netUtils.encode(getPackageName() + "_" + fileCopyName) + "&locale=en-US";
        String oauth = netUtils.oauthPost(apiUrl, query);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApiPost(apiUrl, query);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean error = true;
                try {
                    final String body = netUtils.getBody(response);
                    if (body != null) {
                        final JSONObject json = new JSONObject(body);
                        // Only a reply with an "id" counts as success. Any other body, bad JSON or
                        // a failed request show the same copy error toast.
                        if (jUtil.has(json, "id")) {
                            error = false;
                            String id = json.getString("id");
                            Intent i = new Intent(context, ViewFile.class);
                            i.putExtra("fileID", id);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                if (error) {
                    showInfo(resources.getString(R.string.view_file_copy_id_error));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.view_file_copy_id_error));
            }
        });
    }

    /**
     * Replaces the content with the error layout. The option menu is not touched here, but
     * parseInfo only shows it after a successful reply.
     */
    private void setError(final String msg) {
        layoutError.setVisibility(View.VISIBLE);
        nestedScroll.setVisibility(View.GONE);
        errorInfo.setText(msg);
    }

    /**
     * Short notices go to a long toast. Only setError changes the layout.
     */
    private void showInfo(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back leaves with a slide animation, unless showInterstitial returns true; then this
        // press only shows the ad and the user must press back again.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                // The home item is always reported as handled, whether or not the interstitial
                // stopped the activity from finishing.
                action = true;
                break;
            default:
                action = super.onOptionsItemSelected(item);
                break;
        }
        return action;
    }
}
