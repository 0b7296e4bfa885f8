/*
 * Checks Farsi.Convert against Arabic presentation forms. Each letter takes its isolated, initial,
 * medial or final form by what it joins, lam with alef becomes one ligature, and a fatha passes
 * through without breaking the join. Non-Arabic text comes back unchanged.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FarsiTest {

    /**
     * Builds the string from code points, so each argument becomes one character.
     */
    private static String s(int... codePoints) {
        return new String(codePoints, 0, codePoints.length);
    }

    @Test
    public void convertJoinsArabicLettersIntoPresentationFormsAndLeavesOtherTextAlone() {
        int beh = 0x0628, dal = 0x062F, lam = 0x0644, alef = 0x0627, hamza = 0x0621, fatha = 0x064E;
        assertEquals(s(0xFE8F), Farsi.Convert(s(beh)));
        assertEquals(s(0xFE91, 0xFE90), Farsi.Convert(s(beh, beh)));
        assertEquals(s(0xFE91, 0xFE92, 0xFE90), Farsi.Convert(s(beh, beh, beh)));
        // DAL joins only to the letter before it, so the BEH after it stands alone.
        assertEquals(s(0xFE91, 0xFEAA, 0xFE8F), Farsi.Convert(s(beh, dal, beh)));
        assertEquals(s(0xFEA9, 0xFE8F), Farsi.Convert(s(dal, beh)));
        assertEquals(s(0xFE8F, 0xFE80), Farsi.Convert(s(beh, hamza)));
        // The fatha is kept, and the two BEH still join across it.
        assertEquals(s(0xFE91, 0x064E, 0xFE90), Farsi.Convert(s(beh, fatha, beh)));
        assertEquals(s(0xFEFB), Farsi.Convert(s(lam, alef)));
        assertEquals(s(0xFE91, 0xFEFC, 0xFE8F), Farsi.Convert(s(beh, lam, alef, beh)));
        assertEquals(s(0xFEF5), Farsi.Convert(s(lam, 0x0622)));
        assertEquals(s(0xFEDF, 0xFEE0, 0xFEDE), Farsi.Convert(s(lam, lam, lam)));
        // Persian letters: PEH, KEHEH, GAF and FARSI YEH (Presentation Forms-A).
        assertEquals(s(0xFB58, 0xFB91, 0xFB95, 0xFBFD), Farsi.Convert(s(0x067E, 0x06A9, 0x06AF, 0x06CC)));
        // The Latin letter between them breaks the join, so each BEH stands alone.
        assertEquals(s(0xFE8F) + "x" + s(0xFE8F), Farsi.Convert(s(beh) + "x" + s(beh)));
        assertEquals("Distance 3.46 km", Farsi.Convert("Distance 3.46 km"));
        // Empty input gives empty output.
        assertEquals("", Farsi.Convert(""));
    }
}
