/*
 * Wraps a FileBrowserView in an untitled dialog pinned to the top of the screen with a transparent
 * background. When the browser dismisses itself, the dialog closes, and the file-choice listener
 * is passed through to the browser.
 */
package com.ralrelin.mathscriptlite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;

public class FileOpenDialog extends Dialog {

	private FileBrowserView.FileListAdapter madapter;
	FileBrowserView mbrowser = null;
	public FileOpenDialog(Context context, String rootdir, String inidir, String extension) 
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mbrowser = new FileBrowserView(getContext(),rootdir,inidir,extension);
		setContentView(mbrowser);
		
		getWindow().setGravity(Gravity.TOP);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Links the browser's own dismiss event to closing this dialog.
		mbrowser.setOnDismissListener(new FileBrowserView.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				dismiss();
			}
		});
	}
	/**
	 * The browser is built in the constructor, so this can be called at any time after
	 * construction.
	 */
	public void setOnFileChosenListener(FileBrowserView.OnFileChooseListener ofch)
	{
		mbrowser.setOnFileChooseListener(ofch);
	}

}
