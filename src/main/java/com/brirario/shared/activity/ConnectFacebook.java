/*
 * Facebook sign-in screen with Connect and Skip buttons. Connect starts a login that asks for the
 * public profile and email. The SDK's answer comes back through onActivityResult into the
 * CallbackManager, and the registered callback's success path then fetches the user's profile with
 * a Graph request. A profile that has an id is stored through Preference and leads to MainPage, as
 * Skip does. A login error or a profile without an id shows a toast and keeps the screen open.
 */
package com.brirario.shared.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brirario.shared.R;
import com.brirario.shared.utils.Preference;

import java.util.Arrays;

import org.json.JSONObject;

public class ConnectFacebook extends ActivityHeader {
    /**
     * It must be fed every activity result (see onActivityResult), or the login callback
     * registered in onCreate is never reached.
     */
    private CallbackManager callbackManager;
    private Preference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_facebook);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.label_connect_facebook));
        setSupportActionBar(toolbar);

        preference = new Preference(this);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getFacebook(loginResult.getAccessToken());
            }

            // A cancelled login does nothing, so the user stays here and may connect again or
            // skip.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showInfo(getResources().getString(R.string.login_failed));
            }
        });

        Button buttonConnect = (Button) findViewById(R.id.buttonConnect);
        Button buttonSkip = (Button) findViewById(R.id.buttonSkip);

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().logInWithReadPermissions(ConnectFacebook.this,
                        Arrays.asList("public_profile", "email"));
            }
        });

        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMain();
            }
        });
    }

    /**
     * Runs only after a successful login. It asks for the current user's id, name, email, a 200 by
     * 200 picture and cover, and the answer arrives later in the callback below.
     */
    private void getFacebook(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                // A null user, or one without a usable id, counts as a failed login, so nothing is
                // stored and the screen stays open.
                if (user != null && user.has("id") && !user.isNull("id")) {
                    preference.updatFb(user);
                    goToMain();
                } else {
                    showInfo(getResources().getString(R.string.login_failed));
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture.width(200).height(200),cover");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * This screen is finished after MainPage starts, so back on MainPage does not return to
     * sign-in.
     */
    private void goToMain() {
        Intent intent = new Intent(ConnectFacebook.this, MainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void showInfo(String info) {
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK sees the result first; the base class then also looks for a barcode
        // scan result in it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes the app's screens through exit rather than skipping sign-in.
        exit();
    }
}
