/*
 * Checks that Helper.trimmedVersionString keeps the first three dot-separated parts of a version
 * and returns an empty string when there are fewer.
 */
package functions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelperTest {

    @Test
    public void trimmedVersionKeepsThreePartsOrGivesEmpty() {
        assertEquals("1.3.58", Helper.trimmedVersionString("1.3.58.345"));
        assertEquals("1.3.58", Helper.trimmedVersionString("1.3.58"));
        assertEquals("", Helper.trimmedVersionString("1.3"));
        assertEquals("", Helper.trimmedVersionString("1x3x58"));
    }
}
