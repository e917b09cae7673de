/*
 * Signs a user in or up against the server, then runs a chain of asynchronous requests that
 * prepare the account before leaving this screen. Both buttons first check connectivity. Sign-up
 * validates its fields and, once the server returns a user with an id and email, calls the same
 * getLogin used by sign-in. From there, getLogin stores the token pair, getRootFolder stores the
 * root folder and user id, searchTempFolder looks for a child folder named after the app package
 * (createFolder makes one if none is found), and getFacebook routes to MainPage or
 * ConnectFacebook. Each step starts only from the previous step's success callback, and the steps
 * pass their results to each other through Preference.
 */
package com.brirario.shared.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.brirario.shared.R;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.utils.JUtil;
import com.brirario.shared.utils.MD5Util;
import com.brirario.shared.utils.Preference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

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
 * Screen holding both a sign-in form and a sign-up form; each request shows the progress bar when
 * it starts and hides it in its callbacks.
 */
public class Account extends ActivityHeader {
    private Resources resources;
    private EditText editTextUsername;
    private EditText editTextPassword;
    private EditText editTextFullName;
    private EditText editTextEmail;
    private EditText editTextPassSignup;
    private CircularProgressBar progressBar;

    /**
     * Persistent store that the request chain writes to step by step and reads back, for example
     * the root folder id that createFolder needs.
     */
    private Preference preference;
    /**
     * Supplies the server URL, value encoding, Authorization values and HTTP client builders used
     * by every request here.
     */
    private NetUtils netUtils;
    private JUtil jUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        resources = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.acoount_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.four_white));
        }

        preference = new Preference(this);
        netUtils = new NetUtils(this);
        jUtil = new JUtil();

        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        editTextFullName = (EditText) findViewById(R.id.editTextFullName);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassSignup = (EditText) findViewById(R.id.editTextPassSignup);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        Button buttonSigup = (Button) findViewById(R.id.buttonSigup);

        // Prefills both username and email with the name of the first account AccountManager
        // returns; a null type asks for accounts of every type, and nothing is filled when the
        // array is empty.
        android.accounts.Account[] accounts = AccountManager.get(this).getAccountsByType(null);
        if(accounts.length > 0) {
            android.accounts.Account account = accounts[0];
            editTextUsername.setText(account.name);
            editTextEmail.setText(account.name);
        }

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check runs before any validation, so an offline user sees only
                // the no-internet message, whatever the fields contain.
                if(netUtils.isOnline()) {
                    proccessLogin();
                }
                else{
                    showInfo(resources.getString(R.string.noinet));
                }
            }
        });

        buttonSigup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(netUtils.isOnline()) {
                    proccessSigup();
                }
                else{
                    showInfo(resources.getString(R.string.noinet));
                }
            }
        });
    }

    private void proccessSigup(){
        final String fullname = editTextFullName.getText().toString();
        final String email = editTextEmail.getText().toString();
        // Trimmed as the sign-in form trims it, so the same password signs in later.
        final String pwd = editTextPassSignup.getText().toString().trim();
        // The full name and email are not trimmed, so a name of only spaces passes this check;
        // only the password is trimmed.
        if(fullname.isEmpty() || email.isEmpty() || pwd.isEmpty()){
            showInfo(resources.getString(R.string.account_sigup_field_empty));
            return;
        }
        // Android's email pattern is used here and in proccessLogin, so any address accepted at
        // sign-up is also accepted as a sign-in username.
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            showInfo(resources.getString(R.string.account_sigup_email_invalid));
            return;
        }
        sigUp(fullname, email, pwd);
    }

    private void sigUp(final String fullname, final String email, final String pwd){

        progressBar.setVisibility(View.VISIBLE);
        final String signUpUrl = netUtils.serverUrl()+"/v1_2/users";
        // The body is form-encoded with each value encoded, and the same string is passed both to
        // oauthPost and to the request, so the Authorization value is computed over exactly the
        // body that is sent.
        final String data = "firstName="+netUtils.encode(fullname)+"&email="+netUtils.encode(email)+"&password="+netUtils.encode(pwd);
        final String oauth = netUtils.oauthPost(signUpUrl, data);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // Redirects are not followed, so a 3xx reply reaches onResponse as is and is judged only
        // by its body.
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApiPost(signUpUrl, data);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean isError = true;
                // Default message formatted with an empty detail; it is replaced only when the
                // server's JSON carries a "message" field.
                String message = resources.getString(R.string.account_sigup_failed, "");
                try{
                    String jstring = netUtils.getBody(response);
                    if(jstring != null && !jstring.isEmpty()){
                        JSONObject jsonObject = new JSONObject(jstring);
                        // A reply with both id and email counts as success and immediately signs
                        // in with the same email and trimmed password, so sign-up continues into
                        // the full login chain.
                        if(jUtil.has(jsonObject, "id") && jUtil.has(jsonObject, "email")){
                            isError = false;
                            getLogin(email, pwd);
                        }
                        else if(jUtil.has(jsonObject, "message")){
                            message = resources.getString(R.string.account_sigup_failed, jsonObject.getString("message"));
                        }
                    }
                }
                catch (JSONException e){
                    // A body that is not JSON leaves isError true, so the generic sign-up failure
                    // is shown.
                    e.printStackTrace();
                }
                if(isError)
                    showInfo(message);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.account_sigup_failed, ""));
            }
        });
    }

    private void proccessLogin(){
        // Both fields are trimmed before checking, so a password with leading or trailing spaces
        // is sent without them.
        final String username = editTextUsername.getText().toString().trim();
        final String password = editTextPassword.getText().toString().trim();
        if(username.isEmpty() || password.isEmpty()){
            showInfo(resources.getString(R.string.login_failed));
            return;
        }
        // Sign-in requires the username to look like an email; an empty field and a malformed
        // address both show the same login_failed message.
        if(!Patterns.EMAIL_ADDRESS.matcher(username).matches()){
            showInfo(resources.getString(R.string.login_failed));
            return;
        }
        getLogin(username, password);
    }

    private void getLogin(final String username, final String password){
        progressBar.setVisibility(View.VISIBLE);
        MD5Util md5Util = new MD5Util();
        // Only the value returned by getPwd goes into the URL, while updateUser later stores the
        // password as it was passed in.
        final String pwd = md5Util.getPwd(password);
        // Credentials travel as query parameters of a GET, and the Authorization value below is
        // computed from this exact URL, so the URL must not be changed after signing.
        final String loginUrl = netUtils.serverUrl()+"/oauth/token?sauth_login="+netUtils.encode(username)+"&sauth_password="+pwd+"&locale=en-US";
        final String oauth = netUtils.oauth(loginUrl);
        TreeMap<String, String> params = netUtils.params();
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
                progressBar.setVisibility(View.GONE);
                String jstring = netUtils.getBody(response);
                if(jstring != null && !jstring.isEmpty()){
                    // Success is recognised only when the body contains both key names; anything
                    // else, including an empty body, ends at the login_failed message below.
                    if(StringUtils.contains(jstring, "oauth_token") && StringUtils.contains(jstring, "oauth_token_secret")){
                        // Response is form-encoded: key=value&key=value
                        String[] splited = jstring.trim().split("[&=]");
                        Map<String, String> map = new HashMap<>();
                        // The index advances by two inside the put, first for the key and then for
                        // the value, because Java evaluates arguments left to right. With the four
                        // items above, i takes 0 and 2 and stops at 4; with an odd count, the last
                        // lone item is skipped.
                        for (int i = 0; i < splited.length - 1; ) {
                            map.put(splited[i++], splited[i++]);
                        }
                        String oauthToken = map.get("oauth_token").trim();
                        String oauthTokenSecret = map.get("oauth_token_secret").trim();
                        // Token and credentials are saved before the next request, which reads
                        // them back through Preference to build its Authorization value.
                        preference.updateToken(oauthToken, oauthTokenSecret);
                        preference.updateUser(username, password);
                        // Login continues straight into the account setup chain rather than
                        // leaving the screen.
                        getRootFolder();
                        return;
                    }
                }
                showInfo(resources.getString(R.string.login_failed));
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.login_failed));
            }
        });
    }

    private void getRootFolder(){
        progressBar.setVisibility(View.VISIBLE);
        final String apiUrl = netUtils.serverUrl()+"/v1_2/user?locale=en-US";
        final String oauth = netUtils.oauth(apiUrl);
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
                boolean isError = true;
                try{
                    String jstring = netUtils.getBody(response);
                    // Unlike sign-in, an empty body reaches the JSON parser here, throws, and is
                    // reported through isError.
                    if(jstring != null){
                        JSONObject jsonObject = new JSONObject(jstring);
                        // Both rootFolderId and id must be present; only then are they stored and
                        // the folder search started with the root id.
                        if(jUtil.has(jsonObject, "rootFolderId") && jUtil.has(jsonObject, "id")) {
                            isError = false;
                            String rootFolderId = jsonObject.getString("rootFolderId");
                            String userId = jsonObject.getString("id");
                            preference.updateRootFolder(rootFolderId);
                            preference.updateUserId(userId);
                            searchTempFolder(rootFolderId);
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                if(isError){
                    // On any failure in this step, the username and password saved by getLogin are
                    // blanked, so a stored user exists only after this step succeeds.
                    preference.updateUser("", "");
                    showInfo(resources.getString(R.string.get_root_failed));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

                progressBar.setVisibility(View.GONE);
                preference.updateUser("", "");
                showInfo(resources.getString(R.string.get_root_failed));
            }
        });
    }

    private void searchTempFolder(String rootFolderId){
        progressBar.setVisibility(View.VISIBLE);
        // Only the first 100 children are requested; a matching folder beyond that page is not
        // seen, and the flow falls through to createFolder.
        final String apiUrl = netUtils.serverUrl()+"/v1_2/folders/"+rootFolderId+"/children?offset=0&limit=100&locale=en-US";
        final String oauth = netUtils.oauth(apiUrl);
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
                boolean isError = true;
                try{
                    String jString = netUtils.getBody(response);
                    if(jString != null){
                        JSONObject jObject = new JSONObject(jString);
                        if(jUtil.has(jObject, "folders")){
                            JSONArray jArray = jObject.getJSONArray("folders");
                            if(jArray.length() > 0){
                                for(int i=0; i<jArray.length(); i++){
                                    JSONObject folder = jArray.getJSONObject(i);
                                    if(!jUtil.has(folder, "name") || !jUtil.has(folder, "id"))
                                        continue;
                                    String folderName = folder.getString("name");
                                    // The app's own package name is the folder name being matched,
                                    // the same name createFolder uses when it makes the folder.
                                    if(StringUtils.equals(folderName, getPackageName())){
                                        isError = false;
                                        String folderId = folder.getString("id");
                                        preference.updateTempFolder(folderId);
                                        // The first match wins: its id is stored as the temp
                                        // folder, and the return stops createFolder from running
                                        // below.
                                        getFacebook();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                // No folders array, no matching name, and a parse error all lead to creating the
                // folder. A network failure leads there too (onFailure below), so this step never
                // shows an error itself.
                if(isError)
                    createFolder();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                createFolder();
            }
        });
    }

    private void createFolder(){
        progressBar.setVisibility(View.VISIBLE);
        // Reads the root folder id stored by getRootFolder; it is not passed as an argument, so
        // this must run after that step has succeeded.
        String rootFolderId = preference.getRootFolder();
        final String apiUrl = netUtils.serverUrl()+"/v1_2/folders";
        // Unlike the sign-up body, these values are concatenated without encoding; the same string
        // is signed and sent.
        final String data = "name="+getPackageName()+"&folderId="+rootFolderId+"&locale=en-US";
        final String oauth = netUtils.oauthPost(apiUrl, data);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApiPost(apiUrl, data);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean isError = true;
                try{
                    String jString = netUtils.getBody(response);
                    if(jString != null){
                        JSONObject jObject = new JSONObject(jString);
                        if(jUtil.has(jObject, "id")){
                            isError = false;
                            String tempId = jObject.getString("id");
                            preference.updateTempFolder(tempId);
                            // The new folder's id replaces the stored temp folder, and the chain
                            // goes on to the Facebook check exactly as after a successful search.
                            getFacebook();
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                if(isError)
                    showInfo(resources.getString(R.string.account_get_temp_failed));
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.account_get_temp_failed));
            }
        });
    }

    private void getFacebook(){
        progressBar.setVisibility(View.VISIBLE);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no current token or an empty permission set, stored Facebook data is reset and the
        // user is sent to ConnectFacebook without any Graph request.
        if(accessToken == null || accessToken.getPermissions().isEmpty()){
            preference.resetFb();
            goToFacebook();
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jSObject, GraphResponse response) {
                progressBar.setVisibility(View.GONE);
                // A Graph reply is accepted only if it has a non-null id; the whole object is
                // handed to Preference, and any other outcome clears the Facebook data and goes to
                // ConnectFacebook.
                if(jSObject != null && jSObject.has("id") && !jSObject.isNull("id")){
                    preference.updatFb(jSObject);
                    goToMain();
                }
                else{
                    preference.resetFb();
                    goToFacebook();
                }
            }
        });
        Bundle parameters = new Bundle();
        // Asks for the profile fields, with the picture at 200 by 200, and the cover, all in one
        // request.
        parameters.putString("fields", "id,name,email,picture.width(200).height(200),cover");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void goToFacebook(){
        Intent intent = new Intent(Account.this, ConnectFacebook.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        // finish() removes this screen from the back stack, so going back from the next screen
        // does not return to the login forms.
        finish();
    }

    private void goToMain(){
        Intent intent = new Intent(Account.this, MainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void showInfo(String info){
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu before the superclass prepares it leaves this screen with no option
        // items unless the superclass adds some.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the superclass's exit() instead of the default back behaviour.
        exit();
    }
}
