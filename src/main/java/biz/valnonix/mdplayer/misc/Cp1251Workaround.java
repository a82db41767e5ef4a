package biz.valnonix.mdplayer.misc;

import java.nio.charset.Charset;

/**
 * Repairs tags stored in Windows-1251 but decoded as ISO-8859-1, e.g. "Ðîê" back to "Рок".
 */
public class Cp1251Workaround {
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final Charset WINDOWS_1251 = Charset.forName("windows-1251");

    /**
     * Text with a char above 0xFF (real Unicode, Cyrillic included) or without any char above 0x7F
     * (plain ASCII) is returned as is. So is text whose re-decoding has an undefined byte or puts
     * Cyrillic letters next to Latin ones, as accented Latin text ("Café") would.
     */
    public static String fixText(String text) {
        if (text == null) {
            return null;
        }
        boolean hasHighChars = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 0xFF) {
                return text;
            }
            if (c > 0x7F) {
                hasHighChars = true;
            }
        }
        if (!hasHighChars) {
            return text;
        }
        String fixed = new String(text.getBytes(ISO_8859_1), WINDOWS_1251);
        if (fixed.indexOf('\uFFFD') >= 0) {
            return text;
        }
        for (int i = 1; i < fixed.length(); i++) {
            if ((isLatin(fixed.charAt(i - 1)) && isCyrillic(fixed.charAt(i)))
                    || (isCyrillic(fixed.charAt(i - 1)) && isLatin(fixed.charAt(i)))) {
                return text;
            }
        }
        return fixed;
    }

    private static boolean isLatin(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isCyrillic(char c) {
        return c >= 0x0400 && c <= 0x04FF;
    }
}
