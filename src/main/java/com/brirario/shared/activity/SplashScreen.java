/*
 * Runs the startup checks behind a rotating logo, then sends the user to the next screen. After a
 * connectivity check and a nganjukSakti.devSakti() check, it pings the server, asks for storage
 * permissions and fetches a signed app configuration. It then logs in with the stored credentials,
 * loads the user's root folder, finds or creates a child folder named after the package, and
 * finally checks the Facebook session. Each step is an asynchronous Retrofit call whose success
 * callback starts the next, so the order comes from the callbacks, not from onCreate. Values are
 * saved to Preference as they arrive and read back by later steps, and failures either reset the
 * user and open Account or show a dialog whose retry restarts the failed step.
 */
package com.brirario.shared.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.brirario.shared.R;
import com.brirario.shared.nativeLibs.NganjukSakti;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.utils.FourUtil;
import com.brirario.shared.utils.JUtil;
import com.brirario.shared.utils.MD5Util;
import com.brirario.shared.utils.Preference;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Startup screen that chains the network steps and finishes itself once it hands off to Account,
 * ConnectFacebook or MainPage.
 */
public class SplashScreen extends ActivityHeader {
    /**
     * The helpers below are created once in onCreate and used later from the network callbacks, so
     * onCreate must set them before any request is queued.
     */
    private NetUtils netUtils;
    private JUtil jUtil;
    private Resources resources;
    private NganjukSakti nganjukSakti;
    private Preference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        resources       = getResources();
        netUtils        = new NetUtils(this);
        nganjukSakti    = new NganjukSakti(this);
        preference      = new Preference(this);
        jUtil           = new JUtil();
        FourUtil fourUtil       = new FourUtil(this);

        ImageView logo = findViewById(R.id.logo);
        logo.startAnimation(fourUtil.rotateAnimation());

        TextView version = findViewById(R.id.version);
        version.setText(resources.getString(R.string.version, resources.getString(R.string.app_name), "3.5"));

