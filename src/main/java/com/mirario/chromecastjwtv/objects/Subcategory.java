/*
 * Holds a subcategory's Key, Name and a media list that starts empty, not null.
 */
package com.mirario.chromecastjwtv.objects;

import java.util.ArrayList;

public class Subcategory {
    public String Key;
    public String Name;
    public ArrayList<Media> media = new ArrayList<>();
}
