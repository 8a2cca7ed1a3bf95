/*
 * Checks the gallery save under Robolectric. The manager copies an Activity asset into a category
 * folder under sdPath, inserts a MediaStore row, and reports the outcome as a UnityPlayer message
 * that ends up in the log. Each test points sdPath at a fresh temporary folder and measures
 * inserts from the count taken in setUp.
 */
package jp.co.lorrerel.save2gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore.Images.Media;
import com.unity3d.player.UnityPlayer;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Save2GalleryManagerTest {
    /**
     * JUnit creates a new empty folder before each test and deletes it afterwards, so a file saved
     * by one test never triggers the already-exists branch in another.
     */
    @Rule public TemporaryFolder sd = new TemporaryFolder();
    private Save2GalleryManager manager;
    /**
     * setUp may reuse an earlier test's Activity, whose resolver still holds that test's rows, so
     * the checks count and index new rows from this value.
     */
    private int before;

    @Before
    public void setUp() {
        // Save2GalleryManager reads the Activity once, when it loads.
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        manager = new Save2GalleryManager("Gallery");
        // Saves then land under the temporary root, for example root/Cats/placeholder.png for the
        // category Cats.
        Save2GalleryManager.sdPath = sd.getRoot().getPath();
        before = inserts().size();
    }

    private static List<InsertStatement> inserts() {
        return shadowOf(UnityPlayer.currentActivity.getContentResolver()).getInsertStatements();
    }

    private static void assertMessage(String expected) {
        // This passes only when exactly one message was logged under the UnityPlayer tag.
        // UnitySendMessage formats each message as object.method(message), so
        // "Gallery.didFinishSaveImage()" means object Gallery, method didFinishSaveImage and an
        // empty message.
        assertEquals(List.of(expected), ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).toList());
    }

    @Test
    public void savesAssetCopyAndGalleryRow() throws Exception {
        manager.saveImageToGallery("images", "placeholder.png", "Cats", "A cat");
        File saved = new File(sd.getRoot(), "Cats/placeholder.png");
        try (InputStream asset = UnityPlayer.currentActivity.getAssets().open("images/placeholder.png")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        assertEquals(before + 1, inserts().size());
        assertEquals(Media.EXTERNAL_CONTENT_URI, inserts().get(before).getUri());
        ContentValues v = inserts().get(before).getContentValues();
        assertEquals("A cat", v.getAsString(Media.TITLE));
        assertEquals("placeholder.png", v.getAsString(Media.DISPLAY_NAME));
        assertEquals("image/png", v.getAsString(Media.MIME_TYPE));
        // DATA holds the full path of the copy written under the temporary root.
        assertEquals(saved.getPath(), v.getAsString(Media.DATA));
        assertNotNull(v.getAsLong(Media.DATE_TAKEN));
        assertMessage("Gallery.didFinishSaveImage()");
    }

    @Test
    public void leavesAnExistingFileAlone() throws Exception {
        File existing = new File(sd.newFolder("Cats"), "placeholder.png");
        // This one-byte marker differs from the real asset, so any overwrite would show up in the
        // comparison.
        Files.write(existing.toPath(), new byte[] {1});
        manager.saveImageToGallery("images", "placeholder.png", "Cats", "A cat");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));
        assertEquals(before, inserts().size());
        assertMessage("Gallery.imageAlreadyExists()");
    }

    @Test
    public void reportsAMissingAsset() {
        manager.saveImageToGallery("images", "missing.png", "Cats", "A cat");
        assertFalse(new File(sd.getRoot(), "Cats/missing.png").exists());
        assertEquals(before, inserts().size());
        assertMessage("Gallery.failedSaveImage()");
    }

    @Test
    public void insertsRowWithMimeTypeFromExtension() {
        // An upper-case extension still maps to image/png. An unknown extension still yields a
        // row, just with no MIME type.
        assertNotNull(manager.insertImage("Cats", "Upper", "/sd/Cats", "A.PNG"));
        manager.insertImage("Cats", "Unknown", "/sd/Cats", "a.unknownext");

        assertEquals("image/png", inserts().get(before).getContentValues().getAsString(Media.MIME_TYPE));
        assertNull(inserts().get(before + 1).getContentValues().getAsString(Media.MIME_TYPE));
    }
}
