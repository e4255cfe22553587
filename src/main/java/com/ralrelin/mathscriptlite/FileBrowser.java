/*
 * Lets the user pick a file or a directory below a start folder, and hands the chosen path back to
 * the calling activity as the "PATH" extra with result code SUCCESS_RETURN_CODE. browseTo handles
 * both kinds of move: a directory becomes currentDirectory and is listed through fill, while a
 * plain file brings up a confirm dialog that returns it. The intent action sets the mode, and the
 * directory-select action hides file creation, lists only folders and shows a button that returns
 * the current folder. The new-file and new-directory buttons share one create row, and actionid
 * records which button opened it until OK or Cancel resets it.
 */
package com.ralrelin.mathscriptlite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends ListActivity{

	/**
	 * Only ACTION_OPEN_DIR changes behaviour in this class; any other action runs the file-picking
	 * mode.
	 */
	public static final String ACTION_OPEN_FILE = "FILEBROWSER_OPEN_FILE";
	public static final String ACTION_OPEN_DIR = "FILEBROWSER_OPEN_DIR";
	public static final String ACTION_OPEN_FILE_DIR = "FILEBROWSER_OPEN_FILE_DIR";
	
	/**
	 * Intent extras read in onCreate: the folder to open first, and a filename filter in which '*'
	 * stands for any run of characters.
	 */
	public static final String START_DIR = "FILEBROWSER_START_DIR";
	public static final String WILDCARD = "FILEBROWSER_WILD_CARD";

	/**
	 * Holds the id of the create button that opened the name row, or -1 while the row is closed;
	 * the OK handler branches on it.
	 */
	private int actionid = -1;
	private String mfilter = "*";
	
	/**
	 * Folder now shown; the create handler, the select-dir button and onListItemClick all build or
	 * return paths from it.
	 */
	private File currentDirectory = new File("/sdcard");
	/**
	 * Rows in display order and the backing data of the list adapter, so a click position indexes
	 * it directly.
	 */
	private List<String> directoryEntries = new ArrayList<String>();
	public static final int SUCCESS_RETURN_CODE = 1;
	
	boolean isDirSelectAction()
	{
		return (getIntent().getAction().compareTo(ACTION_OPEN_DIR) == 0);
	}
	//Sets the given visibility on every direct child of the view group
    void SetViewForAllChildren(ViewGroup v, int viewparam)
    {
    	for(int i = 0; i < v.getChildCount(); i++)
    	{
    		v.getChildAt(i).setVisibility(viewparam);
    	}
    }

    /**
     * Matches when the pieces of the pattern between '*' signs appear in text in order, each
     * search starting after the previous match. For "test.py" and "*.py" the pieces are "" and
     * ".py": "" matches at 0 and ".py" at 4, so the result is true. A pattern of only "*" splits
     * to no pieces, because split drops trailing empty strings, so it matches every name.
     */
    public static boolean wildCardMatch(String text, final String pattern)
    {
        String[] cards = pattern.split("\\*");

        // iterate over the cards
        int idx;
        String card;
        for (int i = 0; i < cards.length; i++)
        {
            card = cards[i];
            idx = text.indexOf(card);
            if (idx == -1)
                return false;
            else
                // remove the card from the text for the next search
                text = text.substring(idx + card.length());
        }
        return true;
    }

    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.filebrowser);
		
		findViewById(R.id.newfilerow).setVisibility(View.GONE);
		if(isDirSelectAction())
		{
			findViewById(R.id.createfile).setVisibility(View.GONE);
			findViewById(R.id.selectdir_row).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.selectdir).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				try {
					b.putString("PATH", currentDirectory.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				intent.putExtras(b);
				setResult(SUCCESS_RETURN_CODE, intent);
				finish();
			}
		});
		View.OnClickListener createclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionid = v.getId();
				findViewById(R.id.newfilerow).setVisibility(View.VISIBLE);
			}
		};
		findViewById(R.id.createfile).setOnClickListener(createclick);
		findViewById(R.id.createdirectory).setOnClickListener(createclick);
		
		findViewById(R.id.createfiledirok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ed = (EditText)findViewById(R.id.createfiledirname);
				String filenamestr = ed.getText().toString();
				// Appends ".py" unless the name already ends in it, ignoring case: "calc" becomes
				// "calc.py", "calc.PY" stays as it is, and "notes.txt" becomes "notes.txt.py".
				if(actionid == R.id.createfile)
				{
					//check for the extension as well as if there is no extension forced it.
					if(filenamestr.lastIndexOf('.') < 0 || filenamestr.substring(filenamestr.lastIndexOf('.')).compareToIgnoreCase(".py") != 0)
					{
						filenamestr += ".py";
					}
				}
				File newfile = new File(currentDirectory + "/" + filenamestr);
				try{
					if(actionid == R.id.createdirectory)
					{
						if(!newfile.mkdir()){
							Toast.makeText(getBaseContext(), "Cannot create directory" + newfile.getAbsolutePath(), 2000).show();
						}
					}
					else if(actionid == R.id.createfile)
					{
						// createNewFile returns false when the file already exists, which leads to
						// the error toast; on success browseTo sees a plain file and opens the
						// confirm dialog that can return it.
						if(!newfile.createNewFile())
						{
							Toast.makeText(getBaseContext(), "Cannot create file" + newfile.getAbsolutePath(), 2000).show();
						}
						else
						{
							//successfully created so open a script
							if(newfile.exists())
								browseTo(newfile);
						}
					}
					else
					{
						Toast.makeText(getBaseContext(), "Cannot create " + newfile.getAbsolutePath(), 2000).show();
					}
					// Relists the current folder after every create attempt, so a new entry shows
					// even when the confirm dialog is cancelled.
					browseTo(currentDirectory);
				}catch (Exception e) {
					Toast.makeText(getBaseContext(), "Exception occured: " + e.toString(), 2000).show();
				}
				// Runs after success, failure or exception alike, so the next OK press needs a
				// fresh create click.
				actionid = -1;
				findViewById(R.id.newfilerow).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.createfiledircancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionid = -1;
				findViewById(R.id.newfilerow).setVisibility(View.GONE);
			}
		});
		// A missing extra, or a start path that does not exist, falls back to /sdcard.
		String startdir = getIntent().getStringExtra(START_DIR);
		if(startdir == null)
			startdir = "/sdcard";
		
		mfilter = getIntent().getStringExtra(WILDCARD);
		if(mfilter == null)
			mfilter = "*";
		File fcheck = new File(startdir);
		if(!fcheck.exists())
			browseTo(new File("/sdcard"));
		else
			browseTo(fcheck);
	}
	
	/*******************************************************************
	 * This function browses up one level
	 * according to the field: currentDirectory
	 */
	private void upOneLevel(){
		// Stops at /sdcard, compared by absolute path, so the user cannot climb above it; at a
		// folder with no parent nothing happens.
		if(this.currentDirectory.getParent() != null)
			if(this.currentDirectory.getAbsolutePath().compareTo("/sdcard") == 0)
				Toast.makeText(this, "Cannot browse to root.", 1000).show();
			else
				this.browseTo(this.currentDirectory.getParentFile());
	}
	private void browseTo(final File aDirectory) {
		// A directory is entered; anything else, including a path that does not exist, is treated
		// as a file choice and confirmed.
		if (aDirectory.isDirectory()){
			// Set before fill, which reads currentDirectory to decide whether ".." is offered.
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
			TextView titleManager = (TextView)findViewById(R.id.titleManager);
			try {
				titleManager.setText(aDirectory.getCanonicalPath());
			} catch (IOException e) {
				Toast.makeText(this, "Error occured: " +	e.toString(), 1000).show();
			}
		}else{

			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Returning from the intent
					Intent intent = new Intent();
					Bundle b = new Bundle();
					// Returns the absolute path, while the select-dir button returns the canonical
					// one.
					b.putString("PATH", aDirectory.getAbsolutePath());
					intent.putExtras(b);
					setResult(SUCCESS_RETURN_CODE, intent);
					finish();
				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			// Show a dialog to confirm the chosen file
			new AlertDialog.Builder(this)
			.setTitle("Choose File")
			.setMessage("Choose " + aDirectory.getName() + "?")
			.setPositiveButton("Ok", okButtonListener)
			.setNegativeButton("Cancel", cancelButtonListener)
			.show();
		}
	}

	/**
	 * Builds the list as: "..", then sorted directories, then sorted files matching mfilter.
	 * Directory-select mode lists only directories. onListItemClick indexes directoryEntries by
	 * list position, so this order is the contract. A directory that cannot be read (files is
	 * null) lists only "..".
	 */
	private void fill(File[] files) {
		List<String> filelist = new ArrayList<String>();
		this.directoryEntries.clear();
		if(files == null) files = new File[0];

		for (File file : files) {
			if(isDirSelectAction() && !file.isDirectory()) continue;
			if(file.isDirectory())
				this.directoryEntries.add(file.getName());
			else{
				if(!wildCardMatch(file.getName(), mfilter))
					continue;

				filelist.add(file.getName());
			}

		}
		// String ordering is case-sensitive, so "Zeta" sorts before "alpha"; ".." is inserted only
		// after sorting, so it stays at index 0.
		Collections.sort(this.directoryEntries);
		Collections.sort(filelist);
		// At the filesystem root getParent is null, so the list starts directly with the first
		// directory.
		if(this.currentDirectory.getParent() != null)
			this.directoryEntries.add(0, "..");

		this.directoryEntries.addAll(filelist);
		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.filebrowserrow, this.directoryEntries);

		this.setListAdapter(directoryList);
	}

	// React to list item clicks here
	protected void onListItemClick(ListView l, View v, int position, long id){
		try{
			// Children are joined to the canonical current path; ".." is recognised by name and
			// sent to upOneLevel rather than opened as a path.
			String selectedFileString = this.currentDirectory.getCanonicalPath() + "/" + this.directoryEntries.get(position);

			if (this.directoryEntries.get(position).equals("..")) {
				this.upOneLevel();
			}
			else{
				File clickedFile = new File(selectedFileString);
				if(clickedFile != null)
					this.browseTo(clickedFile); 
			}
		}catch (IOException e) {
			Toast.makeText(this, "Error occured: " + e.toString(), 1000).show();
		}
	}	
}
