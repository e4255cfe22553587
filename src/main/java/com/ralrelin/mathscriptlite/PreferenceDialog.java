/*
 * Shows and edits the app's settings, kept in the private "MainPref" SharedPreferences store. The
 * constructor binds the views and wires the listeners, then fills the fields with defaults and
 * overlays the stored values; show() reloads from the store each time, so edits that were never
 * saved are discarded. OK writes every field through SaveToPrefs, while the manage buttons start
 * FileDownloader with their array index as the request code. SavePackageRoot records package roots
 * under that same index, and CheckDisplayMethodSelection reads those stored values to reject
 * display modes whose package is not configured.
 */
package com.ralrelin.mathscriptlite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

public class PreferenceDialog extends Dialog 
{	
	static final int TEST_REQUEST=1;
	/**
	 * Keys in the MainPref store; the value stored under DISPLAY_TYPE is one of the DISPLAY_
	 * constants below.
	 */
	public static final String AUTOSOLVE="AUTOSOLVE"; 
	public static final String CHART_ASPECT_RATIO="CHART_ASPECT_RATIO";
	public static final String CHART_HEIGHT="CHART_HEIGHT";
	public static final String CHART_LINEWIDTH="CHART_LINEWIDTH";
	public static final String CURRENT_FILE="CURRENT_FILE";
	public static final String EQUATION_HEIGHT="EQUATION_HEIGHT";
	public static final String STARTUPSCRIPT="STARTUPSCRIPT";
	public static final String EQUATIONEDIT_HEIGHT="EQUATIONEDIT_HEIGHT";
	public static final String BUTTON_SCALE="BUTTON_SCALE";
	public static final String BUTTON_CUSTOM="BUTTON_CUSTOM"; 
	public static final String EQBUTTON_LATEX="EQBUTTOM_LATEX";	
	public static final String EXTRAS_ROOT="EXTRAS_ROOT";
	public static final String TEMP_DIR="TEMP_DIR";
	public static final String DISPLAY_TYPE="DISPLAY_TYPE";
	public static final String SYMPY_ROOT="SYMPY_ROOT"; 
	public static final String PYTHON_ROOT="PYTHON_ROOT";
	public static final String JSMATH_ROOT="JSMATH_ROOT";
	public static final String MATHJAX_ROOT="MATHJAX_ROOT";	
	public static final String MIMELIB_ENABLED="MIMELIB_ENABLED";
	public static final String MIMETEX_ROOT="MIMETEX_ROOT";
	/**
	 * Display type values are child positions in the prefs_displaytype radio group, as SaveToPrefs
	 * stores them and LoadFromPrefs restores them.
	 */
	public static final int DISPLAY_TEXT=0;
	public static final int DISPLAY_GIF=1;
	public static final int DISPLAY_JSMATH=2;
	/**
	 * The manage buttons, the file that marks each package's root and the key its root is stored
	 * under. The index is FileDownloader's request code.
	 */
	static final int[] MANAGE_BUTTONS={R.id.prefs_manage_python, R.id.prefs_manage_core, R.id.prefs_manage_gif, R.id.prefs_manage_jsmath};
	static final String[] MANAGE_CHECKFILES={"os.py", "sympy/__init__.py", "mimetex", "jsMath.js"};
	/**
	 * The loop in the constructor indexes all three arrays with the same i, so their lengths and
	 * orders must stay parallel.
	 */
	static final String[] MANAGE_ROOTS={PYTHON_ROOT, SYMPY_ROOT, MIMETEX_ROOT, JSMATH_ROOT};
	
