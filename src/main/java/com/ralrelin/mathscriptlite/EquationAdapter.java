/*
 * Keeps the list of script equations shown one per row, loads and saves them as a text file or a
 * Bundle, and evaluates them on a background thread. StartSolving launches mSolveTask, which walks
 * items in order and reports through mHandler, so list refreshes and toasts run on the thread that
 * built the adapter. ResetSolver marks equations unevaluated and, from index 0, reruns the startup
 * script. InitSymPy must finish before StartSolving will start anything. The constructor also
 * builds the color table that GetColorIndex cycles through.
 */
package com.ralrelin.mathscriptlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class EquationAdapter extends BaseAdapter
{
    private Context mContext;
    private PreferenceDialog mPreferenceDialog; 
    boolean autoSolve = true;
    /**
     * Cleared by the solver thread when it ends and by StopSolving; volatile so the UI thread sees
     * the change.
     */
    volatile boolean isRunning = false;
    /**
     * Stays false while InitSymPy runs its scripts; until it is true, StartSolving refuses to
     * start and ResetSolver skips the startup script.
     */
    boolean isInitialized = false;   
    /**
     * The newest solver thread; an older thread that is still finishing compares itself with this
     * so it doesn't clear isRunning for its successor.
     */
    volatile Thread meqsolvethread = null;
    GoogleAnalyticsTracker mtracker = null;

    static final int NCOLORGRADS = 50;

    /**
     * Order in which GetColorIndex picks entries of mcolorgrads; filled in the constructor.
     */
    private List<Integer> mcolorindex=new ArrayList<Integer>();
    
    List<Equation> items;

	EquationBuilder meqbuilder;
    BuyProDialog mbuydialog;
    
    /**
     * Shows the string stored under MESSAGE in a message's data as a toast and ignores messages
     * without it; like mHandler, it is bound to the looper of the thread that creates the adapter.
     */
    Handler mToastHandler = new Handler()
    {
  	  @Override
	  public void handleMessage(Message msg)
	  {
  		  Bundle b = msg.getData();
  		  String msgstr = b.getString("MESSAGE");
  		  if (msgstr != null)
  		  {
  			  Toast.makeText(mContext, msgstr, 1000).show();
  		  }
    	  
	  }
    };
   
    /**
     * Receives solver progress from the background thread: MESSAGE_SOLVED_SINGLE invalidates the
     * list so rows redraw, MESSAGE_FINISH also queues a Finished Solving toast, and other codes
     * are ignored.
     */
    Handler mHandler = new Handler()
    {
  	  @Override
	  public void handleMessage(Message msg)
	  {
    	  switch (msg.what)
    	  {
    	  case MESSAGE_SOLVED_SINGLE: notifyDataSetInvalidated(); break;
    	  case MESSAGE_FINISH: 
    		{
        		Message toastmsg = new Message();
        		Bundle data = new Bundle(); 
        		data.putString("MESSAGE", "Finished Solving");

        		toastmsg.setData(data);
        		mToastHandler.sendMessage(toastmsg);

    			notifyDataSetInvalidated();
    		}
    	  }    		    	  
	  }
    };

    /**
     * Evaluates equations front to back until the list ends or the thread is interrupted; each
     * equation whose Evaluate returns true schedules a redraw half a second later.
     */
    private Runnable mSolveTask = new Runnable() {
  	  public void run()
  	  {
  		  // One solver at a time: a thread that StopSolving interrupted ends after its current
  		  // equation, and a newer one waits for it here.
  		  synchronized (this)
  		  {
  			  try
  			  {
  				  ListIterator<Equation> ei=items.listIterator();
  
  				  while (ei.hasNext() && ! Thread.currentThread().isInterrupted())
  				  {
  					  Equation eq;
  
  					  synchronized (ei)
  					  {
  						  eq = ei.next();
  					  }

  					  if (eq.Evaluate())
  					  {
  						  mHandler.sendEmptyMessageDelayed(MESSAGE_SOLVED_SINGLE, 500);
  					  }
  					  // The first equation in error ends the run; later equations are not visited.
  					  if (eq.IsError()) break;
  				  }
  			  }
  			  catch (Exception e)
  			  {
  				  Log.d("<<<<<<SOLVESINGLE>>>>>>>", e.toString());
  				  e.printStackTrace();
  				  
  			  }
  			  // Sent even after an exception, so the list is redrawn whatever ended the loop.
  			  mHandler.sendEmptyMessage(MESSAGE_FINISH);
  			  // A superseded thread leaves isRunning alone so it can't mark a newer run as
  			  // stopped.
  			  if (meqsolvethread == Thread.currentThread()) isRunning = false;
  		  }
  	  }
    };
    
    public Context GetViewContext()
    {
    	return mContext;
    }

    public GoogleAnalyticsTracker GetTracker()
    {
    	return mtracker;
    }
    /**
     * Replaces the list with equations read from fname: lines build up one command until a line
     * starting with #!!, which closes it and may carry equationvisible and outputvisible flags.
     * For example, lines a=1, b=2 and #!! equationvisible false give one equation a=1\nb=2 with
     * its equation hidden. On a read error it toasts and returns false, and the list keeps what
     * was read before the error.
     */
    public boolean LoadFromFile(String fname)
    {
    	// Stopped first so the solver thread isn't walking items while the list is cleared.
    	StopSolving();
	    items.clear();

	    try
	    {
	      FileInputStream fstream = new FileInputStream(fname);
	      DataInputStream in = new DataInputStream(fstream);
	      BufferedReader br = new BufferedReader(new InputStreamReader(in));
	      String strLine;
	      
	      String cmd="";

	      while ((strLine = br.readLine()) != null) 
	      {
	    	  Log.d("<<<<<>>>>>", strLine);
	    	  if (strLine.length() > 2 && strLine.substring(0, 3).compareTo("#!!")==0)
	    	  {
	    		  // Trailing newlines are dropped, but the index stops at 0, so a command of only
	    		  // newlines keeps its first one; an empty cmd gives ll of -1 and an empty string.
	    		  int ll = cmd.length()-1;
	    		  while (ll>0 && cmd.charAt(ll)=='\n') ll--;
	    		  cmd = cmd.substring(0,ll+1);
    		      
    		      Equation eq = new Equation(this,cmd);
		    	  items.add(eq);

	    		  StringTokenizer strtk = new StringTokenizer(strLine);
	    		  strtk.nextToken();
	    		  
	    		  while (strtk.hasMoreTokens())
	    		  {
		    		  String tk = strtk.nextToken();

		    		  if (tk.compareToIgnoreCase("equationvisible")==0)
	    			  {
			    		  // Boolean.valueOf gives true only for the word true in any case and
			    		  // false for anything else; a flag name with no value after it throws and
			    		  // aborts the load.
			    		  eq.mshowequation = Boolean.valueOf(strtk.nextToken());
	    			  }
		    		  if (tk.compareToIgnoreCase("outputvisible")==0)
	    			  {
			    		  eq.mshowresults = Boolean.valueOf(strtk.nextToken());
	    			  }
	    		  }
	    		  
	    		  cmd = "";
	    		  continue;
	    	  }
	    	  cmd += strLine+"\n";
	      }
	      // Text after the last marker becomes an equation only if longer than two characters, so
	      // "x\n" (two characters) is dropped.
	      if (cmd.length() > 2)
	      {
		      Equation eq = new Equation(this,cmd);
	    	  items.add(eq);
	      }

	      br.close();
	      in.close();
	   }

	   catch (Exception e)
	   {
		  Toast.makeText(mContext, "Exception: "+e.toString(), 1000).show();
		  return false;
	   }

	  // Restores the blank entry at the end; ResetSolver(0) then marks every equation unevaluated
	  // and reruns the startup script if the engine is ready.
	  AddDeleteLastEquation();
      notifyDataSetChanged();

	  Toast.makeText(mContext, "File Opened", 1000).show();

	  ResetSolver(0);
    	return true;
      
    }
    /**
     * Writes each equation as its non-empty lines followed by a #!! line with both visibility
     * flags, the format LoadFromFile reads. An empty command still splits to one empty string, so
     * it is written as a lone marker line and reloads as an empty equation.
     */
    public boolean SaveFile(String fname)
    {
		   try
		   {

		      FileWriter fstream = new FileWriter(fname);
		      BufferedWriter out = new BufferedWriter(fstream);
		      
		      ListIterator<Equation> ei=items.listIterator();
		      
		      while (ei.hasNext())
		      {
		    	  Equation eq = ei.next();
		    	  String [] lines = eq.GetCommand().split("[\\r\\n]+");
		    	  
		    	  if (lines.length > 0)
		    	  {
		    		  for (int i=0;i<lines.length;i++)
		    		  {
		    			  if (lines[i].length() > 0)
		    			  {
	                          out.write(lines[i]+"\n");		    				  
		    			  }
		    		  }
				      out.write("#!! equationvisible " + String.valueOf(eq.mshowequation) + 
		    				  				 " outputvisible " + String.valueOf(eq.mshowresults) + "\n");		    		  
		    	  }
		      }
		
		      out.close();
		       
		   }	   
		   catch (FileNotFoundException ex)
		   {
		      // FileWriter reports a path it cannot create or open as FileNotFoundException.
		      Toast.makeText(mContext, "File not found", 1000).show();
		      return false;

		   }
		   catch (IOException ex)		   
		   {
	         Toast.makeText(mContext, "Error in saving file: " + ex.toString(), 1000).show();
	         return false;
		   }

		   Toast.makeText(mContext, "Saved File", 1000).show();

		   return true;

          
    }
    
    /**
     * Stores only the command texts under EQLIST; visibility flags are not kept.
     */
    void SaveToBundle(Bundle b)
    {
    	String [] eqlist = new String[items.size()];
    	
    	for (int i=0;i<items.size();i++)
    	{
    		eqlist[i] = items.get(i).GetCommand();
    	}

    	b.putStringArray("EQLIST", eqlist);
    }
    /**
     * Rebuilds the list from EQLIST and restores the trailing blank entry; notifyDataSetChanged is
     * called only if that entry is added.
     */
    void LoadFromBundle(Bundle b)
    {
    	String [] eqlist = b.getStringArray("EQLIST");
    	items.clear();
    	
    	for (int i=0;i<eqlist.length;i++)
    	{
    		items.add(new Equation(this, eqlist[i]) );
    	}

    	AddDeleteLastEquation();
    }
    
    public EquationAdapter(PreferenceDialog prefdialog)
    {
    	mPreferenceDialog = prefdialog;
    	mContext = mPreferenceDialog.getContext();

    	items = new ArrayList<Equation>();

    	mtracker = GoogleAnalyticsTracker.getInstance();
    	mtracker.start("UA-XXXXXXXX-X", 10, mContext);

    	mbuydialog = new BuyProDialog(this);
    	
    	for (int it=0;it<-1;it++)
    	{
    		Equation eq = new Equation(this,"y=integrate(x+"+(it!=0?"y+":"")+String.valueOf(it+1)+")\n#< y");
    		items.add(eq);
    	}

    	meqbuilder = new EquationBuilder(this);

    	// The first six colors run in HSV from black (0,0,0) to blue (240,1,1), so entry i is
    	// (48i, i/5, i/5), reaching pure blue at i=5.
    	float [] hsv1 = new float[3];
    	float [] hsv2 = new float[3];
    	float [] hsv3 = new float[3];
    	Color.RGBToHSV(0, 0, 0, hsv1);
    	Color.RGBToHSV(0, 0, 255, hsv2);

    	int nstart=6;

    	mcolorgrads = new int[NCOLORGRADS];
    	int i;
    	
    	for (i=0;i<nstart;i++)
    	{
    		for (int d=0;d<3;d++)
    		{
    			hsv3[d] = hsv1[d] + (hsv2[d] - hsv1[d]) * i / (nstart-1.0f);    			
    		}
    		
    		mcolorgrads[i] = Color.HSVToColor(hsv3);
    	}

    	// Entries 6 to 49 run from blue to red, with hue falling from 240 to 0 over 43 steps:
    	// entry 6 is blue, hue 120 (green) falls between entries 27 and 28, and entry 49 is red.
    	Color.RGBToHSV(0, 0, 255, hsv1);
    	Color.RGBToHSV(255, 0, 0, hsv2);
    	
    	for (i=nstart;i<NCOLORGRADS;i++)
    	{
    		for (int d=0;d<3;d++)
    		{
    			hsv3[d] = hsv1[d] + (hsv2[d] - hsv1[d]) * (i-nstart) / (NCOLORGRADS-nstart-1.0f);    			
    		}
    		
    		mcolorgrads[i] = Color.HSVToColor(hsv3);
    	}

    	// Takes every twelfth entry (50/4) starting at 0, 1, 2 and 3, giving 18 indices
    	// (0,12,24,36,48,1,13,25,37,49,2,14,26,38,3,15,27,39), so neighbouring indices get
    	// far-apart colors.
    	int ndiv=4;
    	
    	int i1 = NCOLORGRADS / ndiv;
    	
    	for (int d=0;d<ndiv;d++)
    	{
    		for (i=d;i<NCOLORGRADS;i+=i1)
    		{
    			mcolorindex.add(i);
    		}
    	}
    }
    
    /**
     * Wraps index into the 18-entry order by repeated subtraction; for example, 20 maps to
     * position 2, which is gradient entry 24.
     */
    public int GetColorIndex(int index)
    {
    	while (index >= mcolorindex.size()) index -= mcolorindex.size();
    	
    	return mcolorgrads[mcolorindex.get(index)];  
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Equation getItem(int position) {
        // Positions past the end fall back to the first equation instead of throwing.
        return position < items.size() ? items.get(position) : items.get(0);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Keeps a blank equation at the end for new input, adding one when the list is empty or the
     * last command is longer than one character.
     */
    public void AddDeleteLastEquation()
    {
        if (items.size() == 0 || items.get(items.size()-1).GetCommand().length() > 1)
        {
        	items.add(new Equation(this, ""));
            notifyDataSetChanged();
        }		
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        
        // Read from preferences on every call and passed to the equation before its views are
        // built or refreshed.
        int displaytype = mPreferenceDialog.mSharedPreferences.getInt("DISPLAY_TYPE", PreferenceDialog.DISPLAY_TEXT);
        
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.equation, null);
        }

        Equation eq = getItem(position);

        LinearLayout ll = (LinearLayout)v.findViewById(R.id.equation_holder);

        // Emptied because a recycled row still holds the previous position's equation view.
        ll.removeAllViews();
        eq.SetDisplayType(displaytype);

        if (eq.GetViewGroup() == null)
        {
        	eq.ConstructViews();
        }

        try
        {            
        	eq.RefreshViews();
        }
        catch (Exception e)
        {
        	Log.d("<<<<<EQUATIONADAPTER>>>>>", e.toString());
        	// After a failure the view is marked refreshed and a toast is shown, so the exception
        	// does not escape getView.
        	eq.SetViewRefreshed(true);
        	e.printStackTrace();
        	Toast.makeText(GetViewContext(), "Error in generating output.", 1000).show();
        }

        if (eq.GetViewGroup() != null)
        {
        	View eqv = eq.GetViewGroup();
        	
        	ViewGroup Parent = (ViewGroup)eqv.getParent();
        	
        	if (Parent != ll)
        	{
        		notifyDataSetChanged();
        	}
        	// A view may have only one parent, so it is detached from wherever it is before being
        	// added here.
        	if (Parent != null)
        	{
        		Parent.removeView(eqv);
        	}

        	ll.addView(eq.GetViewGroup(), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        }

        return v;
	       
    }

    private int[] mcolorgrads;

    
    /**
     * Returns a new bitmap with bmp1's size and config, drawing bmp1 first and then bmp2 on top at
     * the origin; parts of bmp2 outside bmp1's bounds are clipped.
     */
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
    {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }
    
    /**
     * Marks equations from startindex onward as unevaluated. Only a reset from index 0 reruns the
     * STARTUPSCRIPT preference, and only once the engine is initialized.
     */
    public void ResetSolver(int startindex)
    {
		if (isInitialized && startindex == 0)
		{
			String script = GetSharedPreference().getString("STARTUPSCRIPT", "");					
			SymPy.runScript(script);
		}

		for (int i=startindex;i<items.size();i++)
		{
			items.get(i).SetEvaluated(false);
		}
    }
    
    public void RefreshViews()
    {
    	for (int i=0;i<items.size();i++)
    	{
    		items.get(i).SetViewRefreshed(false);
    	}

    	notifyDataSetInvalidated();
    }
    
	/**
	 * Loads the engine in a fixed order: the startup script typed in the preference dialog, the
	 * charts module, then custom.py under extras in the package's folder on /sdcard.
	 */
	void InitSymPy()
	{
		isInitialized = false;
		
		SymPy.runScript(((EditText)(mPreferenceDialog.findViewById(R.id.prefs_startupscript))).getText().toString());
		SymPy.runScript("import charts; from charts import *");
		SymPy.runScript("execfile('/sdcard/"+GetViewContext().getPackageName()+"/extras/custom.py')");
		
		isInitialized = true;
	}

    /**
     * Stops the analytics tracker on collection; failures are ignored so super.finalize still
     * runs.
     */
    @Override
	protected void finalize() throws Throwable {
    	try
    	{
    		if (mtracker != null) mtracker.stop();
    	}
    	catch (Exception e)
    	{
    		
    	}
		super.finalize();
	}
    
	private static final int MESSAGE_SOLVED_SINGLE = 2;
	private static final int MESSAGE_FINISH = 3;

	/**
	 * Logs the event and shows the buy dialog, then starts a low-priority solver thread if no run
	 * is marked as running. Returns false, with a toast, when the engine isn't initialized, and
	 * also returns false while a run is in progress.
	 */
	boolean StartSolving()
	{
    	mtracker.trackEvent(GetViewContext().getPackageName(), "StartSolving", "", /*value:*/ -1);
    	mbuydialog.show();

		if (! isInitialized)
		{
    		Message msg = new Message();
    		Bundle data = new Bundle(); 
    		data.putString("MESSAGE", "Engine not initialized yet");
    		msg.setData(data);

    		mToastHandler.sendMessage(msg);
    		return false;
		}

    	if (! isRunning)
    	{
    		// Set before the thread starts, so that a second call can't start another one.
    		isRunning = true;
    		if (meqsolvethread != null && meqsolvethread.isAlive())
    		{
    			// A thread still alive here was interrupted by StopSolving and stops after its
    			// current equation; the new thread then waits on mSolveTask's lock.
    			meqsolvethread.interrupt();
    		}
    		meqsolvethread = new Thread(mSolveTask);
    		meqsolvethread.setPriority(Thread.MIN_PRIORITY);
            meqsolvethread.start();
           	return true;
    	}

    	return false;
	}
    /**
     * Interrupts a live solver and clears isRunning at once so StartSolving can start a new run;
     * the old thread ends only after its current equation. Returns false when no solver thread is
     * alive.
     */
    boolean StopSolving()
    {
		if (meqsolvethread != null && meqsolvethread.isAlive())
		{
	    	meqsolvethread.interrupt();
			isRunning = false;
            mHandler.sendEmptyMessage(MESSAGE_FINISH);
            return true;
		}
		return false;
    }

    String GetJsMathRoot()
    {
    	// Returns null when JSMATH_ROOT was never set, so the INVALID default is never returned
    	// for a missing key.
    	return (! mPreferenceDialog.mSharedPreferences.contains("JSMATH_ROOT")) ? null :
    		    	mPreferenceDialog.mSharedPreferences.getString("JSMATH_ROOT","INVALID");
    }
    String GetTempDirPathRoot()
    {
    	// Falls back to /sdcard/temp/ when TEMP_DIR isn't set.
    	String path = mPreferenceDialog.mSharedPreferences.getString("TEMP_DIR", "/sdcard/temp/");    	
    	return path;
    }

    SharedPreferences GetSharedPreference()
    {
    	return mPreferenceDialog.mSharedPreferences;
    }

}
