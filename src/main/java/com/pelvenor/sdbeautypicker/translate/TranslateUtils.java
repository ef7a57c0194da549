package com.pelvenor.sdbeautypicker.translate;

public class TranslateUtils {
    public static boolean isEnglish(String text) {
        return true;
    }

    public static int notEnglish(String text) {
        return 0;
    }

    public static String twoByteReplacePrompt(String text) {
        return text;
    }

    public static String removeEmojisAndSelectors(String text) {
        return text;
    }

    public static String cachePrompt(String text) {
        return text;
    }

    public static String trimPrompt(String text) {
        return text;
    }
}
