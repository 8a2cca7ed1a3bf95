/*
 * Runs one save outside Unity inside a Robolectric Activity, taking every argument from the save.*
 * system properties, then prints the log output and each content-resolver insert that the save
 * caused.
 */
package jp.co.lorrerel.save2gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part: saves the asset that -Dsave.* names (see README). */
@RunWith(RobolectricTestRunner.class)
public class Save2GalleryExample {
    @Test
    public void save() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sends android.util.Log output to standard output, which includes the result message that
        // UnityPlayer logs.
        ShadowLog.stream = System.out;
        String sdPath = System.getProperty("save.sdPath");
        // Without save.sdPath, the manager keeps whatever sdPath it already holds.
        if (sdPath != null) {
            Save2GalleryManager.sdPath = sdPath;
        }
        // Any save.* property left unset is passed in as null.
        new Save2GalleryManager(System.getProperty("save.object")).saveImageToGallery(
                System.getProperty("save.assets"), System.getProperty("save.file"),
                System.getProperty("save.category"), System.getProperty("save.description"));
        // The shadow resolver records each insert, so the printed rows show what MediaStore would
        // have received.
        for (InsertStatement row : shadowOf(UnityPlayer.currentActivity.getContentResolver()).getInsertStatements()) {
            System.out.println("inserted " + row.getUri() + " " + row.getContentValues());
        }
    }
}
