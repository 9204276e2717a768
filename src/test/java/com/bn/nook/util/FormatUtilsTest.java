/*
 * Checks that prepareHtmlText trims surrounding spaces and drops tags, keeping the text between
 * them, and that null input comes back as null.
 */
package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {
    @Test
    public void htmlTextBecomesPlainText() {
        assertEquals("Bold and plain", FormatUtils.prepareHtmlText("  <b>Bold</b> and <i>plain</i> "));
        assertNull(FormatUtils.prepareHtmlText(null));
    }
}
