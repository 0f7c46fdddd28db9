/*
 * Holds image URLs grouped by a three-letter group key and a size key, and fills them from a JSON
 * object whose members are those groups, each mapping sizes such as lg, md, sm and xs to strings.
 * Two parsers set the same fields but treat gaps differently. One stops a group at its first
 * missing piece and swallows the error. The other skips missing keys one by one and lets errors on
 * data that is present reach the caller. Any field not found stays null.
 */
package com.mirario.chromecastjwtv.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Image {
    /**
     * Each field is named group_size after the JSON path it is read from, so lsr_md comes from
     * jsonImages.lsr.md. The groups carry different size sets: lss and pns have no sm, sqs has
     * only sm and xs, and wsr and wss have no md.
     */
    public String lsr_lg, lsr_md, lsr_sm, lsr_xs;
    public String lss_lg, lss_md, lss_xs;
    public String pnr_lg, pnr_md, pnr_sm, pnr_xs;
    public String pns_lg, pns_md, pns_xs;
    public String psr_lg, psr_md, psr_sm, psr_xs;
    public String pss_lg, pss_md, pss_sm, pss_xs;
    public String sqr_lg, sqr_md, sqr_sm, sqr_xs;
    public String sqs_sm, sqs_xs;
    public String wsr_lg, wsr_sm, wsr_xs;
    public String wss_lg, wss_sm, wss_xs;


    /**
     * Never throws, because each group sits in its own try; a failure affects only that group, and
     * parsing goes on with the next one.
     */
    public static Image getImagesFromJSON(JSONObject jsonImages)
    {
        Image imageObject = new Image();
        // Sizes are read in the order lg, md, sm, xs, and the first missing one ends the group.
        // Values before it stay set and those after it stay null. For example, lsr with lg and md
        // but no sm yields lsr_lg and lsr_md, with lsr_sm and lsr_xs null even if xs exists.
        try {
            JSONObject image = jsonImages.getJSONObject("lsr");
            imageObject.lsr_lg = image.getString("lg");
            imageObject.lsr_md = image.getString("md");
            imageObject.lsr_sm = image.getString("sm");
            imageObject.lsr_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        // Same pattern without sm, so an sm key under lss is ignored.
        try {
            JSONObject image = jsonImages.getJSONObject("lss");
            imageObject.lss_lg = image.getString("lg");
            imageObject.lss_md = image.getString("md");
            imageObject.lss_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        try {
            JSONObject image = jsonImages.getJSONObject("pnr");
            imageObject.pnr_lg = image.getString("lg");
            imageObject.pnr_md = image.getString("md");
            imageObject.pnr_sm = image.getString("sm");
            imageObject.pnr_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        try {
            JSONObject image = jsonImages.getJSONObject("pns");
            imageObject.pns_lg = image.getString("lg");
            imageObject.pns_md = image.getString("md");
            imageObject.pns_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        try {
            JSONObject image = jsonImages.getJSONObject("psr");
            imageObject.psr_lg = image.getString("lg");
            imageObject.psr_md = image.getString("md");
            imageObject.psr_sm = image.getString("sm");
            imageObject.psr_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        try {
            JSONObject image = jsonImages.getJSONObject("pss");
            imageObject.pss_lg = image.getString("lg");
            imageObject.pss_md = image.getString("md");
            imageObject.pss_sm = image.getString("sm");
            imageObject.pss_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        try {
            JSONObject image = jsonImages.getJSONObject("sqr");
            imageObject.sqr_lg = image.getString("lg");
            imageObject.sqr_md = image.getString("md");
            imageObject.sqr_sm = image.getString("sm");
            imageObject.sqr_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        // Only sm and xs are read for sqs; lg or md keys here are ignored.
        try {
            JSONObject image = jsonImages.getJSONObject("sqs");
            imageObject.sqs_sm = image.getString("sm");
            imageObject.sqs_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        // wsr and wss read lg, sm and xs but not md.
        try {
            JSONObject image = jsonImages.getJSONObject("wsr");
            imageObject.wsr_lg = image.getString("lg");
            imageObject.wsr_sm = image.getString("sm");
            imageObject.wsr_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        try {
            JSONObject image = jsonImages.getJSONObject("wss");
            imageObject.wss_lg = image.getString("lg");
            imageObject.wss_sm = image.getString("sm");
            imageObject.wss_xs = image.getString("xs");
        } catch (JSONException e) {
            //	 Probably doesnt have this size
        }

        // The result is never null, even when jsonImages has none of the groups.
        return imageObject;
    }

    /**
     * Checks has() before every read, so an absent group or size leaves just that field null and
     * later sizes are still read. For example, lsr with only lg and xs sets lsr_lg and lsr_xs. A
     * group that is present but not a JSON object makes getJSONObject throw, and the JSONException
     * goes to the caller with nothing returned.
     */
    public static Image getImagesFromJSONNEW(JSONObject jsonImages) throws JSONException {
        Image imageObject = new Image();

        if(jsonImages.has("lsr")) {
            JSONObject image = jsonImages.getJSONObject("lsr");
            // Here each size is independent, unlike the try blocks above, where one gap also skips
            // the sizes after it.
            if (image.has("lg"))
                imageObject.lsr_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.lsr_md = image.getString("md");
            if (image.has("sm"))
                imageObject.lsr_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.lsr_xs = image.getString("xs");
        }

        if(jsonImages.has("lss")) {
            JSONObject image = jsonImages.getJSONObject("lss");
            if (image.has("lg"))
                imageObject.lss_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.lss_md = image.getString("md");
            if (image.has("xs"))
                imageObject.lss_xs = image.getString("xs");
        }

        if(jsonImages.has("pnr")) {
            JSONObject image = jsonImages.getJSONObject("pnr");
            if (image.has("lg"))
                imageObject.pnr_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.pnr_md = image.getString("md");
            if (image.has("sm"))
                imageObject.pnr_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.pnr_xs = image.getString("xs");
        }

        if(jsonImages.has("pns")) {
            JSONObject image = jsonImages.getJSONObject("pns");
            if (image.has("lg"))
                imageObject.pns_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.pns_md = image.getString("md");
            if (image.has("xs"))
                imageObject.pns_xs = image.getString("xs");
        }

        if(jsonImages.has("psr")) {
            JSONObject image = jsonImages.getJSONObject("psr");
            if (image.has("lg"))
                imageObject.psr_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.psr_md = image.getString("md");
            if (image.has("sm"))
                imageObject.psr_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.psr_xs = image.getString("xs");
        }

        if(jsonImages.has("pss")) {
            JSONObject image = jsonImages.getJSONObject("pss");
            if (image.has("lg"))
                imageObject.pss_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.pss_md = image.getString("md");
            if (image.has("sm"))
                imageObject.pss_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.pss_xs = image.getString("xs");
        }

        if(jsonImages.has("sqr")) {
            JSONObject image = jsonImages.getJSONObject("sqr");
            if (image.has("lg"))
                imageObject.sqr_lg = image.getString("lg");
            if (image.has("md"))
                imageObject.sqr_md = image.getString("md");
            if (image.has("sm"))
                imageObject.sqr_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.sqr_xs = image.getString("xs");
        }

        // As in the first parser, only sm and xs are read for sqs.
        if(jsonImages.has("sqs")) {
            JSONObject image = jsonImages.getJSONObject("sqs");
            if (image.has("sm"))
                imageObject.sqs_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.sqs_xs = image.getString("xs");
        }

        if(jsonImages.has("wsr")) {
            JSONObject image = jsonImages.getJSONObject("wsr");
            if (image.has("lg"))
                imageObject.wsr_lg = image.getString("lg");
            if (image.has("sm"))
                imageObject.wsr_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.wsr_xs = image.getString("xs");
        }

        if(jsonImages.has("wss")) {
            JSONObject image = jsonImages.getJSONObject("wss");
            if (image.has("lg"))
                imageObject.wss_lg = image.getString("lg");
            if (image.has("sm"))
                imageObject.wss_sm = image.getString("sm");
            if (image.has("xs"))
                imageObject.wss_xs = image.getString("xs");
        }
        // Uses the same size sets per group as getImagesFromJSON, so both return the same fields
        // when every expected key is present.
        return imageObject;
    }
}
