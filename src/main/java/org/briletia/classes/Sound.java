/*
 * Collects the .mp3 and .wav recordings from the folder chosen in Settings and wraps each as a
 * Sound holding a URI and a display name. getDeviceRecordings picks a file-path scan or a
 * folder-URI scan depending on F.isAndroid10orHigher. Both scans show a toast and return an empty
 * list when no folder is set. Sounds order by display name.
 */
package org.briletia.classes;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class Sound implements Comparable<Sound>
{
    public String filename;
    public Uri uri;
    public String displayName;

    /**
     * Keeps the full path in filename and uses the text after the last '/' as displayName, e.g.
     * "/rec/owl.mp3" gives "owl.mp3"; a path without '/' is used whole.
     */
    public Sound(Context context, String file)
    {
        filename = file;
        uri = F.uriFromFile(context, new File(file));

        int max = file.lastIndexOf('/');
        if (max >= 0)
        {
            file = file.substring(max + 1);
        }
        displayName = file;
    }

    public Sound(Uri uriToUse)
    {
        filename = null;
        this.uri = uriToUse;
        try
        {
            String[] split = uriToUse.toString().split("%2F");
            displayName = split[split.length - 1];
        } catch (Exception ignored)
        {
            displayName = uriToUse.toString();
        }
    }

    public String getDisplayName()
    {
        return displayName;
    }

    @NonNull
    public static ArrayList<Sound> getDeviceRecordings(Context context)
    {
        if (F.isAndroid10orHigher())
        {
            return getRecordingsAndroid10plus(context);
        } else
        {
            return getRecordingsAndroid9min(context);
        }
    }

    @NonNull
    private static ArrayList<Sound> getRecordingsAndroid9min(@NonNull Context context)
    {
        Settings settings = new Settings(context);
        String folder = settings.getMp3FolderPath();
        if (folder == null || folder.isEmpty())
        {
            ToastCompat.makeText(context, R.string.NO_MP3_FOLDER, Toast.LENGTH_SHORT).show();
            return new ArrayList<>();
        }

        ArrayList<Sound> recordings = new ArrayList<>();
        // File.listFiles returns null when the path is not a readable directory, which leaves the
        // list empty.
        File[] files = new File(folder).listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                String f = file.toString();
                // The extension test is case-sensitive, so a file ending in ".MP3" is skipped.
                if (f.endsWith(".mp3") || f.endsWith(".wav"))
                {
                    recordings.add(new Sound(context, f));
                }
            }
        }

        return recordings;
    }

    @NonNull
    private static ArrayList<Sound> getRecordingsAndroid10plus(@NonNull Context context)
    {
        Settings settings = new Settings(context);
        if (settings.getMp3FolderUri() == null)
        {
            ToastCompat.makeText(context, R.string.NO_MP3_FOLDER, Toast.LENGTH_SHORT).show();
            return new ArrayList<>();
        }

        ArrayList<NameUri> files = F.traverseDirectoryEntries(context, settings.getMp3FolderUri());
        ArrayList<Sound> recordings = new ArrayList<>();
        for (NameUri uri : files)
        {
            // Same case-sensitive extension test as the file-path scan, applied to the entry name
            // rather than the URI.
            if (uri.name.endsWith(".mp3") || uri.name.endsWith(".wav"))
            {
                recordings.add(new Sound(uri.uri));
            }
        }

        return recordings;
    }

    /**
     * String.compareTo is case-sensitive, so names starting with uppercase letters sort before
     * lowercase ones.
     */
    @Override
    public int compareTo(@NonNull Sound sound)
    {
        return this.displayName.compareTo(sound.displayName);
    }
}
