/*
 * Shows the progress of one download, identified by fileID, and lets the user hide the dialog,
 * stop the download or open the finished file. onCreate loads the saved record from DownloadDB to
 * draw the first state. It also registers a BroadcastReceiver that keeps the views and the state
 * field current from DownloadServices broadcasts carrying the same fileID, and onDismiss
 * unregisters it. The cancel button acts on the state held at click time: a finished download
 * opens the file with an ACTION_VIEW intent, and any other state sends a stop request to
 * DownloadServices.
 */
package com.brirario.shared.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirario.shared.R;
import com.brirario.shared.database.DownloadDB;
import com.brirario.shared.services.DownloadServices;
import com.brirario.shared.utils.FileUtils;
import com.brirario.shared.utils.FourUtil;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import static com.brirario.shared.services.DownloadServices.DOWNLOAD_FINISH;
import static com.brirario.shared.services.DownloadServices.DOWNLOAD_INITIALING;
import static com.brirario.shared.services.DownloadServices.DOWNLOAD_START;
import static com.brirario.shared.services.DownloadServices.DOWNLOAD_STOP;
import static com.brirario.shared.services.DownloadServices.DOWNLOAD_UPDATE;

public class DownloadProgress extends Dialog implements DialogInterface.OnDismissListener {

	private final Context context;
	private final String fileID;
	/**
	 * Current download state; it is replaced by the stored value in onCreate and then by each
	 * matching broadcast, and it decides what the cancel button does.
	 */
	private String state = DOWNLOAD_INITIALING;
	private String fileName;
	private Button cancel;
	private String savePath;
	private String mimeType = "";
	/**
	 * Read from the record's isUri column, where "1" means true; when set, the file path is
	 * resolved through fileUtils.getRealPath instead of joining savePath and fileName.
	 */
	private boolean isUri = false;

	private TextView textSize;
	private TextView textFinished;
	private ProgressBar progress;
	private TextView textProgress;
	private TextView textPercent;
	private Resources resources;

	private final DownloadDB downloadDB;
	private final FileUtils fileUtils;
	private final FourUtil fourUtil;

	public DownloadProgress(@NonNull Context context, String fileID) {
		super(context);
		this.context = context;
		this.fileID = fileID;
		this.downloadDB = new DownloadDB(context);
		this.fileUtils = new FileUtils(context);
		this.fourUtil = new FourUtil(context);
		// The dialog is its own dismiss listener so that onDismiss can unregister the receiver.
		this.setOnDismissListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_progress);
		// The receiver has no handler, so broadcasts are delivered on the main thread, which is
		// busy running onCreate; onReceive therefore cannot touch the view fields before they are
		// set below.
		initBroadcastReceiver();

		resources = context.getResources();
		progress = findViewById(R.id.progress);
		textFinished = findViewById(R.id.textFinished);
		textPercent = findViewById(R.id.textPercent);
		textSize = findViewById(R.id.textSize);
		textProgress = findViewById(R.id.textProgress);
		Button hide = findViewById(R.id.hide);
		cancel = findViewById(R.id.cancel);
		TextView tvTitle = findViewById(R.id.title);

		HashMap<String, String> data = downloadDB.data(fileID);
		fileName = data.get("fileName");
		// The size column is stored as text and parsed here, so a missing or non-numeric value
		// throws NumberFormatException.
		long size = Long.parseLong(data.get("size"));
		state = data.get("state");
		mimeType = data.get("mimeType");
		savePath = data.get("savePath");
		isUri = data.get("isUri").equals("1");
		tvTitle.setText(fileName);

