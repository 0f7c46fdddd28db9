/*
 * Pairs a quality label with an array position and supplies a comparator that orders Quality
 * objects by label alone.
 */
package com.mirario.chromecastjwtv.objects;

import java.util.Comparator;

public class Quality {
    public String quality;
    public int arrayPos;
    public static Comparator<Quality> QualityComparator = new Comparator<Quality>() {

        @Override
        public int compare(Quality quality1, Quality quality2) {
            String q1 = quality1.quality;
            String q2 = quality2.quality;

            // Uses plain string order, so "1080p" sorts before "720p"; a null label throws
            // NullPointerException.
            return q1.compareTo(q2);

        }

    };
}
