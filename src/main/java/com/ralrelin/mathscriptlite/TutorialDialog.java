/*
 * Shows a list backed by a string adapter that starts empty, so rows appear only once items are
 * added to madapter.
 */
package com.ralrelin.mathscriptlite;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TutorialDialog extends Dialog 
{
	ArrayAdapter<String> madapter;
    public TutorialDialog(Context context) {
        super(context);
       	ListView lv=new ListView(getContext());
       	madapter= new ArrayAdapter<String> (getContext(), android.R.layout.simple_list_item_1 );              
       	lv.setAdapter(madapter);
       	setContentView(lv);
    }	
}
