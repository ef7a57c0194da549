/*
 * Plain JUnit checks of the static text helpers in TranslateUtils: ASCII detection, full-width to
 * ASCII mapping, emoji removal, and whitespace folding and trimming.
 */
package com.pelvenor.sdbeautypicker.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TranslateUtilsTest {
    @Test
    public void englishIsAsciiAndNotEnglishFindsTheFirstOtherCharacter() {
        assertTrue(TranslateUtils.isEnglish("red hat, (smile:1.2)"));
        assertFalse(TranslateUtils.isEnglish("red 모자"));
        // notEnglish gives the index of the first non-ASCII character: 4 here, after r, e, d and
        // the space. When there is none it gives the string length, 3 for red.
        assertEquals(4, TranslateUtils.notEnglish("red 모자"));
        assertEquals(3, TranslateUtils.notEnglish("red"));
    }

    @Test
    public void fullWidthFormsBecomeAscii() {
        // Full-width letters, digits, brackets and marks become ASCII, the ideographic comma and
        // full stop become a comma and a full stop, and each ideographic space becomes one space;
        // no space is added after the comma.
        assertEquals("Red hat,(smile!) 1girl.", TranslateUtils.twoByteReplacePrompt("Ｒｅｄ　ｈａｔ、（ｓｍｉｌｅ！）　１ｇｉｒｌ。"));
    }

    @Test
    public void emojiAndSelectorsAreRemoved() {
        // Each escaped character is removed without touching the neighbouring spaces, which is why
        // two spaces remain between hat and smile.
        assertEquals("red hat  smile", TranslateUtils.removeEmojisAndSelectors("red hat \uD83D\uDC52\uFE0F smile\u2764\uFE0F\uD83D\uDC69\u200D\uD83D\uDC67"));
    }

    @Test
    public void whiteSpaceIsFoldedAndTrimmed() {
        // cachePrompt turns each run of spaces, tabs and newlines into one space but keeps one at
        // each end; trimPrompt removes the outer whitespace.
        assertEquals(" red hat, smile ", TranslateUtils.cachePrompt(" red\n hat,\t smile  "));
        assertEquals("red hat", TranslateUtils.trimPrompt("  red hat \n"));
    }
}
