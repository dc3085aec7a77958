package com.obvelia.medical.obvelia.adapters;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obvelia.medical.obvelia.Helper.HelperVolley;
import com.obvelia.medical.obvelia.Helper.IResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Helper {

    // Tells the server that this email has logged out. The reply is not needed.
    public void callVolley(Context context, String email) {
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {

            }

            @Override
            public void notifyError(String requestType, VolleyError error) {

            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        new HelperVolley(mResultCallback, context).postDataVolleyJsonParams("POSTCALL", "https://api.backend.example/logout", null, params);
    }
}
