/*
 * Binds each JSON object of the array to a row. Glide loads the icon into the thumb, showing the
 * app-menu drawable while loading and on failure, and the content view gets a click listener that
 * opens the link.
 */
package com.brirario.shared.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brirario.shared.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the promoted apps from promote.php, each {"name", "icon", "link"}. A tap opens the link.
 */
public class AdapterPromote extends RecyclerView.Adapter<AdapterPromote.ViewHolder> {

    private final Context context;
    /**
     * Its length is the row count. Entries are read by position on each bind, not parsed ahead of
     * time.
     */
    private final JSONArray jarr;

    public AdapterPromote(Context context, JSONArray jarr) {
        this.context = context;
        this.jarr = jarr;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_promote, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Name, icon and link are all required. A missing key throws, is logged, and skips the
        // remaining steps of this bind.
        try {
            JSONObject json = jarr.getJSONObject(position);
            holder.title.setText(json.getString("name"));
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_menu_apps)
                    .error(R.drawable.ic_menu_apps);
            Glide.with(context)
                    .load(json.getString("icon"))
                    .apply(requestOptions)
                    .into(holder.thumb);
            // Captured on each bind, so every row's listener opens that row's own link.
            final String link = json.getString("link");
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }

    /**
     * Finds the three views once per inflated row, so a bind does not search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
        }
    }
}
