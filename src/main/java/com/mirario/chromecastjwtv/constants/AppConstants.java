/*
 * Holds shared string keys for stored preferences and a page-number key, plus a disk cache size of
 * 67,108,864 bytes (1024 × 1024 × 64).
 */
package com.mirario.chromecastjwtv.constants;

/**
 * Application wide constants.
 */
public class AppConstants {

    public static final String PREF_KEY_RECEIVER_APPLICATION_ID = "receiver_application_id_pref";
    public static final String PREF_KEY_RELAUNCH_APP = "relaunch_app_pref";
    public static final String PREF_KEY_STOP_APP = "stop_app_pref";
    public static final String PREF_KEY_MEDIA_URL = "media_list_url_pref";

    /**
     * 64 MB
     */
    public static final int diskCacheSize = 1024 * 1024 * 64;


    public static final String ssPAGE_NUMBER = "pageNumber";



}
