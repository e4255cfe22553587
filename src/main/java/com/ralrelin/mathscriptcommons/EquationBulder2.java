/*
 * A Dialog subclass whose constructor only passes the context to Dialog.
 */
package com.ralrelin.mathscriptcommons;

import android.app.Dialog;
import android.content.Context;

public class EquationBulder2 extends Dialog 
{

	public EquationBulder2(Context context) 
	{
		super(context);
	}
	
}
