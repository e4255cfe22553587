/*
 * A TableLayout whose constructor only passes the context to the base class.
 */
package com.ralrelin.mathscriptcommons;

import android.content.Context;
import android.widget.TableLayout;

public class KeyPad extends TableLayout {

	public KeyPad(Context context, String mpadelement) 
	{
		super(context);
	}
	
}
