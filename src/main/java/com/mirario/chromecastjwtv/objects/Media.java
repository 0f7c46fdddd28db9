/*
 * Builds a Media item from one JSON object by copying required metadata keys and rewriting certain
 * character sequences in the title along the way. images and files start as an empty Image and an
 * empty list, not null. getMediaFromJSON leaves them that way, so they hold data only if other
 * code fills them.
 */
package com.mirario.chromecastjwtv.objects;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {
    public String title;
    public String description;
    public double duration;
    public String durationFormattedHHMM;
    public String durationFormattedMinSec;
    public String naturalKey;
    public String primaryCategory;
    public String guid;
    public int __v;
    public String _id;
    public Image images = new Image();
    public ArrayList<File> files = new ArrayList<>();

    /**
     * Each check looks for the last character of a three-character sequence. If it is present,
     * replaceAll swaps every full sequence of U+00E2, U+0080 and that character for a dash, a
     * double quote, an apostrophe or nothing. The trailing character on its own, without the two
     * before it, is left in place. A null title throws NullPointerException.
     */
    private static String replaceStupidCharsWithCorrectSymbol(String title) {
        if (title.contains("\u0094"))
            title = title.replaceAll("\u00e2\\u0080\\u0094", " - ");
        if (title.contains("\u009c"))
            title = title.replaceAll("\u00e2\\u0080\\u009C", "\"");
        if (title.contains("\u009d"))
            title = title.replaceAll("\u00e2\\u0080\\u009D", "\"");
        if (title.contains("\u0099"))
            title = title.replaceAll("\u00e2\\u0080\\u0099", "'");
        if (title.contains("\u0093"))
            title = title.replaceAll("\u00e2\\u0080\\u0093", " - ");
        if (title.contains("\u008b"))
            title = title.replaceAll("\u00e2\\u0080\\u008B", "");
        // The title is returned either way; a leftover U+0080 only causes it to be logged at info
        // level.
        if (title.contains("\u0080"))
            Log.i("ChromecastForJWTV", title);
        return title;
    }

    /**
     * Every key read here is required; any missing one throws and the whole item fails. __v and
     * _id are not read from the JSON.
     */
    public static Media getMediaFromJSON(JSONObject mediaItem) throws JSONException {
        Media mediaObject = new Media();
        mediaObject.description = mediaItem.getString("description");
        mediaObject.duration = mediaItem.getDouble("duration");
        mediaObject.durationFormattedHHMM = mediaItem.getString("durationFormattedHHMM");
        mediaObject.durationFormattedMinSec = mediaItem.getString("durationFormattedMinSec");
        mediaObject.naturalKey = mediaItem.getString("naturalKey");
        mediaObject.primaryCategory = mediaItem.getString("primaryCategory");
        // The title is the only field rewritten; description is stored as received, so such
        // sequences can remain there.
        mediaObject.title = replaceStupidCharsWithCorrectSymbol(mediaItem.getString("title"));
        mediaObject.guid= mediaItem.getString("guid");

        return mediaObject;
    }
}
