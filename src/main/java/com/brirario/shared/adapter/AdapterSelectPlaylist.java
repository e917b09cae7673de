/*
 * Rows show the list read from MainPlayListDB in the constructor until refresh reads it again.
 */
package com.brirario.shared.adapter;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirario.shared.R;
import com.brirario.shared.database.MainPlayListDB;
import com.brirario.shared.dialog.DialogSelectPlaylist;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the playlists of MainPlayListDB by title; a tap hands the playlist id to the listener and
 * closes the dialog.
 */
public class AdapterSelectPlaylist extends RecyclerView.Adapter<AdapterSelectPlaylist.ViewHolder> {

    private final MainPlayListDB mainPlayListDB;
    private final DialogSelectPlaylist.SelectListener selectListener;
    private final Dialog dialog;
    /**
     * Each map needs an "id" key with an integer string and a "title" key; the id is parsed only
     * when a row is tapped.
     */
    private ArrayList<HashMap<String, String>> list;

    public AdapterSelectPlaylist(MainPlayListDB mainPlayListDB, DialogSelectPlaylist.SelectListener selectListener, Dialog dialog) {
        this.mainPlayListDB = mainPlayListDB;
        this.selectListener = selectListener;
        this.dialog = dialog;
        list = mainPlayListDB.list();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        final String id = map.get("id");
        holder.title.setText(map.get("title"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss, so it is called while the dialog is still
                // open.
                selectListener.onSelect(Integer.parseInt(id));
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Reads MainPlayListDB.list() again and redraws every row; without this call, rows keep the
     * list read earlier.
     */
    public void refresh() {
        list = mainPlayListDB.list();
        notifyDataSetChanged();
    }
}
