package com.obvelia.medical.obvelia.Helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvelia.medical.obvelia.Constant.Constant;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HelperVolley {

    private static final String BACKEND = "https://api.backend.example";

    IResult mResultCallback;
    Context mContext;

    public HelperVolley(IResult resultCallback, Context context) {
        mResultCallback = resultCallback;
        mContext = context;
    }

    // Posts params as a JSON body with the stored auth token in an AUTH_TOKEN header.
    public void postDataVolleyJsonParams(String requestType, String url, JSONObject sendObj, Map<String, String> params) {
        String authToken = mContext.getSharedPreferences("anatomy", Context.MODE_PRIVATE).getString(Constant.auth_token, "");
        post(requestType, url, params, authToken);
    }

    public void postDataVolleyJsonParams_noAUTH(String requestType, String url, JSONObject sendObj, Map<String, String> params) {
        post(requestType, url, params, null);
    }

    private void post(final String requestType, String url, Map<String, String> params, final String authToken) {
        // The system property backend.url, when set, takes the place of the app's server.
        String backend = System.getProperty("backend.url");
        if (backend != null && url.startsWith(BACKEND)) {
            url = backend + url.substring(BACKEND.length());
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mResultCallback.notifySuccess(requestType, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mResultCallback.notifyError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (authToken != null) {
                    headers.put("AUTH_TOKEN", authToken);
                }
                return headers;
            }
        };
        Volley.newRequestQueue(mContext).add(request);
    }
}
