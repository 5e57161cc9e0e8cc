/*
 * Robolectric tests of the link and path helpers. One test checks how magnet, http(s), file and
 * bare links are told apart. The other checks how paths are pulled out, cleaned up, split and
 * formatted.
 */
package app.ads.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PathUtilTest {
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=x";

    @Test
    public void tellsLinksApart() {
        // A leading space still counts as a magnet link.
        assertTrue(PathUtil.isMagnet(" " + MAGNET));
        assertTrue(PathUtil.isValidUrl(MAGNET));
        // A magnet link with no xt hash fails validation.
        assertFalse(PathUtil.isValidUrl("magnet:?dn=x"));
        assertTrue(PathUtil.isHttp("HTTPS://host/a.torrent"));
        assertTrue(PathUtil.isRemote("http://host/a.torrent"));
        // A scheme with no host fails validation.
        assertFalse(PathUtil.isValidUrl("http://"));
        assertTrue(PathUtil.isFileUri("file:///sdcard/a.torrent"));
        assertFalse(PathUtil.isRemote(MAGNET));
    }

    @Test
    public void takesPathsOut() {
        // The query is dropped and %20 is decoded to a space.
        assertEquals("/dl/a b.torrent", PathUtil.pathOf("http://host/dl/a%20b.torrent?x=1"));
        assertEquals("/sdcard/a.torrent", PathUtil.extractPath("file:///sdcard/a.torrent"));
        assertEquals("/sdcard/a.torrent", PathUtil.extractPath("/sdcard/a.torrent"));
        // A magnet link has no file path, so the result is null.
        assertNull(PathUtil.extractPath(MAGNET));
        // Normalizing trims the spaces, drops the file scheme and removes the doubled and trailing
        // slashes.
        assertEquals("/sdcard/Download", PathUtil.normalize(" file:///sdcard//Download/ "));
        assertEquals(MAGNET, PathUtil.normalize(MAGNET + " "));
        assertEquals(Arrays.asList("a", "b", "c.mp4"), PathUtil.split("/a//b/c.mp4"));
        // An IPv6 literal comes back wrapped in brackets.
        assertEquals("[::1]", PathUtil.formatAddress("::1"));
    }
}
