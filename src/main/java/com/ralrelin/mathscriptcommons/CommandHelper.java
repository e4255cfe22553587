/*
 * A LinearLayout whose constructor only sets horizontal orientation, so children line up left to
 * right.
 */
package com.ralrelin.mathscriptcommons;

import android.content.Context;
import android.widget.LinearLayout;

public class CommandHelper extends LinearLayout {

	public CommandHelper(Context context, String cmd ) 
	{
		super(context);
		this.setOrientation(HORIZONTAL);
	}
	
	
}
