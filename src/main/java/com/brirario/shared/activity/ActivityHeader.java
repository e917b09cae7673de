/*
 * Base activity for the app's screens. It gives each screen its own AdSakti, created in onCreate,
 * and passes the resume, pause and destroy lifecycle calls on to that object.
 */
package com.brirario.shared.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.brirario.shared.R;
import com.brirario.shared.ads.AdSakti;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ActivityHeader extends AppCompatActivity {

    /**
     * Set in onCreate, so a subclass may use it only after calling super.onCreate; onResume,
     * onPause and onDestroy below also rely on it being set.
     */
    protected AdSakti adSakti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adSakti = new AdSakti(this);
    }

    // Closes every screen of the app.
    public void exit() {
        finishAffinity();
    }

    // A scanned code is put in the screen's url field.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // On a layout without editTextUrl this is null and the check skips the write, so any
        // subclass may receive results. A non-scan request code gives a null result, and a
        // cancelled scan gives null contents; both are skipped too.
        EditText editTextUrl = findViewById(R.id.editTextUrl);
        if (result != null && result.getContents() != null && editTextUrl != null) {
            editTextUrl.setText(result.getContents());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adSakti.onResume();
    }

    @Override
    protected void onPause() {
        // The ad object is paused and destroyed before the superclass call, the reverse of
        // onResume, where super runs first.
        adSakti.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adSakti.onDestroy();
        super.onDestroy();
    }
}
