/*
 * Shows a growing list of file records, held as JSON objects, as RecyclerView rows, with an ad
 * banner row placed among them. Callers feed records through add, which skips duplicate ids and
 * appends a marker object whose fileId is "ads" each time the list length reaches a multiple of
 * 20. onBindViewHolder reads each object and either fills the banner container or the file row:
 * name, extension tile or thumbnail, owner, folder, size, date and media info. Every click handler
 * first calls showInterstitial and opens a player, file, folder or owner screen only when that
 * returns false. An owner click calls getRootFolder, which asks the server for that user's record
 * and opens the folder named by its rootFolderId.
 */
package com.brirario.shared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brirario.shared.R;
import com.brirario.shared.activity.MusicPlayer;
import com.brirario.shared.activity.VideoPlayer;
import com.brirario.shared.activity.ViewFile;
import com.brirario.shared.activity.ViewFolder;
import com.brirario.shared.ads.AdSakti;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.utils.ColorGen;
import com.brirario.shared.utils.FourUtil;
import com.brirario.shared.utils.JUtil;
import com.brirario.shared.utils.Preference;
import com.brirario.shared.utils.TextDraw;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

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
 * One view type serves both kinds of row; the ad and file layouts live in the same inflated view
 * and are switched by visibility.
 */
public class AdapterTypeFile extends RecyclerView.Adapter<AdapterTypeFile.ViewHolder> {
    private final Preference preference;
    private final Context context;
    private final AdSakti adSakti;
    private final JUtil jUtil;
    private final Resources resources;
    /**
     * Ids of data rows already added, checked by add to drop duplicates; ad marker rows never get
     * an id here.
     */
    private final ArrayList<String> listid;
    /**
     * Backing list whose indexes are the adapter positions, holding file objects and ad marker
     * objects alike.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Not final because it is assigned inside a try; it stays null when the context is not an
     * Activity, and each navigation checks it before calling overridePendingTransition.
     */
    private Activity activity;
    private final FourUtil fourUtil;
    private final DateTimeZone timeZone;
    private final DateTimeFormatter formatter;
    private final NetUtils netUtils;
    /**
     * Belongs to the caller; getRootFolder shows it while its request runs and hides it in both
     * callbacks.
     */
    private final CircularProgressBar progressBar;

