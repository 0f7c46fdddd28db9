/*
 * Turns a JSON array of file entries into File objects. Each entry is parsed on its own, so an
 * entry missing a required key is logged and dropped while the rest still parse. Only some fields
 * are filled from JSON; bitRate, the frame sizes, the URLs other than progressiveDownloadURL and
 * _id keep their Java defaults.
 */
package com.mirario.chromecastjwtv.objects;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class File {
    public static final String TAG = "ChromecastForJWTV";
    public double bitRate;
    public int filesize;
    public int frameHeight;
    public int frameWidth;
    public double frameRate;
    public double duration;
    public String flashStreamingURL;
    public String progressiveDownloadURL;
    public String label;
    public String mimetype;
    public String _id;
    public Boolean subtitled;

    /**
     * The returned list keeps input order and can be shorter than the array, or empty if every
     * entry fails. progressiveDownloadURL, filesize, label, mimetype and subtitled are required,
     * and duration is optional.
     */
    public static ArrayList<File> getFilesFromJSON(JSONArray files) throws JSONException {
        ArrayList<File> mediaFiles = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject jsonFile = null;
            try {
                jsonFile = files.getJSONObject(i);
                File fileObject = new File();
                fileObject.progressiveDownloadURL = jsonFile.getString("progressiveDownloadURL");
                fileObject.filesize = jsonFile.getInt("filesize");
                try {
                    fileObject.duration = jsonFile.getDouble("duration");
                }
                catch (JSONException e)
                {
                    // A missing or non-numeric duration does not drop the entry; it is stored as
                    // 0.
                    fileObject.duration = 0;
                }
                fileObject.label = jsonFile.getString("label");
                fileObject.mimetype = jsonFile.getString("mimetype");
                fileObject.subtitled = jsonFile.getBoolean("subtitled");

                mediaFiles.add(fileObject);
            } catch (Exception e) {
                Log.e(TAG, "Failed on Video: " + files.get(i).toString() + e.toString());
                continue;
            }
        }
        return mediaFiles;

    }
}
