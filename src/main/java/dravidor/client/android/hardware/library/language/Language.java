/*
 * Holds the language code strings that ClientLocation compares against when picking localized
 * place names.
 */
package dravidor.client.android.hardware.library.language;

public class Language {

    public static final String LANGUAGE_ZH = "zh";
    public static final String LANGUAGE_ZH_TW = "zh-tw";
    public static final String LANGUAGE_ENGLISH = "en";
    
}
