/*
 * Shows a title-only dialog that either renames an existing playlist or creates a new one in
 * MainPlayListDB, then notifies a DialogListener. The id given at construction picks the mode: -1
 * means create, and any other value means edit, in which case onCreate pre-fills the field with
 * the stored title. The listener must be set before a save succeeds, because onSave is called on
 * it directly.
 */
package com.brirario.shared.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brirario.shared.R;
import com.brirario.shared.database.MainPlayListDB;

public class DialogPlaylist extends Dialog {

	private final Context context;
	/**
	 * Playlist row to edit, or -1 to create a new playlist; it is fixed for the dialog's lifetime.
	 */
	private final int id;

	private Resources resources;
	private final MainPlayListDB mainPlayListDB;
	private DialogListener dialogListener;

	public DialogPlaylist(@NonNull Context context, int id) {
		super(context);
		this.context = context;
		this.id = id;
		this.mainPlayListDB = new MainPlayListDB(context);
	}

	public void setDialogListener(DialogListener dialogListener){
		this.dialogListener = dialogListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_playlist);

		final EditText editTextTitle = findViewById(R.id.editTextTitle);
		resources = context.getResources();
		Button close = findViewById(R.id.close);
		Button save = findViewById(R.id.save);

		// In edit mode the field starts with the current title, so saving unchanged text rewrites
		// the same value.
		if (id != -1) {
			String title = mainPlayListDB.getTitle(id);
			editTextTitle.setText(title);
		}

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = editTextTitle.getText().toString();
				// An empty title is ignored: there is no toast, nothing is written and the dialog
				// stays open.
				if (!title.isEmpty()) {
					if (id != -1) {
						mainPlayListDB.updateTitle(id, title);
						showInfo(resources.getString(R.string.dialog_playlist_success));
						dialogListener.onSave();
						dismiss();
					} else {
						// Duplicate titles are rejected only when creating; a rename goes straight
						// to updateTitle without this check.
						if (mainPlayListDB.exists(title)) {
							showInfo(resources.getString(R.string.dialog_playlist_exists));
						} else {
							// The second column is stored as an empty string. A false return keeps
							// the dialog open with a failure toast so the user can try again.
							if (mainPlayListDB.add(title, "")) {
								showInfo(resources.getString(R.string.dialog_playlist_success));
								dialogListener.onSave();
								dismiss();
							} else {
								showInfo(resources.getString(R.string.dialog_playlist_failed));
							}
						}
					}
				}
			}
		});
	}

	private void showInfo(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public interface DialogListener {
		public void onSave();
	}
}
