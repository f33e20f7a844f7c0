/*
 * Writes each name/content pair to a file in the app's external cache directory. It then offers
 * all the files together through a system chooser as one ACTION_SEND_MULTIPLE text intent, with
 * read permission granted on the file URIs. SetContext must be called before Share, because both
 * the file writes and the activity start use the stored context.
 */
package pelleto.core.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FileSharer {

	private static Context sContext;
	
	public static void SetContext(Context context)
	{
		sContext = context;
	}
	
	public static void Share(String[] filesNames, String[] filesContent)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// The two arrays are paired by index. filesContent must be at least as long as filesNames,
		// or the loop throws ArrayIndexOutOfBoundsException.
		int count = filesNames.length;
		for (int i = 0; i < count; i++) {
			String fileName = filesNames[i];
			String fileContent = filesContent[i];
			// A failed write returns null, and that null is still added to the shared list.
			Uri path = WriteToTempFile(sContext, fileName, fileContent);
			uris.add(path);
		}
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.setType("text/*");
		sContext.startActivity(Intent.createChooser(shareIntent, "Share logs and prefs"));
	}
	
    private static Uri WriteToTempFile(Context context, String filename, String content)
    {
        Uri ret = null;
        File outputDir = context.getExternalCacheDir();
        try
        {
            // A file with the same name in the cache directory is overwritten. deleteOnExit only
            // removes it when the VM exits.
            File file = new File(outputDir + "/" + filename);
            file.deleteOnExit();

            FileOutputStream fs = new FileOutputStream(file);
            try
            {
                OutputStreamWriter sw = new OutputStreamWriter(fs);
                sw.append(content);
                // Closing the writer pushes its buffered characters into fs. The finally block
                // still closes fs if append throws.
                sw.close();
                fs.flush();
            }
            finally
            {
                fs.close();
            }

            ret = Uri.fromFile(file);
        }
        catch (Exception e)
        {
            Logger.e(e);
        }

        return ret;
    }
}
