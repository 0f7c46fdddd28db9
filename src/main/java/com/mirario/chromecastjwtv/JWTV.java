package com.mirario.chromecastjwtv;

import com.mirario.chromecastjwtv.objects.Category;
import com.mirario.chromecastjwtv.objects.Language;

import java.util.ArrayList;

/**
 * Application wide state: the languages and categories loaded from the media server, and the
 * addresses every request is built from.
 */
public class JWTV {
    public static ArrayList<Language> languages = new ArrayList<>();
    /**
     * LatestVideos first, then the VideoOnDemand subcategories; an index here is a drawer position.
     */
    public static ArrayList<Category> categorys = new ArrayList<>();

    /**
     * The media server; baseURL, langURL and the browse report are all built from it.
     */
    public static String serverURL;
    public static String baseURL;
    public static String langURL;
    public static final String baseDetails = "?detailed=1";

    static {
        setServerURL("https://mediator.jw.org/");
    }

    /**
     * Points every address at the given server, which must end with a slash.
     */
    public static void setServerURL(String url) {
        serverURL = url;
        baseURL = url + "v1/categories/";
        langURL = url + "v1/languages/E/web";
    }
}