	private RadioGroup mDisplayTypeRadio=null;
	private EditText mstartup=null;
	private EditText mchartheight=null;
	private EditText mequationheight=null;
	private EditText mchartaspect=null;
	private EditText mchartlinewidth=null;
		
	
	SharedPreferences mSharedPreferences ;
	public PreferenceDialog(Context context) 
	{
		super(context);
		// The store is fetched before the views are filled, because LoadDefaults builds the
		// startup script from package roots read from it.
		mSharedPreferences=getContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		setContentView(R.layout.preferences);
		mchartheight=(EditText)findViewById(R.id.prefs_chart_height);
		mchartaspect=(EditText)findViewById(R.id.prefs_chart_aspect_ratio);
		mchartlinewidth=(EditText)findViewById(R.id.prefs_chart_linewidth);
		mequationheight=(EditText)findViewById(R.id.prefs_equation_height);
		mstartup=(EditText)findViewById(R.id.prefs_startupscript);
		// Expand the startup script editor only while it has focus.
		mstartup.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
            public void onFocusChange(View v, boolean hasFocus) {                
                if (v.isFocused()){
                	mstartup.setMaxLines(10000);
                } else {   
                	mstartup.setMaxLines(2);
                }
            }
        });		
		mDisplayTypeRadio=(RadioGroup)findViewById(R.id.prefs_displaytype);
		mDisplayTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reverting with check() inside CheckDisplayMethodSelection fires this listener
				// again, which then validates the restored choice.
				CheckDisplayMethodSelection();
			}});
		((CheckBox)findViewById(R.id.prefs_eqbuilder_latex)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CheckDisplayMethodSelection();
			}
		});
		// Defaults come first; stored values then replace the autosolve, startup script and LaTeX
		// fields only when their keys exist, while the numeric fields fall back to the same
		// literals as LoadDefaults.
		LoadDefaults();
		LoadFromPrefs();
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		findViewById(R.id.prefs_ok).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// SaveToPrefs parses the numbers before commit, so a bad number throws before
					// anything is written and the dialog stays open showing the message.
					SaveToPrefs();
					PreferenceDialog.this.dismiss();
				} catch (NumberFormatException e) {
					Toast.makeText(getContext(), "Not a number: "+e.getMessage(),1000).show();
				}
			}
		});
		for (int i=0;i<MANAGE_BUTTONS.length;i++)
		{
			// Copied to a final local so each listener keeps its own index, which is also the
			// activity request code matching MANAGE_CHECKFILES and MANAGE_ROOTS.
			final int request=i;
			findViewById(MANAGE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the button's label, a data folder under /sdcard named after the app
					// package, and the check file for this index.
					getOwnerActivity().startActivityForResult(FileDownloader.DownloadIntentConstructor(getContext(),
							((Button)v).getText().toString(), "/sdcard/"+getContext().getPackageName()+"/data", "",
							MANAGE_CHECKFILES[request], false), request);
				}
			});
		}
		findViewById(R.id.prefs_cancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Edits made here are dropped, because show() reloads the stored values next time.
				PreferenceDialog.this.dismiss();												
			}
		});
		findViewById(R.id.prefs_reset).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				// Resets only the fields; nothing reaches the store until OK is pressed.
				LoadDefaults();
			}
		});
	}
	void CheckDisplayMethodSelection()
	{
		int checkedid= mDisplayTypeRadio.getCheckedRadioButtonId();
		boolean isvalid=true;
		// Cases follow the button's position among the group's children. Reordering the layout
		// children changes what stored values mean.
		switch(mDisplayTypeRadio.indexOfChild(findViewById(checkedid))) {
		case DISPLAY_TEXT:
			// Text display requires nothing.
			break;
		case DISPLAY_GIF:
			// GIF display requires we have the mimetex library.
			if (!mSharedPreferences.getBoolean(PreferenceDialog.MIMELIB_ENABLED, false)) {
				Toast.makeText(this.getContext(), "Mimetex library not found.",1000).show();
				isvalid=false;
			}
			break;
		case DISPLAY_JSMATH:
			// JsMath display requires that JSMATH_ROOT is configured. 
			if (!mSharedPreferences.contains(PreferenceDialog.JSMATH_ROOT)) {
				Toast.makeText(this.getContext(), "JsMath installation not configure.",1000).show();
				isvalid=false;
			}			
			break;
		}
		// A rejected choice reverts to the stored display type, or to text if none is stored; for
		// example, with GIF stored, picking JsMath without a root returns the selection to GIF.
		if (!isvalid) mDisplayTypeRadio.check(mDisplayTypeRadio.getChildAt(mSharedPreferences.getInt(PreferenceDialog.DISPLAY_TYPE, DISPLAY_TEXT)).getId());
		
		// Checked apart from the radio group: LaTeX equation buttons also need mimetex, so the box
		// is cleared when the library is not enabled.
		if (((CheckBox)findViewById(R.id.prefs_eqbuilder_latex)).isChecked()
		   && !mSharedPreferences.getBoolean(PreferenceDialog.MIMELIB_ENABLED, false)) {
			Toast.makeText(this.getContext(), "Mimetex library not found.",1000).show();
			((CheckBox)findViewById(R.id.prefs_eqbuilder_latex)).setChecked(false);
					
		}
	}
	
	
	
	public String GenerateStartupScript()
	{
		// Each missing root inserts the literal path INVALID; for example, with PYTHON_ROOT set to
		// /sdcard/py, the second line becomes sys.path.append('/sdcard/py');
		String initScript =
			"import sys;\n"+
			"sys.path.append(\'" + mSharedPreferences.getString(PYTHON_ROOT,"INVALID")+"\');\n"+
			"sys.path.append(\'" + mSharedPreferences.getString(EXTRAS_ROOT, "INVALID")+"\');\n"+
			"import os;\n"+
			"sys.path.append(\'" +mSharedPreferences.getString(SYMPY_ROOT, "INVALID")+"\');\n"+
			"import sympy;\n"+
			"from sympy import *;\nfrom sympy.interactive import *;\nx,y,z=symbols('x y z');";
		return initScript;
	}
	
	public void LoadDefaults()
	{
		// Uses DISPLAY_TEXT as a child position, the same way the display type is stored.
		mDisplayTypeRadio.check(mDisplayTypeRadio.getChildAt(DISPLAY_TEXT).getId());
		
		((CheckBox)findViewById(R.id.prefs_autosolve)).setChecked(true);
		((EditText)findViewById(R.id.prefs_startupscript)).setText(GenerateStartupScript());
		mequationheight.setText("15");
		mchartheight.setText("40");
		mchartaspect.setText("1.0");
		mchartlinewidth.setText("5.0");
		((CheckBox)findViewById(R.id.prefs_eqbuilder_latex)).setChecked(false);
	}
	public void LoadFromPrefs()
	{
															
		// The stored value is a child position in the group; a missing key selects text.
		mDisplayTypeRadio.check(mDisplayTypeRadio.getChildAt(mSharedPreferences.getInt(PreferenceDialog.DISPLAY_TYPE, DISPLAY_TEXT)).getId());
		if (mSharedPreferences.contains(PreferenceDialog.AUTOSOLVE))
		{
			((CheckBox)findViewById(R.id.prefs_autosolve)).setChecked(mSharedPreferences.getBoolean(PreferenceDialog.AUTOSOLVE, true));
		}	
		if (mSharedPreferences.contains(PreferenceDialog.STARTUPSCRIPT))
		{
			((EditText)findViewById(R.id.prefs_startupscript)).setText(mSharedPreferences.getString(PreferenceDialog.STARTUPSCRIPT,""));
		}	
		// Numeric fields always take either the stored values or these defaults, which match
		// LoadDefaults.
		mequationheight.setText(String.valueOf(mSharedPreferences.getInt(PreferenceDialog.EQUATION_HEIGHT, 15)));
		mchartheight.setText(String.valueOf(mSharedPreferences.getInt(PreferenceDialog.CHART_HEIGHT, 40)));
		mchartaspect.setText(String.valueOf(mSharedPreferences.getFloat(PreferenceDialog.CHART_ASPECT_RATIO, 1.0f)));
		mchartlinewidth.setText(String.valueOf(mSharedPreferences.getFloat(PreferenceDialog.CHART_LINEWIDTH, 5.0f)));
		if (mSharedPreferences.contains(PreferenceDialog.EQBUTTON_LATEX))		
		{
			((CheckBox)findViewById(R.id.prefs_eqbuilder_latex)).setChecked(mSharedPreferences.getBoolean(PreferenceDialog.EQBUTTON_LATEX, false));
		}

	}
	
	public void SaveToPrefs()
	{	
		
		SharedPreferences.Editor ed=mSharedPreferences.edit();
		int checkedid=mDisplayTypeRadio.getCheckedRadioButtonId();
		// Stores the checked button's position, not its view id, so the value lines up with the
		// DISPLAY_ constants.
		ed.putInt(PreferenceDialog.DISPLAY_TYPE, mDisplayTypeRadio.indexOfChild(findViewById(checkedid)));															
		ed.putBoolean(PreferenceDialog.AUTOSOLVE, ((CheckBox)findViewById(R.id.prefs_autosolve)).isChecked());
		ed.putString(PreferenceDialog.STARTUPSCRIPT, ((EditText)findViewById(R.id.prefs_startupscript)).getText().toString());
		// Parse failures here throw NumberFormatException before commit, so the edits already put
		// into the editor are never written.
		ed.putInt(PreferenceDialog.EQUATION_HEIGHT,Integer.parseInt(mequationheight.getText().toString()));
		ed.putInt(PreferenceDialog.CHART_HEIGHT,Integer.parseInt(mchartheight.getText().toString()));
		ed.putFloat(PreferenceDialog.CHART_ASPECT_RATIO,Float.parseFloat(mchartaspect.getText().toString()));
		ed.putFloat(PreferenceDialog.CHART_LINEWIDTH,Float.parseFloat(mchartlinewidth.getText().toString()));
		ed.putBoolean(PreferenceDialog.EQBUTTON_LATEX,((CheckBox)findViewById(R.id.prefs_eqbuilder_latex)).isChecked());
		// commit writes synchronously, so later reads from the store see these values.
		ed.commit();
	}
	/**
	 * Stores the root folder that FileDownloader found for the package of manage button 'request';
	 * Mimetex's also enables GIF display.
	 */
	void SavePackageRoot(int request, String dir)
	{
		SharedPreferences.Editor ed=mSharedPreferences.edit();
		ed.putString(MANAGE_ROOTS[request], dir);
		if (MANAGE_ROOTS[request].equals(MIMETEX_ROOT)) ed.putBoolean(MIMELIB_ENABLED, true);
		ed.commit();
	}
	String GetSympyRoot()
	{
		return mSharedPreferences.getString(PreferenceDialog.SYMPY_ROOT, "/sdcard/sympy");
	}
	
	@Override
	public void show() 
	{
		// Reloading discards edits left over from a cancel, and resetting to two lines undoes any
		// expansion the focus listener left.
		LoadFromPrefs();
		mstartup.setMaxLines(2);
		super.show();
	}	
}
