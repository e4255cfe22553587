/*
 * Shows a MathGestureView, created with the dialog's own context, in a dialog stretched to fill
 * the screen.
 */
package com.ralrelin.mathscriptlite;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

public class EquationByGesture extends Dialog {

	MathGestureView mwview = new MathGestureView(getContext());
	
	public EquationByGesture(Context context) {
		super(context);
        setContentView(mwview);	
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}
}
