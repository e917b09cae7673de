package com.brirario.shared.dialog;

import android.content.Context;

public class RateMe {

    public RateMe(Context context) {
    }
}
