/*
 * Tests of how the app's model objects read the service's JSON. A media item's title has runs of
 * escaped characters turned into plain punctuation, and a missing guid is an error. File entries
 * without a label or a subtitled flag are dropped, while a missing duration reads as 0. Image
 * sizes the JSON lacks stay null, and a language is found by its code.
 */
package com.mirario.chromecastjwtv.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    @Test
    public void titlesLoseTheMisreadPunctuation() throws JSONException {
        // Each escaped run in the title maps to the punctuation at the same place in the expected
        // text: the run between A and B becomes a spaced dash, and the two runs before "end"
        // together give one spaced dash.
        JSONObject json = new JSONObject().put("description", "d").put("duration", 95.5)
                .put("durationFormattedHHMM", "0:01").put("durationFormattedMinSec", "1m 35s")
                .put("naturalKey", "k").put("primaryCategory", "c").put("guid", "g")
                .put("title", "A\u00e2\u0080\u0094B \u00e2\u0080\u009cQ\u00e2\u0080\u009d it\u00e2\u0080\u0099s\u00e2\u0080\u008b\u00e2\u0080\u0093end");
        assertEquals("A - B \"Q\" it's - end", Media.getMediaFromJSON(json).title);
        json.remove("guid");
        try {
            Media.getMediaFromJSON(json);
            // This AssertionError is not a JSONException, so the catch below lets it through and
            // the test fails if no exception was thrown.
            throw new AssertionError("a media item without its guid was read");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void incompleteFileEntriesAreSkippedAndDurationIsOptional() throws JSONException {
        // A complete entry, from which each variant below is copied with one change.
        JSONObject complete = new JSONObject().put("progressiveDownloadURL", "http://h/a.mp4").put("filesize", 10)
                .put("duration", 12.5).put("label", "720p").put("mimetype", "video/mp4").put("subtitled", true);
        JSONObject noDuration = new JSONObject(complete.toString()).put("label", "240p").put("subtitled", false);
        noDuration.remove("duration");
        JSONObject noLabel = new JSONObject(complete.toString());
        noLabel.remove("label");
        JSONObject noSubtitled = new JSONObject(complete.toString());
        noSubtitled.remove("subtitled");
        // Given in the order complete, no label, no duration, no subtitled, only the first and
        // third remain: label and subtitled are required, and duration is not.
        ArrayList<File> files = File.getFilesFromJSON(new JSONArray().put(complete).put(noLabel).put(noDuration).put(noSubtitled));
        assertEquals(2, files.size());
        assertEquals(12.5, files.get(0).duration, 0);
        assertTrue(files.get(0).subtitled);
        assertEquals("240p", files.get(1).label);
        // The entry without a duration reads it as 0.
        assertEquals(0, files.get(1).duration, 0);
        assertFalse(files.get(1).subtitled);
    }

    @Test
    public void missingImageSizesStayNull() throws JSONException {
        // The wsr group lacks sm, the sqr group has only xs, and there is no lsr group at all.
        JSONObject images = new JSONObject()
                .put("wsr", new JSONObject().put("lg", "wide-lg").put("xs", "wide-xs"))
                .put("sqr", new JSONObject().put("xs", "square-xs"));
        Image image = Image.getImagesFromJSONNEW(images);
        assertEquals("wide-lg", image.wsr_lg);
        assertNull(image.wsr_sm);
        assertEquals("wide-xs", image.wsr_xs);
        assertEquals("square-xs", image.sqr_xs);
        assertNull(image.sqr_lg);
        // A whole missing group leaves its fields null too, rather than failing.
        assertNull(image.lsr_lg);
    }

    @Test
    public void languageIsFoundByCode() {
        List<Language> languages = new ArrayList<>();
        for (String code : new String[]{"E", "S", "F"}) {
            Language language = new Language();
            language.code = code;
            languages.add(language);
        }
        // "S" is the second of E, S, F, so its index is 1; a code not in the list gives -1.
        assertEquals(1, Language.findLanguageLocationInList(languages, "S"));
        assertEquals(-1, Language.findLanguageLocationInList(languages, "X"));
    }
}
