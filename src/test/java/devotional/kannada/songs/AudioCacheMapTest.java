package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The eviction rule of AudioCacheMap: beyond its capacity the least recently used entry goes, with
 * its file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theLeastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toFile, successful) -> deleted.add(fromUri + " " + successful));
        new File(map.getDirectory()).mkdirs();
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(map.getDirectory(), i + ".mp3");
            assertTrue(files[i].createNewFile());
        }
        map.setFileName("a", "0.mp3");
        map.setFileName("b", "1.mp3");
        map.getItem("a"); // a is used again, so b is now the least recently used
        map.setFileName("c", "2.mp3");

        assertEquals(List.of("b true"), deleted);
        assertFalse(map.contains("b"));
        assertFalse(files[1].exists());
        assertTrue(map.contains("a") && files[0].exists());
        assertTrue(map.contains("c") && files[2].exists());
    }
}
