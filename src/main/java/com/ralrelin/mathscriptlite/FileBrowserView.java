/*
 * Embeddable file chooser: a row of New File, New Dir., Delete and Cancel buttons above a grid of
 * the current folder's entries. The inner FileListAdapter holds the current location as a stack of
 * path segments with the root first; entering a folder pushes a segment, the ".." cell pops one,
 * and RefreshList rebuilds the listing from the joined segments. The Delete button toggles
 * m_mode_delete, which turns grid taps from navigating or choosing into a confirm-and-delete
 * dialog. Choosing an existing file, or creating one, reports its absolute path to
 * onFileChooseListener and then calls onDismissListener; the Cancel button only dismisses.
 */
package com.ralrelin.mathscriptlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class FileBrowserView  extends LinearLayout{

	/**
	 * Default listener only shows a toast saying that no action is set; hosts replace it through
	 * setOnFileChooseListener.
	 */
	OnFileChooseListener onFileChooseListener = new OnFileChooseListener() {

		public void onFileChosen(String filepath) {
			Toast.makeText(getContext(), "File: " + filepath + ":: No action defined", Toast.LENGTH_LONG).show();
		}
	};

	public void setOnFileChooseListener(OnFileChooseListener listener) {
		this.onFileChooseListener = listener;
	}

	public interface OnFileChooseListener{
		public void onFileChosen(String filepath);
	}

	/**
	 * Default dismiss listener does nothing, so the Cancel button has no effect until a host sets
	 * one.
	 */
	OnDismissListener onDismissListener = new OnDismissListener() {
		
		public void onDismiss() {
		}
	};

	public void setOnDismissListener(OnDismissListener listener) {
		this.onDismissListener = listener;
	}

	public interface OnDismissListener{
		public void onDismiss();
	}

	FileListAdapter madapter;
	
	/**
	 * rootpath is the highest folder the user can reach, relative_inipath gives the starting
	 * folder below it, and extension is the suffix a file name must end with to be listed.
	 */
	public FileBrowserView(Context context, String rootpath, String relative_inipath, String extension) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		Button nfile = new Button(getContext());
		nfile.setText("New File");
		nfile.setBackgroundResource(R.drawable.equationbuilder_key);
		ll.addView(nfile, lp);
		// moncreatefile and moncreatedir are declared further down, but field initializers run
		// before the constructor body, so both are already set here.
		nfile.setOnClickListener(moncreatefile);
		nfile.setTypeface(null, Typeface.BOLD);

		Button ndir = new Button(getContext());
		ndir.setText("New Dir.");
		ndir.setBackgroundResource(R.drawable.equationbuilder_key);
		ll.addView(ndir, lp);
		ndir.setOnClickListener(moncreatedir);
		ndir.setTypeface(null, Typeface.BOLD);
		
		//Selecting delete mode
		Button bdelete = new Button(getContext());
		bdelete.setText("Delete");
		bdelete.setBackgroundResource(R.drawable.equationbuilder_key);
		ll.addView(bdelete, lp);
		// Toggles delete mode and shows it by swapping the button background; the mode stays on
		// until the button is pressed again.
		bdelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!m_mode_delete)
				{
					m_mode_delete = true;
					((Button)v).setBackgroundResource(R.drawable.button_background_pressed_yellow);
				}
				else
				{
					m_mode_delete = false;
					((Button)v).setBackgroundResource(R.drawable.equationbuilder_key);
				}
			}
		});
		bdelete.setTypeface(null, Typeface.BOLD);
		
		Button bcancel = new Button(getContext());
		bcancel.setText("Cancel");
		bcancel.setBackgroundResource(R.drawable.equationbuilder_key);
		ll.addView(bcancel, lp);
		bcancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onDismissListener.onDismiss();
			}
		});
		bcancel.setTypeface(null, Typeface.BOLD);
		
		addView(ll);
		madapter = new FileListAdapter(rootpath, relative_inipath, extension);
		GridView gv = new GridView(getContext());
		gv.setAdapter(madapter);
		addView(gv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The first listing loads only after the grid has its adapter; if the start folder cannot
		// be listed, a toast shows and the grid stays empty.
		madapter.RefreshList();
		
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Index 0 is always "..", because RefreshList puts it first, so position 0 means
				// go up, or is refused in delete mode.
				final String flname = madapter.mfilelist.get(position);
				if(position == 0)
				{
					if(!m_mode_delete)
					{
						//Back to parent directory if possible
						if(madapter.mpathlist.size() > 1)
						{
							// Popping stops at the root segment, so navigation never rises above
							// rootpath.
							madapter.mpathlist.remove(madapter.mpathlist.size() - 1);
							madapter.RefreshList();
						}
						else
							Toast.makeText(getContext(), "Cannot navigate to parent folder", Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(getContext(), "Cannot delete a parent tree.", Toast.LENGTH_LONG).show();
				}
				else
				{
					// GetRootPath already ends in '/', so this path has a doubled separator, which
					// java.io.File collapses.
					final File fl = new File(madapter.GetRootPath() + "/" + flname);
					if(fl.isDirectory())
					{
						//Need to dive in the directory or delete this.
						if(m_mode_delete)
						{
							new AlertDialog.Builder(getContext())
							.setMessage("Delete directory: " + fl.getName() + " ?")
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// File.delete removes a directory only when it is empty, so a
									// folder with contents ends in the error toast and stays
									// listed.
									if(!fl.delete())
										Toast.makeText(getContext(), "Error in deleting folder", Toast.LENGTH_LONG).show();
									else
										madapter.RefreshList();
								}
							}) 
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
						}
						else
						{
							//Navigate to folder
							madapter.mpathlist.add(flname);
							// The segment is pushed before refreshing. GetRootPath then includes
							// it, and a folder that cannot be listed is left again.
							if(!madapter.RefreshList())
								madapter.mpathlist.remove(madapter.mpathlist.size() - 1);
						}
					}
					else
					{
						if(m_mode_delete)
						{
							new AlertDialog.Builder(getContext())
							.setMessage("Delete file: " + fl.getName() + " ?")
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if(!fl.delete())
										Toast.makeText(getContext(), "Cannot delete folder. Make sure it is empty.", Toast.LENGTH_LONG).show();
									else
										madapter.RefreshList();
								}
							}) 
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
						}
						else
						{
							//Selected a file
							onFileChooseListener.onFileChosen(fl.getAbsolutePath());
							onDismissListener.onDismiss();
						}
					}
				}
			}
		});
	}

	/**
	 * Read by the grid click handler; while true, taps on entries other than ".." open delete
	 * prompts.
	 */
	boolean m_mode_delete = false;
	OnClickListener moncreatefile = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			alert.setTitle("Create new file");
			// Shows the current folder as joined from the segment stack, with its trailing '/'.
			alert.setMessage("Cur. Dir.: " + madapter.GetRootPath());

			// Set an EditText view to get user input 
			final EditText input = new EditText(getContext());
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					//Add New file
					File fl = new File(madapter.GetRootPath() + "/" + value);
					boolean createsucceed = false;
					try {
						// createNewFile returns false if the name already exists; an IOException
						// also leaves createsucceed false, so both cases show the toast.
						createsucceed = fl.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(!createsucceed)
						Toast.makeText(getContext(), "Cannot create file", Toast.LENGTH_LONG).show();
					else
					{
						//Selected a file
						onFileChooseListener.onFileChosen(fl.getAbsolutePath());
						onDismissListener.onDismiss();
					}
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alert.show();
		}
	};

	OnClickListener moncreatedir = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			alert.setTitle("Create new directory");
			alert.setMessage("Cur. Dir.: " + madapter.GetRootPath());

			// Set an EditText view to get user input 
			final EditText input = new EditText(getContext());
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					//Add New directory at current Dir.
					File fl = new File(madapter.GetRootPath() + "/" + value);
					// mkdir creates only the last level, so a name whose intermediate folders are
					// missing fails; on success the grid is relisted to show the new folder.
					if(!fl.mkdir())
						Toast.makeText(getContext(), "Cannot create file", Toast.LENGTH_LONG).show();
					else
						madapter.RefreshList();
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alert.show();
		}
	};

	/**
	 * Backs the grid: mfilelist holds the cells in order ("..", then directories, then files
	 * matching the suffix), and mpathlist holds the location segments, root first.
	 */
	class FileListAdapter extends BaseAdapter {
		List<String> mfilelist = new ArrayList<String>();
		List<String> mpathlist = new ArrayList<String>();
		String mwildcard = "*";

		FileListAdapter(String rootpath) {
			mpathlist.add(rootpath);
		}
		/**
		 * Splits startpath on '/' into segments after the root; StringTokenizer skips empty
		 * tokens, so "scripts//math/" and "scripts/math" both give root, "scripts", "math".
		 */
		FileListAdapter(String rootpath, String startpath, String wildcard) {
			mpathlist.add(rootpath);
			if(startpath != null && startpath.length() > 0)
			{
				StringTokenizer stk = new StringTokenizer(startpath, "/");
				while(stk.hasMoreTokens())
				{
					String spath = stk.nextToken(); 
					mpathlist.add(spath);
				}
			}
			mwildcard = wildcard;
		}
		@Override
		public int getCount() {
			return mfilelist.size();
		}
		@Override
		public Object getItem(int position) {
			return mfilelist.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every item reports id 0; clicks are resolved by position instead.
			return 0;
		}
		/**
		 * Joins all segments with a trailing '/': root "/sdcard" with segments "scripts" and
		 * "math" gives "/sdcard/scripts/math/".
		 */
		String GetRootPath()
		{
			String rootpath = "";
			ListIterator<String> li = mpathlist.listIterator(); 
			while(li.hasNext())
				rootpath += li.next() + "/";
			return rootpath;
		}
		boolean RefreshList()
		{
			String rootpath = GetRootPath();
			File froot = new File(rootpath);
			// list returns null when the folder is missing or unreadable; the old cells are then
			// kept and false is returned.
			String[] flist = froot.list();
			if(flist != null)
			{
				mfilelist.clear();

				List<String> fcollection = new ArrayList<String>();

				for(int i = 0; i < flist.length; i++)
					fcollection.add(flist[i]);
				// Sorted once, case-sensitively; the two passes below take directories and then
				// files from this one order.
				Collections.sort(fcollection);

				//Adding parent directory
				mfilelist.add("..");

				//Adding directory at first
				ListIterator<String> li = fcollection.listIterator();
				while(li.hasNext())
				{
					String filename = li.next();
					File flcheck = new File(rootpath + "/" + filename);
					if(flcheck.isDirectory())
						mfilelist.add(filename);
				} 
				li = fcollection.listIterator();
				int extlen = mwildcard.length();
				while(li.hasNext())
				{
					String filename = li.next();
					File flcheck = new File(rootpath + "/" + filename);
					if(!flcheck.isDirectory())
					{
						// Files are kept by suffix, not by pattern: with ".py" a name must be
						// longer than the suffix and end with it, so "a.py" is listed but a file
						// named exactly ".py" is not, and an empty suffix lists no files.
						if(extlen > 0 && filename.length() > extlen && filename.substring(filename.length() - extlen).compareTo(mwildcard) == 0)
							mfilelist.add(filename);
					}
				} 
				// Makes the grid redraw its cells from the new mfilelist.
				notifyDataSetChanged();
			}
			else
				Toast.makeText(getContext(), "Cannot list folder", Toast.LENGTH_LONG).show();
			return flist != null;
		}
		public View getView(final int position, View convertView, ViewGroup parent) 
		{ 
			// Reuses a recycled cell when one is given; the cells this method builds have the
			// TextView as child 0, which the cast relies on.
			LinearLayout ll = (LinearLayout)convertView;
			TextView tv;
			if(ll == null)
			{
				ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				tv = new TextView(getContext());
				ll.addView(tv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			else
			{
				tv = (TextView)ll.getChildAt(0);
			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.00f);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(Color.BLACK);
			File fl = new File(GetRootPath() + "/" + mfilelist.get(position));
			// Each cell checks the file system again, so an entry removed after the listing is
			// drawn as a file.
			if(fl.isDirectory())
			{
				tv.setBackgroundResource(R.drawable.button_background_normal_green);
				// Directories get a trailing '/' and a green background, which tells them apart
				// from files.
				tv.setText(mfilelist.get(position) + "/");
			}
			else
			{
				tv.setBackgroundResource(R.drawable.eqinput_background);
				tv.setText(mfilelist.get(position));
			}
			ll.setBackgroundColor(Color.TRANSPARENT);
			return ll; 
		}
	}
}
