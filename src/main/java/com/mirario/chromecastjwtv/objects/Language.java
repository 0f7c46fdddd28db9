package com.mirario.chromecastjwtv.objects;

import java.util.List;

/**
 * One language of the media server's language list.
 */
public class Language {
    public String code;
    public String locale;
    public String vernacular;
    public String name;
    public boolean isLangPair;
    public boolean isSignLanguage;
    public boolean isRTL;

    /**
     * Index of the language with the given code, or -1 when the list has none.
     */
    public static int findLanguageLocationInList(List<Language> languages, String code) {
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).code.equals(code))
                return i;
        }
        return -1;
    }
}
