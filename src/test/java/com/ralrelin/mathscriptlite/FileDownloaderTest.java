/*
 * Checks FileDownloader's archive extraction and its local-folder path. Each download test writes
 * a small archive, starts the activity with the archive's file: URL built by
 * DownloadIntentConstructor, waits for the downloader thread and then runs the main looper. The
 * root folder it reports is the folder that holds the check file os.py, not the destination
 * itself. The local-folder test instead answers the activity's folder-browser request with a
 * folder that lacks os.py. It then expects an error message and the activity still open.
 */
package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs FileDownloader on the archive's file: URL and gives the root folder it returns. */
    String download(File archive, File dest) throws Exception {
        Intent intent = FileDownloader.DownloadIntentConstructor(RuntimeEnvironment.getApplication(), "Package",
                dest.getPath(), archive.toURI().toString(), "os.py", true);
        FileDownloader activity = Robolectric.buildActivity(FileDownloader.class, intent).setup().get();
        // Joining first means that whatever the thread left queued for the main looper is already
        // there when idle runs it.
        activity.mdownloaderthread.join();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getStringExtra(FileDownloader.RESULT_ROOT_DIR);
    }

    @Test
    public void tarGzIsExtractedAndItsRootReturned() throws Exception {
        File archive = tmp.newFile("python.tar.gz");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)));
        // The directory entry comes first. The file entry's size is set before its data, because a
        // tar header must give the byte count that follows.
        tar.putArchiveEntry(new TarArchiveEntry("lib/"));
        tar.closeArchiveEntry();
        byte[] data = "import sys\n".getBytes();
        TarArchiveEntry entry = new TarArchiveEntry("lib/python/os.py");
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
        tar.close();
        File dest = tmp.newFolder("dest");
        // The expected root is dest/lib/python, the folder containing os.py.
        assertEquals(new File(dest, "lib/python").getPath(), download(archive, dest));
        assertEquals("import sys\n", new String(Files.readAllBytes(new File(dest, "lib/python/os.py").toPath())));
    }

    @Test
    public void zipIsExtractedAndItsRootReturned() throws Exception {
        File archive = tmp.newFile("python.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        // The zip has no directory entries, so extraction must create the pkg folder itself for
        // the root to be found.
        zip.putNextEntry(new ZipEntry("pkg/os.py"));
        zip.write("x = 1\n".getBytes());
        zip.close();
        File dest = tmp.newFolder("dest");
        assertEquals(new File(dest, "pkg").getPath(), download(archive, dest));
    }

    @Test
    public void localFolderWithoutCheckFileHasNoRoot() throws Exception {
        Intent intent = FileDownloader.DownloadIntentConstructor(RuntimeEnvironment.getApplication(), "Package",
                tmp.getRoot().getPath(), "", "os.py", false);
        FileDownloader activity = Robolectric.buildActivity(FileDownloader.class, intent).setup().get();
        activity.findViewById(R.id.download_uselocalfolder).performClick();
        // The local-folder button starts FileBrowser for a result, in folder-select mode.
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowser.ACTION_OPEN_DIR, browse.getAction());
        // Answers with success and a new empty folder, which has no os.py.
        shadowOf(activity).receiveResult(browse, FileBrowser.SUCCESS_RETURN_CODE,
                new Intent().putExtra("PATH", tmp.newFolder("empty").getPath()));
        TestSupport.idle();
        assertEquals("Cannot find root directory",
                ((TextView) activity.findViewById(R.id.download_destination_valid)).getText().toString());
        // Because no root was found, the activity does not finish and stays open for another
        // choice.
        assertFalse(activity.isFinishing());
    }
}
