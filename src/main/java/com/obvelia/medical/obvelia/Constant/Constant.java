package com.obvelia.medical.obvelia.Constant;

public class Constant {

    // Preference keys in the "anatomy" preferences.
    public static final String auth_token = "auth_token";
    public static final String apiKey = "apiKey";
    public static final String treasureDateKey = "treasureDateKey";

    public static final String appName = "obvelia";

    // The whole degrees of the last reported location.
    public static int latLoc, longLoc;
}
