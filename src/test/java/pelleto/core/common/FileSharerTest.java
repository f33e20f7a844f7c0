/*
 * Checks that FileSharer, after SetContext with an activity, writes each name and content pair to
 * a file in the activity's external cache directory. It then starts a chooser that wraps one
 * ACTION_SEND_MULTIPLE intent, which grants read permission and lists the file URIs in the order
 * given. The test reads the started intent from the activity's shadow and reads the files back
 * through the URI paths.
 */
package pelleto.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;

import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileSharerTest
{
    @Test
    public void shareWritesEachFileAndOffersThemToAChooser() throws Exception
    {
        StandInStart.serve();
        Activity activity = Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup().get();
        FileSharer.SetContext(activity);

        // Names and contents are paired by index.
        FileSharer.Share(new String[] {"log.txt", "prefs.txt"}, new String[] {"log line", "prefs line"});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The URI's path is read as a file path, and its parent must be the external cache
        // directory.
        File log = new File(uris.get(0).getPath());
        assertEquals(activity.getExternalCacheDir(), log.getParentFile());
        assertEquals("log line", new String(Files.readAllBytes(log.toPath())));
        assertEquals("prefs line", new String(Files.readAllBytes(new File(uris.get(1).getPath()).toPath())));
    }
}
