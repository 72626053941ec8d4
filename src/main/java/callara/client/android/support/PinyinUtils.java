/*
 * Derives one index letter per name and orders items by that letter, for lists grouped by
 * alphabet. getPinyin produces the letter that an IPinyinSort item returns, and
 * PinyinSortIgnoreCase sorts items by it.
 */
package callara.client.android.support;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Comparator;
import java.util.Locale;

/**
 * Index letters for mixed Chinese / Latin names, from the pinyin of the first character.
 */
public class PinyinUtils {

    private PinyinUtils() {
    }

    /**
     * An item sorted and grouped by its index letter.
     */
    public interface IPinyinSort {
        String getLetter();
    }

    /**
     * Upper-case first letter of the name's pinyin ("狗" gives "G", "cat" gives "C"); "#" when the
     * name does not start with a letter or a Chinese character.
     */
    public static String getPinyin(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#";
        }
        // Only the first character after trimming counts, so leading spaces never decide the
        // letter.
        char first = name.trim().charAt(0);
        String[] pinyins = null;
        try {
            pinyins = PinyinHelper.toHanyuPinyinStringArray(first);
        } catch (RuntimeException e) {
            // no pinyin for this character
        }
        // When no pinyin comes back, the character is kept as is. Latin letters pass through, and
        // digits or symbols fall to "#" below; for example, "7up" gives "#".
        if (pinyins != null && pinyins.length > 0 && !pinyins[0].isEmpty()) {
            first = pinyins[0].charAt(0);
        }
        String letter = String.valueOf(first).toUpperCase(Locale.US);
        return letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z' ? letter : "#";
    }

    /**
     * Orders by letter ignoring case, with "#" (no letter) last.
     */
    public static class PinyinSortIgnoreCase implements Comparator<IPinyinSort> {
        @Override
        public int compare(IPinyinSort lhs, IPinyinSort rhs) {
            // A null letter counts as empty, which sorts before "A"; two "#" items compare equal.
            String left = lhs.getLetter() == null ? "" : lhs.getLetter();
            String right = rhs.getLetter() == null ? "" : rhs.getLetter();
            boolean leftOther = "#".equals(left);
            boolean rightOther = "#".equals(right);
            if (leftOther != rightOther) {
                return leftOther ? 1 : -1;
            }
            return left.compareToIgnoreCase(right);
        }
    }
}