		// A finished download shows full progress, puts the same size in both size fields and
		// relabels cancel as open; otherwise the counters start at zero until the first broadcast
		// arrives.
		if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
			String fsize = fourUtil.fileSize(size);
			progress.setProgress(100);
			textSize.setText(fsize);
			textFinished.setText(fsize);
			cancel.setText(resources.getString(R.string.open));
			textProgress.setText(DOWNLOAD_FINISH);
		} else {
			textSize.setText(fourUtil.fileSize(size));
			textPercent.setText("0%");
			textFinished.setText(fourUtil.fileSize(0));
			progress.setProgress(0);
			textProgress.setText(DOWNLOAD_INITIALING);
		}

		hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() only posts the dismiss callback, so the receiver is still registered while
				// the file is opened or the stop request is sent.
				dismiss();
				openCancel();
			}
		});
	}

	private void openCancel() {

		if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
			try {
				if (isUri) {
					// A null result is treated as a file that cannot be opened and produces the
					// error toast below.
					String realPath = fileUtils.getRealPath(savePath, fileName);
					if (realPath != null) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The context may not be an activity, and starting an activity from a
						// non-activity context requires a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						}
						Uri uri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
						} else {
							uri = Uri.fromFile(new File(realPath));
						}
						fileUtils.grantedPermission(intent, uri);

						if (StringUtils.startsWithIgnoreCase(mimeType, "video")) {
							intent.setDataAndType(uri, "video/*");
						} else if (StringUtils.startsWithIgnoreCase(mimeType, "audio")) {
							intent.setDataAndType(uri, "audio/*");
						} else if (StringUtils.startsWithIgnoreCase(mimeType, "image")) {
							intent.setDataAndType(uri, "image/*");
						} else {
							intent.setDataAndType(uri, mimeType);
						}
						context.startActivity(intent);
					} else {
						Toast.makeText(context, resources.getString(R.string.file_open_file_error, fileName, mimeType), Toast.LENGTH_LONG).show();
					}
				} else {

					Intent intent = new Intent(Intent.ACTION_VIEW);

					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						String filePath = savePath + "/" + fileName;
						uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(filePath));
					} else {
						uri = Uri.parse("file://" + savePath + "/" + fileName);
					}
					intent.setDataAndType(uri, mimeType);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					fileUtils.grantedPermission(intent, uri);
					context.startActivity(intent);

				}
			} catch (ActivityNotFoundException e) {
				// No installed app handles the intent, so the user gets the same error toast as
				// for an unresolved path.
				Toast.makeText(context, resources.getString(R.string.file_open_file_error, fileName, mimeType), Toast.LENGTH_LONG).show();
			}
		} else {
			// Any state other than finished sends a stop request to the service for this fileID
			// only.
			Intent intent = new Intent(context, DownloadServices.class);
			intent.setAction(DOWNLOAD_STOP);
			intent.putExtra("fileID", fileID);
			context.startService(intent);
		}

	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction() != null) {
					String fid = intent.getStringExtra("fileID");
					// Broadcasts for other downloads use the same actions, so only those carrying
					// this fileID are applied; StringUtils.equals also tolerates a missing extra.
					if (StringUtils.equals(fid, fileID)) {
						state = intent.getStringExtra("state");
						String msg = intent.getStringExtra("msg");
						// Missing extras default to zero, so the bar and counters fall back to 0
						// instead of failing.
						Long size = intent.getLongExtra("size", 0);
						Long downloaded = intent.getLongExtra("downloaded", 0);
						int percent = intent.getIntExtra("percent", 0);
						progress.setProgress(percent);
						textSize.setText(fourUtil.fileSize(size));
						textFinished.setText(fourUtil.fileSize(downloaded));
						textProgress.setText(state);
						textPercent.setText(percent + "%");
						if (msg != null && !msg.isEmpty()) {
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						}
						// Once finished, the button is relabelled, and the updated state field
						// makes the same button open the file.
						if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
							cancel.setText(resources.getString(R.string.open));
						}
					}
				}
			}
		}
	};

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DOWNLOAD_UPDATE);
		intentFilter.addAction(DOWNLOAD_STOP);
		intentFilter.addAction(DOWNLOAD_START);
		intentFilter.addAction(DOWNLOAD_FINISH);
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Matches the registration made in onCreate, so broadcasts stop reaching the views once
		// the dialog is dismissed.
		context.unregisterReceiver(broadcastReceiver);
	}
}
