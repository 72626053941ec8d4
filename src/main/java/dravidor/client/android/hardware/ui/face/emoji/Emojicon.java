/*
 * A key of the emoji keyboard built only through its factories: fromResource sets the icon and
 * char value, the other two set the emoji text.
 */
package dravidor.client.android.hardware.ui.face.emoji;

/**
 * One key of the emoji keyboard: either an emoji string, or an icon resource with a char value
 * (the backspace key uses '\uffff').
 */
public class Emojicon {
    private int mIcon;
    private char mValue;
    private String mEmoji;

    private Emojicon() {
    }

    public static Emojicon fromResource(int icon, int value) {
        Emojicon emojicon = new Emojicon();
        emojicon.mIcon = icon;
        // The int is narrowed to a char, so only its low 16 bits are kept.
        emojicon.mValue = (char) value;
        return emojicon;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        Emojicon emojicon = new Emojicon();
        // A code point above 0xFFFF becomes a surrogate pair, giving a two-char string.
        emojicon.mEmoji = new String(Character.toChars(codePoint));
        return emojicon;
    }

    public static Emojicon fromChar(char ch) {
        Emojicon emojicon = new Emojicon();
        emojicon.mEmoji = Character.toString(ch);
        return emojicon;
    }

    public int getIcon() {
        return mIcon;
    }

    public char getValue() {
        return mValue;
    }

    public String getEmoji() {
        return mEmoji;
    }
}
