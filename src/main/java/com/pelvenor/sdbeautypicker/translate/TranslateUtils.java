package com.pelvenor.sdbeautypicker.translate;

/**
 * Prompt clean-up before generation: full-width forms to ASCII, emoji removed, white space
 * folded, and the checks that decide whether a prompt needs translating.
 */
public class TranslateUtils {
    private TranslateUtils() {
    }

    /** True when every character is ASCII, so the prompt needs no translation. */
    public static boolean isEnglish(String text) {
        return notEnglish(text) == text.length();
    }

    /** Index of the first non-ASCII character, or the length when there is none. */
    public static int notEnglish(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7F) {
                return i;
            }
        }
        return text.length();
    }

    /**
     * Full-width (two-byte) letters, digits and punctuation become their ASCII forms; the
     * ideographic space, comma and full stop become " ", "," and ".".
     */
    public static String twoByteReplacePrompt(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\uFF01' && c <= '\uFF5E') {
                out.append((char) (c - 0xFEE0));
            } else if (c == '\u3000') {
                out.append(' ');
            } else if (c == '\u3001') {
                out.append(',');
            } else if (c == '\u3002') {
                out.append('.');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Removes emoji (pictographs, symbols, flags, keycaps) and the joiners and variation selectors that build them. */
    public static String removeEmojisAndSelectors(String text) {
        return text.replaceAll("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}"
                + "\\x{FE00}-\\x{FE0F}\\x{200D}\\x{20E3}\\x{E0020}-\\x{E007F}\\x{E0100}-\\x{E01EF}]", "");
    }

    /** The prompt as it is kept and shown again: every run of white space, line breaks included, becomes one space. */
    public static String cachePrompt(String text) {
        return text.replaceAll("\\s+", " ");
    }

    /** The prompt without leading and trailing white space. */
    public static String trimPrompt(String text) {
        return text.trim();
    }
}
