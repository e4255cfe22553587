/*
 * Drives the FileBrowser activity and the embedded FileBrowserView under Robolectric, each test
 * against a fresh temporary folder. The activity tests start it from an intent that carries a
 * start folder and a "*.py" wildcard. They then click its create-file or select-folder controls
 * and read back the listing or the result intent. The view tests build a FileBrowserView inside a
 * plain activity and collect chosen paths through its choose listener. They tap grid items by
 * their index in the adapter's current file list, so every tap relies on that list being up to
 * date.
 */
package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The FileBrowser activity and the in-app FileBrowserView. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * TemporaryFolder gives each test a new empty root and removes it afterwards, so every listing
     * holds only what that test created.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() takes the activity through create, start and resume. The start folder is the
     * temporary root, and the "*.py" wildcard decides which files show.
     */
    FileBrowser browser(String action) {
        Intent intent = new Intent(action).putExtra(FileBrowser.START_DIR, tmp.getRoot().getPath())
                .putExtra(FileBrowser.WILDCARD, "*.py");
        return Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
    }

    @Test
    public void newFileGetsPyAndIsListed() throws Exception {
        // notes.txt does not match "*.py", so it must be missing from the final listing.
        tmp.newFile("notes.txt");
        FileBrowser activity = browser(FileBrowser.ACTION_OPEN_FILE);
        activity.findViewById(R.id.createfile).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newfilerow).getVisibility());
        ((EditText) activity.findViewById(R.id.createfiledirname)).setText("script");
        activity.findViewById(R.id.createfiledirok).performClick();
        assertTrue(new File(tmp.getRoot(), "script.py").exists());
        ListView list = activity.getListView();
        List<Object> names = new ArrayList<Object>();
        // Copies the adapter's items in order. The expected result, ".." and then only script.py,
        // shows that notes.txt was filtered out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        assertEquals(List.of("..", "script.py"), names);
    }

    @Test
    public void folderSelectionReturnsPath() throws Exception {
        FileBrowser activity = browser(FileBrowser.ACTION_OPEN_DIR);
        // The create-file control is hidden in folder-select mode.
        assertEquals(View.GONE, activity.findViewById(R.id.createfile).getVisibility());
        activity.findViewById(R.id.selectdir).performClick();
        assertEquals(FileBrowser.SUCCESS_RETURN_CODE, shadowOf(activity).getResultCode());
        // The returned PATH is expected in canonical form, so the root is compared through
        // getCanonicalPath rather than getPath.
        assertEquals(tmp.getRoot().getCanonicalPath(), shadowOf(activity).getResultIntent().getStringExtra("PATH"));
    }

    @Test
    public void wildCardMatchesCardsInOrder() {
        assertTrue(FileBrowser.wildCardMatch("a.py", "*.py"));
        // A name that merely contains ".py" before a further suffix still matches, so the pattern
        // does not have to reach the end of the name.
        assertTrue(FileBrowser.wildCardMatch("a.py.bak", "*.py"));
        assertFalse(FileBrowser.wildCardMatch("a.txt", "*.py"));
        // The pieces between stars must occur in pattern order: the only "a" in "py.a" is at index
        // 3, and no "py" follows it.
        assertFalse(FileBrowser.wildCardMatch("py.a", "*a*py"));
        assertTrue(FileBrowser.wildCardMatch("anything", "*"));
    }

    /**
     * Opens the view on the temporary root with "" and ".py" as its further arguments. The
     * listener adds each chosen path to the caller's list.
     */
    FileBrowserView view(List<String> chosen) {
        FileBrowserView view = new FileBrowserView(Robolectric.buildActivity(Activity.class).setup().get(),
                tmp.getRoot().getPath(), "", ".py");
        view.setOnFileChooseListener(chosen::add);
        return view;
    }

    /**
     * Clicks the grid, which is the view's second child, at the name's position in the current
     * list. indexOf gives -1 for a name that is not listed, so callers only tap listed names.
     */
    void tap(FileBrowserView view, String name) {
        ((GridView) view.getChildAt(1)).performItemClick(null, view.madapter.mfilelist.indexOf(name), 0);
    }

    @Test
    public void viewListsFoldersAndFilesOfItsExtensionAndEntersFolders() throws Exception {
        tmp.newFolder("sub");
        tmp.newFile("sub/inner.py");
        tmp.newFile("a.py");
        tmp.newFile("b.txt");
        // A file named just ".py" is expected to be hidden, like b.txt.
        tmp.newFile(".py");
        List<String> chosen = new ArrayList<String>();
        FileBrowserView view = view(chosen);
        // The expected order is "..", then folders, then files with the extension.
        assertEquals(List.of("..", "sub", "a.py"), view.madapter.mfilelist);
        tap(view, "..");
        // Tapping ".." in the starting folder is refused with a toast and the listing stays put.
        assertEquals("Cannot navigate to parent folder", ShadowToast.getTextOfLatestToast());
        tap(view, "sub");
        assertEquals(List.of("..", "inner.py"), view.madapter.mfilelist);
        tap(view, "inner.py");
        // Running both sides through File.getPath normalizes separators in the chosen string
        // before the comparison.
        assertEquals(new File(tmp.getRoot(), "sub/inner.py").getPath(), new File(chosen.get(0)).getPath());
        tap(view, "..");
        // ".." inside sub leads back to the root listing.
        assertEquals(List.of("..", "sub", "a.py"), view.madapter.mfilelist);
    }

    @Test
    public void viewNewFileIsPickedAndDeleteModeDeletes() throws Exception {
        File old = tmp.newFile("old.py");
        List<String> chosen = new ArrayList<String>();
        FileBrowserView view = view(chosen);
        // Child 0 of the view is its button row: button 0 asks for a new file name and button 2
        // switches to delete mode.
        ViewGroup buttons = (ViewGroup) view.getChildAt(0);
        buttons.getChildAt(0).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("new.py");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that work posted by the dialog click completes before the
        // listener's result is checked.
        TestSupport.idle();
        assertEquals(new File(tmp.getRoot(), "new.py").getPath(), new File(chosen.get(0)).getPath());
        assertTrue(new File(chosen.get(0)).exists());
        buttons.getChildAt(2).performClick();
        tap(view, "old.py");
        // In delete mode a tap asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(old.exists());
        assertFalse(view.madapter.mfilelist.contains("old.py"));
    }
}
