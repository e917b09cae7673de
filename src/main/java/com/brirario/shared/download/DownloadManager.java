/*
 * Downloads one file described by a DownloadDB record over HTTP GET on its own thread, writing it
 * either to a new document under a Storage Access Framework tree URI or to a plain file. The
 * constructor loads the record and creates the thread; start runs run on that thread, and stop
 * sets a flag that the read loops check. run moves the record through INITIALING, RUNNING and then
 * FAILED, STOP or FINISH, keeping the database row and a broadcast in step at each change. On
 * finish it asks the media scanner about the file and posts a notification. The fields size,
 * downloaded, percent and msg are shared by run and update, which copies them into every
 * broadcast.
 */
package com.brirario.shared.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;

import com.brirario.shared.R;
import com.brirario.shared.activity.SplashScreen;
import com.brirario.shared.database.DownloadDB;
import com.brirario.shared.services.DownloadServices;
import com.brirario.shared.utils.FileUtils;
import com.brirario.shared.utils.FourUtil;
import com.brirario.shared.utils.Vector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadManager implements Runnable {
    private final Context context;
    private final String fileID, fileName, savePath, mimeType, downloadUrl;
    private final Bitmap logoBitmap;
    private final boolean isUri;
    private final DownloadDB downloadDB;
    private final FileUtils fileUtils;
    private final FourUtil fourUtil;
    /**
     * Total length from the record; it is the divisor for every percent figure.
     */
    private long size = 0;
    /**
     * Running count of bytes written so far, sent with every progress broadcast.
     */
    private Long downloaded = 0L;
    private String msg = "";
    private int percent = 0;
    private Thread thread;
    /**
     * Volatile because stop writes it from the caller's thread while the read loop on the download
     * thread reads it.
     */
    private volatile boolean interrupted = false;
    /**
     * Kept as a field so the finally block of run can disconnect it on every exit path.
     */
    private HttpURLConnection conn;

    public DownloadManager(Context context, String fileID) {
        this.context = context;
        this.fileID = fileID;
        this.downloadDB = new DownloadDB(context);
        this.fileUtils = new FileUtils(context);
        this.fourUtil = new FourUtil(context);
        // The record must hold isUri and a numeric size: a missing isUri entry throws
        // NullPointerException and a bad size throws NumberFormatException, before any thread
        // exists. An isUri of "1" means savePath is a tree URI rather than a directory path.
        HashMap<String, String> data = downloadDB.data(fileID);
        this.fileName = data.get("fileName");
        this.savePath = data.get("savePath");
        this.isUri = data.get("isUri").equals("1");
        this.mimeType = data.get("mimeType");
        this.downloadUrl = data.get("downloadUrl");
        this.size = Long.parseLong(data.get("size"));
        // This first broadcast and row update happen on the constructing thread, with msg still
        // empty.
        update(DownloadServices.DOWNLOAD_INITIALING);
        downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_INITIALING, this.msg);
        // The thread is named after fileID and does not run until start is called.
        this.thread = new Thread(this, fileID);
        Vector vector = new Vector();
        // Built once here so the finishing notification can use it as its large icon.
        logoBitmap = vector.getBitmap(context, context.getResources(), R.drawable.four);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        InputStream inputStream;
        // Stays true until writing starts; only then is the download reported as finished.
        boolean isFail = true;
        RandomAccessFile outputStream = null;
        OutputStream out = null;
        try {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int response = conn.getResponseCode();
            String contentType = conn.getContentType();
            // The prefix test on the status text accepts 200 to 209; for example 206 passes, while
            // 226 or 304 fall through to the failure branch.
            if (StringUtils.startsWith(String.valueOf(response), "20")) {
                inputStream = conn.getInputStream();
                if (inputStream != null) {
                    update(DownloadServices.DOWNLOAD_RUNNING);
                    downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_RUNNING);
                    int len;
                    byte[] data = new byte[8192];
                    if (isUri) {
                        isFail = false;
                        Uri uri = Uri.parse(savePath);
                        // Builds the children URI of the tree's root document, which is the parent
                        // that createDocument needs for the new file.
                        Uri rootUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri fileUri = DocumentsContract.createDocument(contentResolver, rootUri, "application/octet-stream", fileName);
                        out = contentResolver.openOutputStream(fileUri);
                        // The loop ends at end of stream, when read returns -1, or at the first
                        // read after stop sets the flag.
                        while (!interrupted && (len = inputStream.read(data)) > 0) {
                            downloaded += len;
                            out.write(data, 0, len);
                            // Rounds to the nearest whole percent: 8192 of 1,000,000 bytes gives
                            // 0.5 + 0.8192, which becomes 1. A broadcast goes out only when that
                            // whole number changes, so progress produces about one broadcast per
                            // percent.
                            int tmpPercent = (int) (0.5 + 100.0 * downloaded / size);
                            if (percent != tmpPercent) {
                                percent = tmpPercent;
                                update(DownloadServices.DOWNLOAD_RUNNING);
                            }
                        }
                        if (out != null) {
                            out.close();
                        }
                    } else {
                        isFail = false;
                        // The target name is savePath and fileName joined with a slash.
                        File outputFile = new File(savePath + "/" + fileName);
                        // Mode "rwd" makes each write reach the storage device before the call
                        // returns.
                        outputStream = new RandomAccessFile(outputFile, "rwd");
                        // An older, longer file of the same name must not keep its tail.
                        outputStream.setLength(0);
                        while (!interrupted && (len = inputStream.read(data)) > 0) {
                            downloaded += len;
                            outputStream.write(data, 0, len);
                            int tmpPercent = (int) (0.5 + 100.0 * downloaded / size);
                            if (percent != tmpPercent) {
                                percent = tmpPercent;
                                update(DownloadServices.DOWNLOAD_RUNNING);
                            }
                        }
                    }
                } else {
                    msg = "inputStream null";
                    update(DownloadServices.DOWNLOAD_FAILED);
                    downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FAILED, msg);
                }
            } else {
                // Records the status and content type, for example "HTTP CODE : 404 Content Type :
                // text/html".
                msg = "HTTP CODE : " + response +
                        " Content Type : " + contentType;
                update(DownloadServices.DOWNLOAD_FAILED);
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FAILED, msg);
            }
        } catch (IOException | RuntimeException e) {
            // Resetting here keeps the finally block from reporting FINISH after a failure that
            // happened once writing had started, such as a document the resolver could not create.
            isFail = true;
            msg = e.getMessage();
            update(DownloadServices.DOWNLOAD_FAILED);
            downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FAILED, e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A stop takes priority over success: the STOP state is written and broadcast first,
            // and then the record is removed.
            if (interrupted) {
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_STOP);
                update(DownloadServices.DOWNLOAD_STOP);
                if (downloadDB.exists(fileID))
                    downloadDB.delete(fileID);
            } else if (!isFail) {
                update(DownloadServices.DOWNLOAD_FINISH);
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FINISH);
                refreshMedia();
                setNotification();
            }
        }
    }

    /**
     * Calling this twice makes Thread.start throw IllegalThreadStateException, so each manager
     * downloads once.
     */
    public void start() {
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Both read loops end at the next read once the flag is set; the finally block of run then
     * reports the stopped state, whether run ends by exception or by the flag.
     */
    public void stop() {
        // Interrupting the thread alone does not end a blocking socket read, so the flag that the
        // loops test is what stops the transfer.
        thread.interrupt();
        interrupted = true;
    }

    /**
     * Sends the current values of msg, size, downloaded and percent with the given state, so a
     * failure broadcast carries the message set just before it.
     */
    private void update(String state) {
        Intent intent = new Intent(DownloadServices.DOWNLOAD_UPDATE);
        intent.putExtra("fileID", fileID);
        intent.putExtra("state", state);
        intent.putExtra("msg", msg);
        intent.putExtra("size", size);
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("percent", percent);
        context.sendBroadcast(intent);
    }

    /**
     * Tells the media scanner about the saved file so that media views can list it.
     */
    private void refreshMedia() {
        Uri target;
        if (isUri) {
            // A document URI has no file path of its own, so fileUtils resolves one from the tree
            // and the file name before scanning.
            String realPath = fileUtils.getRealPath(savePath, fileName);
            target = Uri.parse(realPath);
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaScanIntent.setData(target);
            context.sendBroadcast(mediaScanIntent);
            String[] files= {target.toString()};
            // Both the scan broadcast and a direct scanFile request are made; the completion
            // callback does nothing.
            MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.OnScanCompletedListener(){
                @Override
                public void onScanCompleted(String path, Uri uri){
                }
            });
        } else {
            // Plain-file saves are scanned through a file URI built from the same path that run
            // wrote to.
            target  = Uri.parse("file://" + savePath + "/" + fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                mediaScanIntent.setData(target);
                context.sendBroadcast(mediaScanIntent);

                String[] files= {target.toString()};
                MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.OnScanCompletedListener(){
                    @Override
                    public void onScanCompleted(String path, Uri uri){
                    }
                });
            } else {
                // Below KitKat, a media-mounted broadcast for the file URI is sent instead of a
                // single-file scan.
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, target);
                context.sendBroadcast(intent);
            }
        }
    }

    private void setNotification() {
        // The current time, cut to an int, serves as notification ID, channel ID and request code,
        // so each finished download gets its own entry instead of replacing the last one.
        int NOTIFICATION_ID = (int) System.currentTimeMillis();
        Intent i = new Intent(context, SplashScreen.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification launches SplashScreen as the launcher entry; the distinct
        // request code keeps one download's PendingIntent from being reused for another.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                NOTIFICATION_ID, i, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel, so a low-importance channel is
            // created under the same ID before posting.
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "DOWNLOAD", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.valueOf(NOTIFICATION_ID))
                .setShowWhen(false)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(logoBitmap)
                .setSmallIcon(R.drawable.music_notification)
                .setContentTitle(fileName)
                .setContentText(mimeType)
                .setContentInfo(fourUtil.fileSize(size) + " Finish")
                .setContentIntent(contentIntent);
        if (notificationManager != null)
            notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
