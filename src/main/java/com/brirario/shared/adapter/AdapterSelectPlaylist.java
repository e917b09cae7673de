package com.brirario.shared.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class AdapterSelectPlaylist extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public AdapterSelectPlaylist(com.brirario.shared.database.MainPlayListDB mainPlayListDB, com.brirario.shared.dialog.DialogSelectPlaylist.SelectListener selectListener, android.app.Dialog dialog) {
    }

    public void refresh() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