        // The checks run in order and stop at the first failure; a type-0 dialog offers only Exit,
        // so no network step starts unless the device is online and devSakti() passes.
        if(!netUtils.isOnline()) {
            showDialog(resources.getString(R.string.noinet), 0);
        }else if(!nganjukSakti.devSakti()) {
            showDialog(resources.getString(R.string.unautorized), 0);
        }else {
            checkServer();
        }
    }

    private void checkServer() {
        // The full ping URL is built here and passed to the call as well as the base URL given to
        // Retrofit.
        final String api = netUtils.serverUrl() + "/dev/ping.jsp";
        OkHttpClient.Builder httpClient = netUtils.builder();
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(api);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String body = netUtils.getBody(response);
                // Null, empty and any text other than PONG after trimming all count as blocked;
                // for example "PONG\n" passes but "pong" does not.
                if (body == null || body.isEmpty() || !StringUtils.equals(body.trim(), "PONG")) {
                    showDialog(resources.getString(R.string.server_blocked), 0);
                }else {
                    requestPermission();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.server_blocked), 0);
            }
        });
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted; one denial gives -1 and two give -2.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request code 112 is the one onRequestPermissionsResult matches; appConfig then
                // runs from that callback instead of here.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        112);
            }else {
                appConfig();
            }
        } else {
            // Below Android M these permissions are granted at install time, so the flow goes
            // straight on.
            appConfig();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // error stays false for any other request code and for an empty grantResults array, so
        // appConfig runs in those cases as well.
        boolean error = false;
        switch (requestCode) {
            case 112:
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            // The first denied entry shows a type-1 dialog whose retry calls
                            // requestPermission again; the break keeps it to one dialog.
                            showDialog(resources.getString(R.string.permission_rejected), 1);
                            error   = true;
                            break;
                        }
                    }
                }
                break;
        }
        if(!error) {
            appConfig();
        }
    }

    private void appConfig() {
        // Seconds since the Unix epoch as text, for example 1234567 ms gives "1234"; this value
        // and its signature are both sent with the config request.
        final String utc    = String.valueOf(System.currentTimeMillis()/1000L);
        final String sign   = nganjukSakti.sign(utc);
        // The extra entries are added to the map from netUtils.params() and handed to a
        // NetInterceptor on this client only.
        TreeMap<String,String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", getPackageName());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.appConfig(sign, utc);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // error becomes false only once the body parses as JSON, so a null or empty body
                // or a JSONException ends in the type-2 retry dialog.
                boolean error       = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null && !body.isEmpty()) {
                        JSONObject config = new JSONObject(body);
                        error           = false;
                        // The configuration is stored before the credentials are read, and later
                        // steps read values such as getXclient() from Preference.
                        preference.configuration(config);
                        String username = preference.username();
                        String password = preference.password();
                        // An empty username or password means there is no stored login, so the
                        // user goes to Account instead of logging in.
                        if(username.isEmpty() || password.isEmpty()) {
                            goToAccount();
                        }else {
                            getToken(username, password);
                        }
                    }
                }catch (JSONException jE){
                    jE.printStackTrace();
                }
                if(error) {
                    showDialog(resources.getString(R.string.config_failed), 2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.config_failed), 2);
            }
        });
    }

    private void getToken(String username, String password) {
        // The password is hashed by MD5Util before it goes into the URL; the username is passed
        // through netUtils.encode, the hash is not.
        String sauth_password       = new MD5Util().getPwd(password);
        final String loginUrl   = netUtils.serverUrl() + "/oauth/token?" + "sauth_login=" + netUtils.encode(username) + "&" + "sauth_password=" + sauth_password + "&" + "locale=en-US";
        // The Authorization value is derived from the full login URL, query included, so the URL
        // must be final before this call.
        final String oauth      = netUtils.oauth(loginUrl);
        TreeMap<String,String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(loginUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                boolean error   = true;
                String body = netUtils.getBody(response);
                if(body != null && !body.isEmpty()) {
                    // Both names must appear in the body; anything else, including an error text,
                    // resets the user and opens Account.
                    if(StringUtils.contains(body, "oauth_token") && StringUtils.contains(body, "oauth_token_secret")) {
                        error           = false;
                        // Splits a form-encoded body on & and = and pairs neighbouring tokens;
                        // "oauth_token=abc&oauth_token_secret=xyz" gives [oauth_token, abc,
                        // oauth_token_secret, xyz] and two map entries, while a trailing unpaired
                        // token is dropped by the length-1 bound.
                        String[] arr    = body.trim().split("[&=]");
                        Map<String,String> values = new HashMap<>();
                        for(int i=0;i<arr.length-1;) {
                            String k    = arr[i++];
                            String v    = arr[i++];
                            values.put(k, v);
                        }
                        String auth_token = values.get("oauth_token").trim();
                        String auth_token_secret = values.get("oauth_token_secret").trim();
                        preference.updateToken(auth_token, auth_token_secret);
                        // getRootFolder runs only after the new token is stored, since its request
                        // is signed after this point.
                        getRootFolder();
                    }
                }
                if(error) {
                    // Any login failure stores empty user values before opening Account.
                    preference.updateUser("","");
                    goToAccount();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                preference.updateUser("","");
                goToAccount();
            }
        });
    }

    private void getRootFolder() {
        final String apiUrl = netUtils.serverUrl() + "/v1_2/user" + "?locale=en-US";
        String oauth    = netUtils.oauth(apiUrl);
        TreeMap<String,String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // Redirects are not followed, so a 3xx reply reaches getBody instead of being fetched from
        // the new location.
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                boolean error   = true;
                try {
                    String body = netUtils.getBody(response);
                    // Only null is checked here; an empty body makes the JSONObject constructor
                    // throw, which is caught and leads to the error path.
                    if(body != null) {
                        JSONObject user = new JSONObject(body);
                        // Both keys must be present; the root folder id is stored and reused by
                        // createFolder, then passed on to search its children.
                        if(jUtil.has(user, "rootFolderId") && jUtil.has(user, "id")) {
                            error       = false;
                            String rootFolderId = user.getString("rootFolderId");
                            String userId      = user.getString("id");
                            preference.updateRootFolder(rootFolderId);
                            preference.updateUserId(userId);
                            searchTempFolder(rootFolderId);
                        }
                    }
                }catch (JSONException jE){
                    jE.printStackTrace();
                }
                if(error) {
                    preference.updateUser("","");
                    goToAccount();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                preference.updateUser("","");
                goToAccount();
            }
        });
    }

    private void searchTempFolder(final String folderId) {
        // Only the first 100 children are listed, so a matching folder past that point is not
        // found and createFolder runs.
        final String apiUrl = netUtils.serverUrl() + "/v1_2/folders/" + folderId + "/children?offset=0&limit=100&locale=en-US";
        String oauth    = netUtils.oauth(apiUrl);
        TreeMap<String,String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call   = netInterface.fourApi(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                boolean error   = true;
                try {
                    String body = netUtils.getBody(response);
                    if(body!= null) {
                        JSONObject children = new JSONObject(body);
                        if(jUtil.has(children, "folders")) {
                            JSONArray folders = children.getJSONArray("folders");
                            if(folders.length() > 0) {
                                for(int i=0;i<folders.length();i++) {
                                    JSONObject folder = folders.getJSONObject(i);
                                    if(jUtil.has(folder, "name") && jUtil.has(folder, "id")) {
                                        String name = folder.getString("name");
                                        // The folder name must equal the package name exactly; the
                                        // first match is stored and the loop stops so getFacebook
                                        // runs once.
                                        if(StringUtils.equals(name, getPackageName())) {
                                            error   = false;
                                            String folderId = folder.getString("id");
                                            preference.updateTempFolder(folderId);
                                            getFacebook();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch (JSONException jE){
                    jE.printStackTrace();
                }
                if(error) {
                    // Every failure here, network errors included, leads to creating the folder
                    // rather than showing an error.
                    createFolder();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                createFolder();
            }
        });
    }

    private void createFolder() {
        // The root folder id is read back from Preference, so this step depends on getRootFolder
        // having stored it; the type-3 retry dialog calls it again directly.
        final String folderId   = preference.getRootFolder();
        final String apiUrl     = netUtils.serverUrl() + "/v1_2/folders";
        // The form body is built by hand, with the package name and folder id inserted unencoded,
        // and the same string is both signed and sent.
        final String post       = "name=" + getPackageName() + "&" + "folderId=" + folderId + "&" +"locale=en-US";
        // oauthPost takes the URL and the body, so the body passed to fourApiPost must be exactly
        // this string.
        final String oauth      = netUtils.oauthPost(apiUrl, post);
        TreeMap<String,String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApiPost(apiUrl, post);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                boolean error   = true;
                try {
                    String body = netUtils.getBody(response);
                    if(body!= null) {
                        JSONObject folder = new JSONObject(body);
                        // A reply without an id shows the type-3 dialog, whose retry repeats only
                        // this step.
                        if(jUtil.has(folder, "id")) {
                            error           = false;
                            String folderId = folder.getString("id");
                            preference.updateTempFolder(folderId);
                            getFacebook();
                        }
                    }
                }catch (JSONException jE){
                    jE.printStackTrace();
                }
                if(error) {
                    showDialog(resources.getString(R.string.create_temp_folder_failed), 3);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.create_temp_folder_failed), 3);
            }
        });
    }

    private void getFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token with an empty permission set is treated like no token: Facebook data is reset
        // and the user goes to ConnectFacebook.
        if(accessToken != null && !accessToken.getPermissions().isEmpty()) {
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject user,
                                GraphResponse response) {
                            // A reply without a usable id resets the stored Facebook data and asks
                            // the user to connect again; otherwise the user object is saved and
                            // the main page opens.
                            if (!user.has("id") || user.isNull("id")) {
                                preference.resetFb();
                                goToFacebook();
                            } else {
                                preference.updatFb(user);
                                goToMain();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Requests only these fields, with a 200 by 200 picture, so the object saved by
            // updatFb holds just these.
            parameters.putString("fields", "id,name,email,picture.width(200).height(200),cover");
            request.setParameters(parameters);
            request.executeAsync();
        }else {
            preference.resetFb();
            goToFacebook();
        }
    }

    /**
     * Each goTo method finishes this activity after starting the next, so Back does not return to
     * the splash screen.
     */
    private void goToFacebook() {
        Intent i = new Intent(SplashScreen.this, ConnectFacebook.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void goToAccount() {
        Intent i = new Intent(SplashScreen.this, Account.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void goToMain() {
        Intent i = new Intent(SplashScreen.this, MainPage.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * type 1 retries the permission request, 2 the configuration and 3 the folder creation; 0 or
     * any other value gives a dialog with only Exit.
     */
    private void showDialog(String msg, final int type) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exit();
            }
        });
        switch (type) {
            case 1: // dialog for permission
                alertDialogBuilder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission();
                    }
                });
                break;
            case 2: // dialog for app configuration
                alertDialogBuilder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        appConfig();
                    }
                });
                break;
            case 3:
                alertDialogBuilder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        createFolder();
                    }
                });
                break;
        }
        AlertDialog alert   = alertDialogBuilder.create();
        // Returning true for every key stops the dialog from being cancelled by a key press, so
        // the user must choose a button; Back calls exit() directly.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exit();
                }
                return true;
            }
        });

        // Network callbacks can arrive after the activity is finishing or destroyed, and a dialog
        // cannot be shown for it then, so it is skipped.
        if (!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }
}
