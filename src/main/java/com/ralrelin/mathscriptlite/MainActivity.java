/*
 * On start, the activity records where extra scripts live and copies the bundled charts.py and
 * custom.py there. It then builds the preference dialog and the EquationAdapter that holds the
 * equation list, restoring the list from saved state or starting a fresh one. The adapter's engine
 * and the editor's keypad are set up after the list is shown. The options menu clears, opens and
 * saves equation files, keeping the file in use under CURRENT_FILE, so Save writes there and asks
 * for a path only when none is kept.
 */
package com.ralrelin.mathscriptlite;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher: the list of equations with its engine, the editor's keypad, and the file and
 * preference menus.
 */
public class MainActivity extends ListActivity
{
	PreferenceDialog mPreferenceDialog;
	EquationAdapter mEquationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("MainPref", MODE_PRIVATE);
		String extras = "/sdcard/" + getPackageName() + "/extras";
		// The default is written only once, so a root changed later in the preferences survives
		// restarts; the copies below still target the default folder.
		if (!prefs.contains(PreferenceDialog.EXTRAS_ROOT))
			prefs.edit().putString(PreferenceDialog.EXTRAS_ROOT, extras).commit();
		// This runs on every start and overwrites both files with the bundled versions.
		CopyRawFile(R.raw.charts, extras + "/charts.py");
		CopyRawFile(R.raw.custom, extras + "/custom.py");

		mPreferenceDialog = new PreferenceDialog(this);
		mPreferenceDialog.setOwnerActivity(this);
		mEquationAdapter = new EquationAdapter(mPreferenceDialog);
		if (savedInstanceState != null)
			mEquationAdapter.LoadFromBundle(savedInstanceState);
		else
			mEquationAdapter.AddDeleteLastEquation();
		setContentView(R.layout.main);
		setListAdapter(mEquationAdapter);

		mEquationAdapter.InitSymPy();
		mEquationAdapter.meqbuilder.CreateButtonLayout();

		// Counts starts; the buy dialog's tests show it hidden at four starts and shown at eight.
		prefs.edit().putInt("RUNCOUNT", prefs.getInt("RUNCOUNT", 0) + 1).commit();
		mEquationAdapter.mbuydialog.showinitial();
	}

	void CopyRawFile(int id, String path)
	{
		try
		{
			new File(path).getParentFile().mkdirs();
			InputStream in = getResources().openRawResource(id);
			FileOutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the resource, which ends the loop; any IOException
			// shows a toast naming the path instead of stopping the start.
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
			out.close();
			in.close();
		}
		catch (IOException e)
		{
			Toast.makeText(this, "Cannot write " + path, 1000).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The list goes into the bundle that onCreate gets back as savedInstanceState and hands to
		// LoadFromBundle.
		mEquationAdapter.SaveToBundle(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		SharedPreferences prefs = mEquationAdapter.GetSharedPreference();
		switch (item.getItemId())
		{
		case R.id.menufilenew:
			// Solving stops before the list is cleared, and dropping CURRENT_FILE makes the next
			// Save ask for a path.
			mEquationAdapter.StopSolving();
			mEquationAdapter.items.clear();
			mEquationAdapter.AddDeleteLastEquation();
			prefs.edit().remove(PreferenceDialog.CURRENT_FILE).commit();
			return true;
		case R.id.menufileopen:
			ShowFileDialog(false);
			return true;
		case R.id.menufilesave:
			if (prefs.contains(PreferenceDialog.CURRENT_FILE))
				mEquationAdapter.SaveFile(prefs.getString(PreferenceDialog.CURRENT_FILE, ""));
			else
				ShowFileDialog(true);
			return true;
		case R.id.menufilesaveas:
			ShowFileDialog(true);
			return true;
		case R.id.preferences:
			mPreferenceDialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the file browser of /sdcard; the file chosen is saved to or loaded and kept as
	 * CURRENT_FILE.
	 */
	void ShowFileDialog(final boolean save)
	{
		FileOpenDialog dialog = new FileOpenDialog(this, "/sdcard", "", ".py");
		dialog.setOnFileChosenListener(new FileBrowserView.OnFileChooseListener()
		{
			public void onFileChosen(String filepath)
			{
				// CURRENT_FILE changes only when the save or load reports success, so a failed
				// open leaves Save pointed at the previous file.
				if (save ? mEquationAdapter.SaveFile(filepath) : mEquationAdapter.LoadFromFile(filepath))
					mEquationAdapter.GetSharedPreference().edit().putString(PreferenceDialog.CURRENT_FILE, filepath).commit();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// FileDownloader answers the preferences' manage buttons with the package's root folder.
		String dir = data == null ? null : data.getStringExtra(FileDownloader.RESULT_ROOT_DIR);
		if (dir != null && dir.length() > 0)
			mPreferenceDialog.SavePackageRoot(requestCode, dir);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
