package com.obvelia.medical.obvelia.Helper;

import android.content.Context;

public class NetworkConnection {

    Context context;

    public NetworkConnection(Context context) {
        this.context = context;
    }
}
