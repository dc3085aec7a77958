package com.obvelia.medical.obvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvelia.medical.obvelia.Constant.Constant;
import com.obvelia.medical.obvelia.DatabaseOperations.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    private static final String EMAIL = "ada@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("anatomy", Context.MODE_PRIVATE);
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        startServer(27);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        setTask(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("backend.url");
    }

    private void startServer(int appVersion) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new BackendServer(0, appVersion);
        System.setProperty("backend.url", "http://127.0.0.1:" + server.port());
    }

    /** What a login leaves: the user's keys, the user row and a downloaded video. */
    private void logIn() {
        preferences.edit().putInt("userId", 7).putString("AESKey", "aes").putString(Constant.apiKey, "api-1")
                .putString("userEmail", EMAIL).putString(Constant.treasureDateKey, "5").putInt("askPermission", 1).commit();
        SQLiteDatabase db = new DatabaseHandler(app).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("email", EMAIL);
        db.insert(DatabaseHandler.TABLE_USER, null, user);
        ContentValues video = new ContentValues();
        video.put("path", "lesson1.mp4");
        db.insert(DatabaseHandler.TABLE_VIDEOS, null, video);
        db.close();
    }

    private long rows(String table) {
        SQLiteDatabase db = new DatabaseHandler(app).getReadableDatabase();
        long rows = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return rows;
    }

    /** The running task as the device reports it: one activity, the given one on top. */
    private void setTask(Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private static <T extends CommonActivity> ActivityController<T> launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup();
    }

    /** Idles the main looper, where Volley delivers replies, until the condition holds or 5 s pass. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Gives a request time to arrive and its reply time to be handled. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<BackendServer.Call> calls(String path) {
        return server.calls.stream().filter(call -> call.path.equals(path)).collect(Collectors.toList());
    }

    private BackendServer.Call awaitCall(String path, int number) throws InterruptedException {
        assertTrue("no call " + number + " to " + path, waitFor(() -> calls(path).size() >= number));
        return calls(path).get(number - 1);
    }

    private static Dialog awaitDialog(int id) throws InterruptedException {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startSetsWindowFlagsAndReadsAndroidId() {
        CommonActivity activity = launch(MainActivity.class).get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertEquals("device-a", CommonActivity.androidId);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tvAndPcDevicesAreClosedWithoutNetworkWork() throws Exception {
        logIn();
        UiModeManager uiModeManager = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(launch(MainActivity.class).get().isFinishing());
        assertEquals("You can't use this app on TV", ShadowToast.getTextOfLatestToast());

        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.pc", true);
        assertTrue(launch(MainActivity.class).get().isFinishing());
        assertEquals("You can't use this app on PC", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void resumeRegistersTokenWithNewLoginOneThenZero() throws Exception {
        logIn();
        preferences.edit().putString("firebaseToken", "fb-1").commit();
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        BackendServer.Call first = awaitCall("/getToken", 1);
        assertEquals(EMAIL, first.params.get("email"));
        assertEquals("1", first.params.get("newLogin"));
        assertEquals("device-a", first.params.get("uniqueDeviceID"));
        assertEquals(Build.MODEL, first.params.get("deviceName"));
        assertEquals(Constant.appName, first.params.get("appName"));
        assertEquals("fb-1", first.params.get("token"));
        assertNull(first.authToken);
        assertTrue(waitFor(() -> preferences.getInt("newLogin", -1) == 0));

        controller.pause().resume();
        assertEquals("0", awaitCall("/getToken", 2).params.get("newLogin"));
    }

    @Test
    public void noTokenIsSentWithoutUserIdOrUserRowOrWithNewLoginTwo() throws Exception {
        logIn();
        preferences.edit().putInt("userId", 0).commit();
        launch(MainActivity.class);
        logIn();
        preferences.edit().putInt("newLogin", 2).commit();
        launch(MainActivity.class);
        preferences.edit().remove("newLogin").commit();
        app.deleteDatabase("obvelia.db");
        launch(MainActivity.class);
        settle();
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void firstPassAsksForThePermissionsOnceInsteadOfSending() throws Exception {
        logIn();
        preferences.edit().remove("askPermission").commit();
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_CONTACTS),
                List.of(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        settle();
        assertTrue(server.calls.isEmpty());

        controller.pause().resume();
        awaitCall("/getToken", 1);
    }

    @Test
    public void resumeStateSendsFromMainActivityOnlyAtFirstAndSkipsOneOnTwo() throws Exception {
        logIn();
        setTask(login.class);
        ActivityController<login> controller = launch(login.class);
        settle();
        assertTrue(server.calls.isEmpty());
        controller.pause().resume();
        awaitCall("/getToken", 1);

        controller.get().resumeCommonActivity = 2;
        controller.pause().resume();
        settle();
        assertEquals(1, calls("/getToken").size());
        controller.pause().resume();
        awaitCall("/getToken", 2);
    }

    @Test
    public void newerServerVersionShowsOnlyTheUpdateDialog() throws Exception {
        startServer(28);
        logIn();
        preferences.edit().putString(Constant.auth_token, "old-token").commit();
        launch(MainActivity.class);
        awaitDialog(R.id.titleInf);
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(calls("/v2/user/verify-token").isEmpty());
    }

    @Test
    public void loginFromAnotherDeviceShowsTheLogoutDialog() throws Exception {
        logIn();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        launch(MainActivity.class);
        assertTrue(waitFor(() -> preferences.getInt("newLogin", -1) == 0));
        assertNull(ShadowDialog.getLatestDialog());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        launch(MainActivity.class);
        TextView message = awaitDialog(R.id.error_msg).findViewById(R.id.error_msg);
        assertEquals("Your account was logged in on another device. You need to login again to continue using the app.",
                message.getText().toString());
    }

    @Test
    public void storedAuthTokenIsRefreshedAndAWrongApiKeyAsksToLoginAgain() throws Exception {
        logIn();
        preferences.edit().putString(Constant.auth_token, "old-token").commit();
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        BackendServer.Call refresh = awaitCall("/v2/user/verify-token", 1);
        assertEquals("old-token", refresh.authToken);
        assertEquals("api-1", refresh.params.get("apiKey"));
        assertTrue(waitFor(() -> !preferences.getString(Constant.auth_token, "old-token").equals("old-token")));
        assertNull(ShadowDialog.getLatestDialog());

        preferences.edit().putString(Constant.apiKey, "api-2").commit();
        controller.pause().resume();
        TextView message = awaitDialog(R.id.error_msg).findViewById(R.id.error_msg);
        assertEquals("You need to login again to continue using the app.", message.getText().toString());
    }

    private static Location location(double latitude, double longitude, long seconds) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    @Test
    public void fixInANewWholeDegreeReportsTheLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn();
        preferences.edit().putString("firebaseToken", "fb-1").commit();
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        awaitCall("/getToken", 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location(28.61, 77.2, 10));
        BackendServer.Call report = awaitCall("/getToken", 2);
        assertEquals("28.61", report.params.get("lat"));
        assertEquals("77.2", report.params.get("long"));
        assertEquals("fb-1", report.params.get("token"));

        shadowOf(locationManager).simulateLocation(location(28.95, 77.9, 60));
        settle();
        assertEquals(2, calls("/getToken").size());

        // A closed activity no longer listens, so a fix in a new whole degree sends nothing.
        controller.pause().stop().destroy();
        shadowOf(locationManager).simulateLocation(location(30.1, 79.2, 120));
        settle();
        assertEquals(2, calls("/getToken").size());
    }

    @Test
    public void gpsPromptShowsOnceAndOpensLocationSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn();
        CommonActivity activity = launch(MainActivity.class).get();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        preferences.edit().putInt("location", 0).commit();
        activity.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void updateDialogOpensTheStoreAppOrElseTheWebStore() throws Exception {
        CommonActivity activity = launch(MainActivity.class).get();
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obvelia.medical.obvelia"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        activity.Connection_Dialog_update_app();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        TextView update = dialog.findViewById(R.id.ok);
        assertEquals("Update", update.getText().toString());
        update.performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvelia.medical.obvelia"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, browser);
        update.performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    private static void assertOnlyLogoutShows(Dialog dialog) {
        assertEquals("Logout Now", ((TextView) dialog.findViewById(R.id.ok1)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ok).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.div_view).getVisibility());
    }

    private static void assertLoginInFreshTask(Intent intent) {
        assertEquals(login.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void logoutWithMessageTellsServerAndKeepsVideosAndEmail() throws Exception {
        logIn();
        CommonActivity activity = launch(MainActivity.class).get();
        activity.showDialog(activity, "Session ended.");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Session ended.", ((TextView) dialog.findViewById(R.id.error_msg)).getText().toString());
        assertOnlyLogoutShows(dialog);

        dialog.findViewById(R.id.ok1).performClick();
        assertEquals(EMAIL, awaitCall("/logout", 1).params.get("email"));
        assertEquals(0, rows(DatabaseHandler.TABLE_USER));
        assertEquals(1, rows(DatabaseHandler.TABLE_VIDEOS));
        assertEquals(0, preferences.getInt("userId", -1));
        assertEquals("", preferences.getString(Constant.apiKey, null));
        assertEquals("0", preferences.getString(Constant.treasureDateKey, null));
        assertEquals(EMAIL, preferences.getString("userEmail", null));
        assertLoginInFreshTask(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggedOutDialogClearsEverything() {
        logIn();
        CommonActivity activity = launch(login.class).get();
        activity.showDialog(new DatabaseHandler(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertOnlyLogoutShows(dialog);

        dialog.findViewById(R.id.ok1).performClick();
        assertEquals(0, rows(DatabaseHandler.TABLE_USER));
        assertEquals(0, rows(DatabaseHandler.TABLE_VIDEOS));
        assertEquals(0, preferences.getInt("userId", -1));
        assertEquals("", preferences.getString("userEmail", null));
        assertLoginInFreshTask(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromLastActivityGoesToMainActivityOnlyWhenLoggedIn() {
        setTask(login.class);
        logIn();
        CommonActivity activity = launch(login.class).get();
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        preferences.edit().putInt("userId", 0).commit();
        activity = launch(login.class).get();
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchIsBlockedAndUnblocked() {
        CommonActivity activity = launch(MainActivity.class).get();
        activity.disableTouch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        activity.enableTouch();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void ipLookupIsQueued() throws Exception {
        launch(MainActivity.class).get().volleyIpAddress();
        settle();
    }

    @Test
    public void stopSetsBackground() {
        CommonActivity.background = false;
        launch(MainActivity.class).stop();
        assertTrue(CommonActivity.background);
    }
}
