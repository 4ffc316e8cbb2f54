/*
 * Checks how RemoteInfoTask.parseStatus turns a stream server's status page into a TrackResult.
 * The body holds one comma-separated line whose first six fields are numbers and whose remainder,
 * commas included, is the stream title.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How RemoteInfoTask reads a live stream server's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    @Test
    public void statusLineGivesTheNumbersInOrderAndTheRestAsTitle() {
        // The entities are decoded in a single pass, so "&amp;lt;" becomes "&lt;" and not "<", and
        // the comma after "Title" stays in the title.
        TrackResult result = RemoteInfoTask.parseStatus(
                "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + "12, 0,40,100,9,64,Artist - Title, Live &amp; more &amp;lt;b&gt;</body></html>\n");
        assertEquals(12, result.currentListeners);
        assertEquals(0, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Artist - Title, Live & more &lt;b>", result.getStreamTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineGivesNothing() {
        assertNull(RemoteInfoTask.parseStatus("<html><body><h1>404 Not Found</h1></body></html>"));
        // Six numeric fields with no title, or a sixth field that is not a number, also gives
        // null.
        assertNull(RemoteInfoTask.parseStatus("3,1,12,100,2,128"));
        assertNull(RemoteInfoTask.parseStatus("3,1,12,100,2,high,title"));
        assertNull(RemoteInfoTask.parseStatus(""));
    }
}