    public AdapterTypeFile(Context context, AdSakti adSakti,
                           CircularProgressBar progressBar){
        this.context = context;
        this.adSakti = adSakti;
        this.progressBar = progressBar;
        this.fourUtil = new FourUtil(context);
        this.jUtil = new JUtil();
        this.resources = context.getResources();
        this.listid = new ArrayList<>();
        this.jarr = new JSONArray();
        this.colorGen = ColorGen.MATERIAL;
        // The zone and the formatter are built once here and reused by every bind to print upload
        // times.
        this.timeZone = fourUtil.timeZone();
        this.formatter = fourUtil.formatter(timeZone);
        this.netUtils = new NetUtils(context);
        this.preference = new Preference(context);
        try {
            // A failed cast is only printed, so the adapter still works from a plain Context, just
            // without the slide transitions.
            this.activity = (Activity) context;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only to get layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_type_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // A missing fileId makes getString throw; the JSONException is caught at the end of
            // the method and only printed.
            JSONObject json = jarr.getJSONObject(position);

            final String fileId = json.getString("fileId");

            // Ad marker rows show only the banner container and hand it to fbBanner50 to fill.
            if (StringUtils.equals(fileId, "ads")){
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.fbBanner50(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                // Holders are recycled, so the play icon and media texts are cleared before this
                // record's values are set.
                holder.play.setVisibility(View.GONE);
                holder.duration.setText("");
                holder.info.setText("");

                // recycled holders may still have these hidden from a previous item
                holder.owner.setVisibility(View.VISIBLE);
                holder.parentId.setVisibility(View.VISIBLE);
                holder.duration.setVisibility(View.VISIBLE);

                // Clickability is turned off here and turned on again below only for rows whose
                // data supports the link.
                holder.owner.setClickable(false);
                holder.parentId.setClickable(false);
                holder.thumb.setClickable(false);

                String thumbnailUrl = "";
                String fileName = "";

                String ext = "";
                // The extension becomes the tile text, for example "clip.mp4" gives "mp4" and the
                // tile reads "MP4"; a name with no extension gives an empty tile.
                if (jUtil.has(json, "fileName")) {
                    fileName = json.getString("fileName");
                    String getExt = FilenameUtils.getExtension(fileName);
                    if (getExt != null && !getExt.isEmpty()){
                        ext = getExt;
                    }
                    holder.title.setText(fileName);
                } else {
                    holder.title.setText("");
                }

                // A new random color is picked on every bind, so the same row can get a different
                // tile color when it is rebound.
                int color = colorGen.getRandomColor();
                TextDraw textDraw = TextDraw.builder().beginConfig()
                        .width(86).height(86).fontSize(18)
                        .endConfig().buildRoundRect(ext.toUpperCase(), color, 10);

                // A load still pending for the row this holder showed before must not land here.
                Glide.with(context).clear(holder.thumb);
                // The extension tile is the placeholder until the 86 by 86 center-cropped
                // thumbnail arrives.
                if (jUtil.has(json, "thumbnailUrl")) {
                    thumbnailUrl = json.getString("thumbnailUrl");
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(86,86).centerCrop().placeholder(textDraw)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context).load(thumbnailUrl).apply(requestOptions).into(holder.thumb);
                    }catch (IllegalArgumentException e){
                        holder.thumb.setImageDrawable(textDraw);
                    }
                } else {
                    holder.thumb.setImageDrawable(textDraw);
                }

                if (jUtil.has(json, "category")){
                    // Category 1 opens the music player with id, thumbnail and title, category 2
                    // opens the video player with the id only; any other value leaves the play
                    // icon hidden.
                    final int category = json.getInt("category");
                    if (category == 2 || category == 1){
                        holder.play.setVisibility(View.VISIBLE);
                        // Final copies are needed because the anonymous listener can capture only
                        // final locals.
                        final String finalFileName = fileName;
                        final String finalThumbnailUrl = thumbnailUrl;
                        holder.thumb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When showInterstitial returns true the click is used for the ad
                                // and no player opens.
                                if (!adSakti.showInterstitial()){
                                    Intent intent = null;
                                    switch (category){
                                        case 1: {
                                            intent = new Intent(context, MusicPlayer.class);
                                            intent.putExtra("fileId", fileId);
                                            intent.putExtra("thumbnailUrl", finalThumbnailUrl);
                                            intent.putExtra("title", finalFileName);
                                            break;
                                        }
                                        case 2: {
                                            intent = new Intent(context, VideoPlayer.class);
                                            intent.putExtra("fileId", fileId);
                                            break;
                                        }
                                    }
                                    context.startActivity(intent);
                                    if (activity != null) {
                                        activity.overridePendingTransition(R.anim.slide_from_right,
                                                R.anim.slide_to_left);
                                    }
                                }
                            }
                        });
                    }
                }

                // The owner link is filled in only when the user object has both userName and
                // userId; with no user object the button is hidden.
                if (jUtil.has(json, "user")){
                    JSONObject user = json.getJSONObject("user");
                    if (jUtil.has(user, "userName") && jUtil.has(user, "userId")) {
                        final String userId = user.getString("userId");
                        holder.owner.setClickable(true);
                        holder.owner.setText(user.getString("userName"));
                        holder.owner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!adSakti.showInterstitial()){
                                    // Starts a network request instead of opening a screen,
                                    // because the owner's folder id has to be fetched first.
                                    getRootFolder(userId);
                                }
                            }
                        });
                    }
                } else {
                    holder.owner.setVisibility(View.GONE);
                }

                if (jUtil.has(json, "dirName") && jUtil.has(json, "dirUrl")) {
                    // Only folder paths give an id, for example "/folder/abc" splits into "",
                    // "folder", "abc", so index 2 is "abc"; any other dirUrl hides the folder
                    // button.
                    if (StringUtils.startsWith(json.getString("dirUrl"), "/folder/")) {
                        final String dirId = json.getString("dirUrl").split("/")[2];
                        holder.parentId.setText(json.getString("dirName"));
                        holder.parentId.setClickable(true);
                        holder.parentId.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adSakti.showInterstitial()){
                                    Intent intent = new Intent(context, ViewFolder.class);
                                    intent.putExtra("folderID", dirId);
                                    context.startActivity(intent);
                                    if (activity != null) {
                                        activity.overridePendingTransition(R.anim.slide_from_right,
                                                R.anim.slide_to_left);
                                    }
                                }
                            }
                        });
                    } else {
                        holder.parentId.setVisibility(View.GONE);
                    }
                } else {
                    holder.parentId.setVisibility(View.GONE);
                }

                if (jUtil.has(json, "fileSize")) {
                    // The raw byte count is formatted by fourUtil.fileSize for display.
                    holder.size.setText(fourUtil.fileSize(json.getLong("fileSize")));
                } else {
                    holder.size.setText("");
                }

                if (jUtil.has(json, "uploadTime")){
                    String uploadTime = json.getString("uploadTime");
                    // The upload time string is parsed into the zone chosen at construction, so
                    // every row is printed in the same zone.
                    DateTime datetime = new DateTime(uploadTime, timeZone);
                    holder.date.setText(formatter.print(datetime));
                } else {
                    holder.date.setText("");
                }

                // A bitRate gives the audio-style "kbps" line; otherwise a resolution is shown and
                // the duration view is hidden for that row.
                if (jUtil.has(json, "metaInfo")){
                    JSONObject metaInfo = json.getJSONObject("metaInfo");
                    if (jUtil.has(metaInfo, "duration")){
                        holder.duration.setText(metaInfo.getString("duration"));
                    }
                    if (jUtil.has(metaInfo, "bitRate")){
                        holder.info.setText(resources
                                .getString(R.string.kbps, metaInfo.getString("bitRate")));
                    } else if (jUtil.has(metaInfo, "resolution")){
                        holder.duration.setVisibility(View.GONE);
                        holder.info.setText(metaInfo.getString("resolution"));
                    }
                } else {
                    holder.duration.setText("");
                    holder.info.setText("");
                }

                // A click anywhere on the row opens the file screen, passing the id under
                // "fileID", a different key from the one used for the players.
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()){
                            Intent intent = new Intent(context, ViewFile.class);
                            intent.putExtra("fileID", fileId);
                            context.startActivity(intent);
                            if (activity != null){
                                activity.overridePendingTransition(R.anim.slide_from_right,
                                        R.anim.slide_to_left);
                            }
                        }
                    }
                });


            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The ad and content containers share one row layout; binding shows exactly one of them.
         */
        private final LinearLayout ads, content;
        private final ImageView thumb, play;
        private final TextView title, date, size, duration, info;
        private final Button owner, parentId;
        private ViewHolder(View itemView) {
            super(itemView);
            ads = (LinearLayout) itemView.findViewById(R.id.ads);
            content = (LinearLayout) itemView.findViewById(R.id.content);

            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            play = (ImageView) itemView.findViewById(R.id.play);

            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);

            owner = (Button) itemView.findViewById(R.id.owner);
            parentId = (Button) itemView.findViewById(R.id.parentId);

            size = (TextView) itemView.findViewById(R.id.size);

            duration = (TextView) itemView.findViewById(R.id.duration);
            info = (TextView) itemView.findViewById(R.id.info);

            // The thumbnail and then the play icon are raised so the icon is drawn over the
            // thumbnail.
            thumb.bringToFront();
            play.bringToFront();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes ad marker rows, because they live in the same array.
        return jarr.length();
    }

    /**
     * Null, empty or already added ids are ignored, so the same record fetched twice yields a
     * single row.
     */
    public void add(JSONObject data, String id){
        try {
            if (id != null && !id.isEmpty() && !listid.contains(id)){
                // The length before the put is the index the new object gets, which is what
                // notifyItemInserted needs.
                int posisi = jarr.length();
                jarr.put(data);
                notifyItemInserted(posisi);
                listid.add(id);
                // insert an ad placeholder entry after every 20 rows
                if (jarr.length() % 20 == 0){
                    JSONObject json = new JSONObject();
                    json.put("fileId", "ads");
                    int adposisi = jarr.length();
                    jarr.put(json);
                    notifyItemInserted(adposisi);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The user record is fetched asynchronously; the result is either a ViewFolder screen for its
     * root folder or a failure toast.
     */
    private void getRootFolder(final String userId) {
        progressBar.setVisibility(View.VISIBLE);
        // With userId "42" the URL is the server URL followed by "/v1_2/users/42?locale=en-US".
        String userUrl = netUtils.serverUrl() + "/v1_2/users/" + userId + "?locale=en-US";
        // The signature is computed over the full URL, so the URL must be final before this call.
        String oauth = netUtils.oauth(userUrl);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        // The headers in params, including client version and Authorization, are handed to the
        // interceptor for the request.
        httpClient.addInterceptor(new NetInterceptor(params));
        // Redirects are not followed, so a redirect reply reaches onResponse as it is.
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        // The call gets the full URL, so the base URL given to Retrofit only has to be valid.
        Call<String> call = netInterface.fourApi(userUrl);
        // Retrofit on Android runs these callbacks on the main thread, which lets them touch views
        // and start activities.
        call.enqueue(new Callback<String>(){
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Stays true unless the body parses and holds rootFolderId, so an empty body, bad
                // JSON or a missing field all end in the toast.
                boolean error = true;
                String body = netUtils.getBody(response);
                if (body != null){
                    try {
                        JSONObject json = new JSONObject(body);
                        if (jUtil.has(json, "rootFolderId")){
                            error = false;
                            String rootFolderId = json.getString("rootFolderId");
                            Intent intent = new Intent(context, ViewFolder.class);
                            // The folder screen takes the id under "folderID", the same key used
                            // for parent folder links.
                            intent.putExtra("folderID", rootFolderId);
                            context.startActivity(intent);
                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.slide_from_right,
                                        R.anim.slide_to_left);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                if (error){
                    Toast.makeText(context, resources
                            .getString(R.string.get_root_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // A network failure hides the progress bar and shows the same message as a bad
                // response.
                Toast.makeText(context, resources
                        .getString(R.string.get_root_failed), Toast.LENGTH_LONG).show();
            }
        });
    }
}
