/*
 * Shows the stored playlists for picking one, with a field for adding a new playlist in place.
 * AdapterSelectPlaylist draws the list and receives the database, the SelectListener and this
 * dialog when onCreate runs. setSelectListener therefore has to be called before the dialog is
 * first shown, because a later call never reaches the adapter. A successful add refreshes the
 * adapter so the new row appears while the dialog stays open.
 */
package com.brirario.shared.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brirario.shared.R;
import com.brirario.shared.adapter.AdapterSelectPlaylist;
import com.brirario.shared.database.MainPlayListDB;

public class DialogSelectPlaylist extends Dialog {

	private final Context context;
	private Resources resources;
	private MainPlayListDB mainPlayListDB;
	private AdapterSelectPlaylist adapterSelectPlaylist;
	private SelectListener selectListener;

	public DialogSelectPlaylist(@NonNull Context context) {
		super(context);
		this.context = context;
	}

	public void setSelectListener(SelectListener selectListener){
		this.selectListener = selectListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_playlist);
		resources = context.getResources();
		// The database helper is built here rather than in the constructor, so it stays null until
		// the dialog is created.
		mainPlayListDB = new MainPlayListDB(context);

		LinearLayoutManager linear = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(linear);

		final EditText editText = findViewById(R.id.editText);
		Button save = findViewById(R.id.save);

		// Passing this dialog lets the adapter act on it, and selectListener is read at this
		// moment only.
		adapterSelectPlaylist = new AdapterSelectPlaylist(mainPlayListDB, selectListener, this);
		recyclerView.setAdapter(adapterSelectPlaylist);


		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = editText.getText().toString();
				// Empty input does nothing, and an existing title only gets the exists toast, with
				// nothing written.
				if (!title.isEmpty()) {
					if (mainPlayListDB.exists(title)) {
						showInfo(resources.getString(R.string.dialog_playlist_exists));
					} else {
						if (mainPlayListDB.add(title, "")) {
							showInfo(resources.getString(R.string.dialog_playlist_success));
							// Reloads the list after a successful insert; unlike DialogPlaylist,
							// the dialog is not dismissed.
							adapterSelectPlaylist.refresh();
						} else {
							showInfo(resources.getString(R.string.dialog_playlist_failed));
						}
					}
				}
			}
		});
	}

	private void showInfo(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Receives the id of the playlist chosen in the list; this class only hands it to the adapter
	 * and never calls it itself.
	 */
	public interface SelectListener {
		public void onSelect(int id);
	}
}
