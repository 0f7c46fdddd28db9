/*
 * Holds a category's Key and Name as public mutable fields, with no logic.
 */
package com.mirario.chromecastjwtv.objects;

public class Category {
    public String Key;
    public String Name;
}
