/*
 * Shared activity logic for session checks, built on AppCompatActivity and listening for location
 * updates. On each resume it first refuses TVs and PC-class devices. For a logged-in user it then
 * asks once for location, Wi-Fi state and contacts permissions and reports the device, push token
 * and login state to the backend. Server replies lead to a forced update screen when the server's
 * appVersion is above 27, a logout dialog when the session is rejected, or an auth token refresh
 * stored in the "anatomy" preferences. Network-provider location fixes resend the report whenever
 * the whole-degree position changes, and sendTokenID must run first because it fills user and
 * preferences.
 */
package com.obvelia.medical.obvelia;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obvelia.medical.obvelia.Constant.Constant;
import com.obvelia.medical.obvelia.DatabaseOperations.DataHandlerUser;
import com.obvelia.medical.obvelia.DatabaseOperations.DatabaseHandler;
import com.obvelia.medical.obvelia.DatabaseOperations.DatabaseOperationsMain;
import com.obvelia.medical.obvelia.Helper.HelperUtil;
import com.obvelia.medical.obvelia.Helper.HelperVolley;
import com.obvelia.medical.obvelia.Helper.IResult;
import com.obvelia.medical.obvelia.Helper.NetworkConnection;
import com.obvelia.medical.obvelia.adapters.Helper;
import com.obvelia.medical.obvelia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonActivity extends AppCompatActivity implements LocationListener {

    /**
     * Loaded by sendTokenID from DataHandlerUser; stays null until then, and the request builders
     * read its email inside try blocks that swallow the resulting exception.
     */
    public User user;
    /**
     * Latest fix as decimal strings, set by onLocationChanged and sent as the lat and long
     * parameters; lang holds the longitude.
     */
    String lat, lang;
    /**
     * Not set in onCreate; sendTokenID, sendToken's callback and onBackPressed fill it lazily from
     * the "anatomy" file, so code reading it directly relies on one of those having run.
     */
    public SharedPreferences preferences;
    /**
     * Static, so every instance shares the last value read in onCreate; if the lookup throws, the
     * previous value (possibly null) is kept.
     */
    public static String androidId;
    public static boolean inPicturePicture, background;
    public static int backActivityTrackPic;

    /**
     * Resume state: 0 before the first resume, 1 afterwards so every resume resends the token, and
     * 2 skips exactly one resume before falling back to 1.
     */
    int resumeCommonActivity = 0;
    public DataHandlerUser dataHandlerUser;

    public NetworkConnection isInternetConneted;

    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window paint the status bar background itself, and the translucent flag is
        // cleared so that painting is not overridden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Starts the Flurry analytics session with logging on, once per created activity.
        new FlurryAgent.Builder().withLogEnabled(true).build(this, "FLURRY_API_KEY");
        isInternetConneted = new NetworkConnection(this);
        try {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
    }

    /**
     * Posts the email, api key, course 1 and the current Firebase token to the verify-token
     * endpoint. A reply with status false shows the logout dialog, and a reply carrying AUTH_TOKEN
     * overwrites the stored token. Needs user to be loaded; otherwise the NullPointerException is
     * caught and only printed.
     */
    public void RefreshToken() {
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                try {
                    if (response.has("status")) {
                        // Only an explicit false triggers the dialog; a missing status key leaves
                        // the session alone.
                        if (!response.getBoolean("status")) {

                            showDialog(CommonActivity.this, "You need to login again to continue using the app.");
                        }
                    }

                    if (response.has("AUTH_TOKEN")) {
                        String auth_token = response.getString("AUTH_TOKEN");
                        // Writes through the field preferences, which sendToken's callback has
                        // already filled before it calls this method.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(Constant.auth_token, auth_token);
                        editor.commit();

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {

            }


        };
        HelperVolley mHelper_verifyToken = new HelperVolley(mResultCallback, CommonActivity.this);
        try {

            // A local copy shadows the field so the request can be built even when the field is
            // still null.
            SharedPreferences preferences = getSharedPreferences("anatomy", MODE_PRIVATE);
            String apiKey = preferences.getString(Constant.apiKey, "");
            Map<String, String> params = new HashMap<>();

            params.put("platform", "android");
            // Hard-coded app version, the same 27 that sendToken compares against the server's
            // appVersion.
            params.put("version", "27");
            params.put("apiKey", apiKey);
            params.put("email", user.getEmail());
            params.put("appName", Constant.appName);
            params.put("courseID", "" + 1);
            params.put("token", "" + FirebaseInstanceId.getInstance().getToken());
            mHelper_verifyToken.postDataVolleyJsonParams("POSTCALL", "https://api.backend.example/v2/user/verify-token", null, params);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a logged-in user from leaving the app by backing out of its last screen. Index 0 of
     * getRunningTasks is the current task. When it holds only this activity and that activity is
     * not MainActivity, a logged-in user (userId not 0) is sent to MainActivity instead. Every
     * other case, including logged-out users, uses the default back handling.
     */
    public void onBackPressed() {
        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(10);
        if (taskList.get(0).numActivities == 1) {
            if(!taskList.get(0).topActivity.getClassName().equals("com.obvelia.medical.obvelia.MainActivity")) {
                if(preferences == null){
                    preferences = getSharedPreferences("anatomy", MODE_PRIVATE);
                }
                int userId = preferences.getInt("userId", 0);
                if(userId!=0){
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    super.onBackPressed();
                }
            }else{
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Full-screen, non-cancelable update prompt. The button opens the store page but does not
     * dismiss the dialog, so the screen stays blocked when the user comes back.
     */
    public void Connection_Dialog_update_app() {
        try {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.update_app);

            TextView ok = dialog.findViewById(R.id.ok);
            ok.setText("Update");


            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // Tries the market: scheme first. Devices with no app handling it throw
                        // ActivityNotFoundException, and the web store page is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onResume() {
        // On a TV or PC checkSecurity has already finished the activities, so no token work is
        // started; super.onResume still runs in every case.
        if (checkSecurity()) {
            if (resumeCommonActivity == 1) {
                sendTokenID();
            }
            else if (resumeCommonActivity == 2) {
                resumeCommonActivity = 1;
            }
            else {
                // First resume only: the report is sent right away only when the top activity of
                // the current task is MainActivity; later resumes take the branch above.
                ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(10);

                if (taskList.get(0).topActivity.getClassName().equals("com.obvelia.medical.obvelia.MainActivity")) {
                    sendTokenID();
                }
                resumeCommonActivity = 1;
            }
        }
        super.onResume();
    }

    /**
     * Passed to requestPermissions so onRequestPermissionsResult can tell this batch apart from
     * other requests.
     */
    int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;


    /**
     * Entry point for the server report, and the only place that loads user. It does nothing while
     * userId is 0, meaning logged out. Exceptions anywhere are swallowed, so a failed user load
     * silently skips the report.
     */
    public void sendTokenID() {
        try {
            if(preferences == null) {
                preferences = getSharedPreferences("anatomy", MODE_PRIVATE);
            }
            int userId=preferences.getInt("userId", 0);
            if(userId!=0) {
                // The stored AES key is handed to DataHandlerUser to read the user record.
                String AESKey = preferences.getString("AESKey", "");
                dataHandlerUser = new DataHandlerUser();
                user = dataHandlerUser.getUser(CommonActivity.this, AESKey);

                List<String> permissionNeeded = new ArrayList<String>();
                List<String> permissionsList = new ArrayList<String>();
                if (preferences != null) {

                    // The flag is set to 1 before the old value is checked, so the permission
                    // batch is built at most once per install, even if the request is later
                    // denied.
                    int askedPermission = preferences.getInt("askPermission", 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("askPermission", 1);
                    editor.commit();
                    if (askedPermission == 0) {
                        // addPermission appends each missing permission to permissionsList. Its
                        // false result adds a readable name to permissionNeeded, but both branches
                        // below request the same permissionsList.
                        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                            permissionNeeded.add("ACCESS_COARSE_LOCATION");

                        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
                            permissionNeeded.add("ACCESS_FINE_LOCATION");

                        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_WIFI_STATE))
                            permissionNeeded.add("ACCESS_WIFI_STATE");

                        if (!addPermission(permissionsList, android.Manifest.permission.READ_CONTACTS))
                            permissionNeeded.add("READ_CONTACTS");

                        // When anything was requested, the method returns without reporting; only
                        // a later resume, with the flag now set, reaches sendToken. Below Android
                        // M nothing is ever added, so the report goes out at once.
                        if (permissionsList.size() > 0) {
                            if (permissionNeeded.size() > 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                }
                            }
                            return;
                        }
                    }
                }
                sendToken();
            }
        } catch (Exception e) {

        }
    }



    /**
     * Starts location updates, then posts the device report to the getToken endpoint without the
     * auth header variant. The success callback resets newLogin to 0, forces an update when
     * appVersion is above 27, and otherwise shows the logout dialog on status 0. When an auth
     * token is stored it also calls RefreshToken.
     */
    public void sendToken() {
        getLocation();
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                SharedPreferences pref1 = getSharedPreferences("anatomy", MODE_PRIVATE);
                SharedPreferences.Editor editPreferences = pref1.edit();
                editPreferences.putInt("newLogin", 0);
                editPreferences.apply();

                try {
                    int version = Integer.parseInt(response.getString("appVersion"));
                    // Example: appVersion "28" gives 27 < 28, so the update screen appears and no
                    // status or token handling runs. "27" falls through to the status check. A
                    // non-numeric value throws and the reply is ignored.
                    if (27 < version) {
                        Connection_Dialog_update_app();
                    } else {
                        if (response.getInt("status") == 0) {
                            showDialog(CommonActivity.this, "Your account was logged in on another device. You need to login again to continue using the app.");
                        }

                        if (preferences == null) {
                            preferences = getSharedPreferences("anatomy", MODE_PRIVATE);
                        }

                        // getString with a "" default cannot return null here, so once the key
                        // exists RefreshToken always runs.
                        if (preferences.contains(Constant.auth_token)) {
                            String auth_token = preferences.getString(Constant.auth_token, "");

                            if (auth_token != null) {
                                RefreshToken();
                            } else {
                                Log.e("null_token=", "" + auth_token);
                            }
                        }

                    }

                } catch (Exception e) {

                }

            }

            @Override
            public void notifyError(String requestType, VolleyError error) {

            }


        };
        HelperVolley mHelper_getToken = new HelperVolley(mResultCallback, CommonActivity.this);
        try {

            SharedPreferences preferences = getSharedPreferences("anatomy", MODE_PRIVATE);
            // newLogin is 1 when the key has never been written, so a first report after login
            // says 1. The callback then stores 0 for later reports. A stored value of 2 suppresses
            // the request entirely; the getInt default is never used because the key is known to
            // exist.
            Integer newLogin = 1;

            if (preferences.contains("newLogin")) {
                newLogin = preferences.getInt("newLogin", 2);
            }
            if (newLogin != 2) {
                String apiKey = preferences.getString(Constant.apiKey, "");
                String fbToken = preferences.getString("firebaseToken", "");
                Map<String, String> params = new HashMap<>();


                params.put("email", user.getEmail());
                params.put("app", "android");
                params.put("newLogin", "" + newLogin);
                params.put("appName", Constant.appName);

                params.put("platform", "android");
                params.put("version", "27");
                params.put("apiKey", apiKey);
                params.put("uniqueDeviceID", androidId);
                params.put("deviceName", Build.MODEL);
                params.put("deviceVersion", Build.VERSION.RELEASE);
                params.put("deviceManufacture", Build.MANUFACTURER);
                // Prefers the Firebase token saved in preferences and falls back to asking
                // FirebaseInstanceId when none is saved.
                if (fbToken.equals("")) {
                    params.put("token", FirebaseInstanceId.getInstance().getToken());
                } else {
                    params.put("token", fbToken);
                }
                mHelper_getToken.postDataVolleyJsonParams_noAUTH("POSTCALL", "https://api.backend.example/getToken", null, params);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Forced logout variant. The database handler argument is not read. Confirming wipes all local
     * content, clears the user id, email, phone and counters, then starts login in a fresh task
     * and finishes this activity.
     */
    public void showDialog(DatabaseHandler db) {
        try {
            if (getApplicationContext() != null) {

                final Dialog dialog = new Dialog(CommonActivity.this);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.loginerror);

                TextView ok = dialog.findViewById(R.id.ok1);
                TextView cross = dialog.findViewById(R.id.imageView16);
                TextView error_msg = dialog.findViewById(R.id.error_msg);
                TextView cancel = dialog.findViewById(R.id.text);
                View view_div = dialog.findViewById(R.id.div_view);
                TextView okPending = dialog.findViewById(R.id.ok);
                // The shared loginerror layout has extra buttons and a divider; hiding them leaves
                // a single "Logout Now" action, and the dialog cannot be cancelled.
                okPending.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                view_div.setVisibility(View.GONE);
                ok.setText("Logout Now");
                ok.setVisibility(View.VISIBLE);
                error_msg.setText("You have been logged out from the app. You need to login again to continue using the app.");


                HelperUtil util = new HelperUtil();
                // The cross view gets the helper's typeface, which this layout relies on to render
                // it.
                util.setTypeFace(getApplicationContext(), cross);
                dialog.show();

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new DatabaseOperationsMain().deleteAllContent(getApplicationContext());
                        SharedPreferences pref = getSharedPreferences("anatomy", MODE_PRIVATE);
                        SharedPreferences.Editor editPreferences = pref.edit();
                        editPreferences.putInt("userId", 0);
                        editPreferences.putInt("notificationNumber", 0);
                        editPreferences.putString("userEmail", "");
                        editPreferences.putString("userPhone", "");
                        editPreferences.putInt("userPrepCash", 0);
                        editPreferences.commit();
                        Intent intent = new Intent(getApplicationContext(), login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Logout dialog with a caller-chosen message, used when the server rejects the session. Unlike
     * the other overload it keeps the stored email and video content, and clears the api key. It
     * also resets the treasure date to "0" and notifies the backend through Helper.callVolley for
     * the locally stored user.
     */
    public void showDialog(Context context, String error) {
        try {
            if (getApplicationContext() != null) {

                final Dialog dialog = new Dialog(CommonActivity.this);
                dialog.setCancelable(false);

                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.loginerror);

                TextView ok = dialog.findViewById(R.id.ok1);
                TextView cross = dialog.findViewById(R.id.imageView16);
                TextView error_msg = dialog.findViewById(R.id.error_msg);
                TextView cancel = dialog.findViewById(R.id.text);
                View view_div = dialog.findViewById(R.id.div_view);
                TextView okPending = dialog.findViewById(R.id.ok);
                okPending.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                view_div.setVisibility(View.GONE);
                ok.setText("Logout Now");
                ok.setVisibility(View.VISIBLE);
                error_msg.setText(error);


                HelperUtil util = new HelperUtil();
                util.setTypeFace(getApplicationContext(), cross);
                dialog.show();

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        DataHandlerUser mHelperUser = new DataHandlerUser();
                        // The user is read with an empty key, unlike sendTokenID which passes the
                        // stored AESKey.
                        User user = mHelperUser.getUser(context, "");
                        Helper helper = new Helper();
                        if (user != null) {
                            helper.callVolley(getApplicationContext(), user.getEmail());
                        }

                        new DatabaseOperationsMain().deleteContentWithoutVideos(getApplicationContext());
                        SharedPreferences pref = getSharedPreferences("anatomy", MODE_PRIVATE);
                        SharedPreferences.Editor editPreferences = pref.edit();
                        editPreferences.putInt("userId", 0);
                        editPreferences.putInt("notificationNumber", 0);
                        editPreferences.putString("userPhone", "");
                        editPreferences.putInt("userPrepCash", 0);
                        editPreferences.putString(Constant.apiKey, "");
                        editPreferences.putString(Constant.treasureDateKey, "0");
                        editPreferences.commit();

                        // CLEAR_TASK with NEW_TASK removes every activity in the task, which is
                        // why finish is not called here.
                        Intent intent = new Intent(CommonActivity.this, login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Records each fix and resends the report when the truncated whole-degree cell changes. The
     * cell is kept in Constant.latLoc and longLoc, shared by every instance. Example: 28.61 and
     * 77.20 give cell 28,77; a move to 28.99 sends nothing, and 29.01 sends a new report with the
     * exact coordinates. A fix that arrives before user is loaded updates the cell without
     * reporting.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            locationDone = 1;
            lang = location.getLongitude() + "";
            lat = location.getLatitude() + "";
            // The cast truncates toward zero, so latitudes of -0.4 and 0.4 fall in the same cell
            // 0.
            if (Constant.latLoc != (int) location.getLatitude() || Constant.longLoc != (int) location.getLongitude()) {
                Constant.latLoc = (int) location.getLatitude();
                Constant.longLoc = (int) location.getLongitude();
                if (user != null && user.getEmail() != null) {
                    IResult mResultCallback = new IResult() {
                        @Override
                        public void notifySuccess(String requestType, JSONObject response) {
                            SharedPreferences pref1 = getSharedPreferences("anatomy", MODE_PRIVATE);
                            SharedPreferences.Editor editPreferences = pref1.edit();
                            editPreferences.putInt("newLogin", 0);
                            editPreferences.apply();
                            try {
                                int version = Integer.parseInt(response.getString("appVersion"));
                                if (27 < version) {
                                    Connection_Dialog_update_app();
                                } else {
                                    if (response.getInt("status") == 0) {
                                        showDialog(CommonActivity.this, "Your account was logged in on another device. You need to login again to continue using the app.");
                                    }
                                }
                            } catch (Exception ex) {

                            }

                        }

                        @Override
                        public void notifyError(String requestType, VolleyError error) {

                        }


                    };
                    HelperVolley mHelper_getToken = new HelperVolley(mResultCallback, CommonActivity.this);
                    try {
                        SharedPreferences preferences = getSharedPreferences("anatomy", MODE_PRIVATE);
                        // Same newLogin rule as sendToken: absent means 1, stored 2 skips the
                        // request.
                        Integer newLogin = 1;
                        if (preferences.contains("newLogin")) {
                            newLogin = preferences.getInt("newLogin", 2);
                        }
                        if (newLogin != 2) {

                            String apiKey = preferences.getString(Constant.apiKey, "");
                            String fbToken = preferences.getString("firebaseToken", "");
                            Map<String, String> params = new HashMap<>();
                            params.put("email", user.getEmail());
                            params.put("app", "android");
                            params.put("newLogin", "" + newLogin);
                            params.put("appName", Constant.appName);
                            params.put("platform", "android");
                            params.put("version", "27");
                            params.put("apiKey", apiKey);

                            // Unlike sendToken, this report carries the coordinates but not
                            // uniqueDeviceID. Its success handler checks the version and status
                            // but never refreshes the auth token.
                            params.put("lat", lat);
                            params.put("long", lang);
                            params.put("deviceName", Build.MODEL);
                            params.put("deviceVersion", Build.VERSION.RELEASE);
                            params.put("deviceManufacture", Build.MANUFACTURER);
                            if (fbToken.equals("")) {
                                params.put("token", FirebaseInstanceId.getInstance().getToken());
                            } else {
                                params.put("token", fbToken);
                            }
                            mHelper_getToken.postDataVolleyJsonParams_noAUTH("POSTCALL", "https://api.backend.example/getToken", null, params);
                        }
                    } catch (NullPointerException e) {

                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Shows the GPS prompt at most once per install via the "location" flag. It reads the
        // field preferences, which sendTokenID has set before sendToken registers this listener.
        int gpsPromptShown = preferences.getInt("location", 0);
        if (gpsPromptShown == 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("location", 1);
            editor.commit();
            buildAlertMessageNoGps();
        }
    }

    /**
     * Registers for network-provider fixes at most every 5000 ms or every 5 m of movement, but
     * only when fine or coarse location is granted. Otherwise nothing is registered and
     * onLocationChanged never fires.
     */
    public void getLocation() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);

        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Yes opens the system location settings and immediately re-registers for updates; No just
     * closes the prompt.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                        getLocation();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Set to 1 on the first location fix and never reset in this class.
     */
    int locationDone = 0;

    int showPermission = 0;


    /**
     * Returns true when the permission is already granted, and on every device below Android M. A
     * missing permission is appended to the list. The return is then true only when the system
     * says a rationale should be shown, typically after an earlier denial, and false otherwise.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    /**
     * Fires one GET to the public ipify service with a fresh request queue each call.
     */
    public void volleyIpAddress() {


        RequestQueue queue = Volley.newRequestQueue(CommonActivity.this);

        JsonObjectRequest ipAddressRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, "https://api.ipify.org/?format=json", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Allows up to 50000 ms for the reply and zero retries, so one slow or failed attempt ends
        // the request.
        ipAddressRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(ipAddressRequest);

    }


    /**
     * Static flag set on every stop, so any instance can see that the app has gone to the
     * background; nothing in this class sets it back.
     */
    protected void onStop() {
        super.onStop();

        background = true;
    }

    @Override
    protected void onDestroy() {
        // getLocation registers this activity as the location listener; release it when the
        // activity goes.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    // Blocks touch input on the window
    public void disableTouch() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Undoes disableTouch by clearing the same window flag; calls must be paired or the screen
     * stays unresponsive.
     */
    public void enableTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    // Closes the app on TVs and PC-like devices (Chrome OS)
    public boolean checkSecurity() {
        // Both checks always run. A device matching either gets its toast and finishAffinity,
        // which ends this activity and those below it in the task that share its affinity, and
        // false tells onResume to skip the token work.
        boolean status = true;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Toast.makeText(this, "You can't use this app on TV", Toast.LENGTH_LONG).show();
            finishAffinity();
            status = false;

        }

        PackageManager pm = getPackageManager();
        if (pm != null && (pm.hasSystemFeature("org.chromium.arc.device_management")
                || pm.hasSystemFeature("android.hardware.type.pc"))) {
            Toast.makeText(this, "You can't use this app on PC", Toast.LENGTH_LONG).show();
            finishAffinity();
            status = false;
        }

        return status;
    }
}
