/*
 * Unit-tests two static helpers of BaseRestVersion directly, with no server: splitting a request
 * path into segments, and writing an XML element whose text is escaped.
 */
package com.elvetix.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class BaseRestVersionTest {
    @Test
    public void shredPathSplitsOnSlashesAndMarksTheEnds() {
        assertArrayEquals(new String[] {"/"}, BaseRestVersion.shredPath("/"));
        assertArrayEquals(new String[] {"/", "a"}, BaseRestVersion.shredPath("/a"));
        // A leading and a trailing slash each become a "/" entry of their own, while inner slashes
        // only separate the named segments.
        assertArrayEquals(new String[] {"/", "a", "b", "/"}, BaseRestVersion.shredPath("/a/b/"));
        // An empty path yields an empty array rather than one empty segment.
        assertArrayEquals(new String[0], BaseRestVersion.shredPath(""));
    }

    @Test
    public void writeTextElementEscapesTextAndClosesEmptyElements() throws IOException {
        // The five XML special characters are each replaced by their entity reference, and the
        // returned object's text is the element as written.
        assertEquals("<e>&lt;a&gt; &amp; &quot;b&apos;</e>",
            BaseRestVersion.writeTextElement(new StringWriter(), "e", "<a> & \"b'").toString());
        // A null text gives a self-closing element with a space before the slash.
        assertEquals("<e />", BaseRestVersion.writeTextElement(new StringWriter(), "e", null).toString());
    }
}
