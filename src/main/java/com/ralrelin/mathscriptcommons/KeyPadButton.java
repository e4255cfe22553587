/*
 * Builds a keypad as a tree of buttons described by Python objects evaluated through
 * SymPy.runString. Each button reads the name, func, syntax, help and row-break settings of its
 * element, then ReloadPad creates one child button per entry in the element's pad list and
 * arranges the children in rows. A non-tab button with children opens them in a dialog when
 * clicked, leaf buttons get the listeners supplied by the caller, and DisplayHelp shows the help
 * text with an option to extract a docstring example.
 */
package com.ralrelin.mathscriptcommons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralrelin.mathscriptlite.CommandParser;
import com.ralrelin.mathscriptlite.R;
import com.ralrelin.mathscriptlite.SymPy;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class KeyPadButton extends Button
{
	/**
	 * Created lazily on the first click of a button with children, and never for a tab element.
	 */
	Dialog mpadview;
	LinearLayout mkeylayout;
	String mname, mfunc, msyntax;
	String mpadelement;
	boolean mistabelement;
	boolean msticky=false;
	View.OnClickListener mbclicklistener;
	View.OnLongClickListener mblongclicklistener;
	/**
	 * A value of 1 ends the row after this button in the parent's pad: mnewhrow in landscape,
	 * mnewvrow in any other orientation.
	 */
	int mnewhrow=0,mnewvrow=0;
	String mhelptext="";
	
	boolean isloaded=false;
	public KeyPadButton(Context context, String padelement, boolean istabelement, 
			View.OnClickListener clicklistener, View.OnLongClickListener longclicklistener) throws Exception 
	{
		super(context);
		this.setHorizontallyScrolling(true);
		
		mbclicklistener=clicklistener;
		mblongclicklistener=longclicklistener;
		mpadelement=padelement;
		
		// Each property is the str() of an attribute of the Python object named by padelement; any
		// failure throws out of the constructor.
		mname=getPropertyFromPython( mpadelement+".name" );
		mfunc=getPropertyFromPython( mpadelement+".func" );
		msyntax=getPropertyFromPython( mpadelement+".syntax" );		
		mhelptext=getPropertyFromPython( mpadelement+".help" );

		this.setText(Html.fromHtml(mname));
		mkeylayout= new LinearLayout(getContext());
		mkeylayout.setOrientation(LinearLayout.VERTICAL);
		mkeylayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mistabelement=istabelement;
		if(!istabelement)
		{
			// mclicklistener and mblist are field initializers, which have already run at this
			// point even though they are declared further down.
			this.setOnClickListener(mclicklistener);
		}
		
		String s=getPropertyFromPython( mpadelement+".hlayout" );
		if(s.indexOf('\n')>=0) s=s.substring(0, s.indexOf('\n'));
		// Only the first line is parsed; a value that is not an integer throws
		// NumberFormatException.
		mnewhrow=Integer.valueOf(s);
		
		s=getPropertyFromPython( mpadelement+".vlayout" );
			if(s.indexOf('\n')>=0) s=s.substring(0, s.indexOf('\n'));
		mnewvrow=Integer.valueOf( s );
		
		ReloadPad();
		
		this.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// On touch down, a leaf whose syntax has parentheses and is not the text
					// "null" shows its syntax as a toast; returning false still lets the click
					// run.
					if( msyntax.compareTo("null")!=0 && msyntax.indexOf('(')>=0)
					{
						if(mblist.size()==0)
						{
							Toast.makeText(KeyPadButton.this.getContext(), msyntax, Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
				return false;
			}
		});
		
		
	}
    public void setScaledSize(int tp, float scl)
	{
    	this.setTextSize(tp, scl);
    	for(KeyPadButton kb : mblist)
    	{
    		kb.setScaledSize(tp, scl);
    	}
	}
	
	public void addViewToBottom(View child, ViewGroup.LayoutParams params)
	{
		// Views added here are removed if ReloadPad builds the rows again, since it clears
		// mkeylayout first.
		if(mkeylayout!=null)
			mkeylayout.addView(child, params);
	}
	
	public View GetPad(){ return mkeylayout;}
	
	public String getFunc(){return mfunc;}
	
	// Evaluates a Python expression through SymPy and returns its string form
	public static String getPropertyFromPython(String command) throws Exception
	{
		// The expression is wrapped in str() and assigned to __tmpresult__; callers that need an
		// integer keep only the text before the first newline.
		String res=SymPy.runString("__tmpresult__ = str("+command+")");
		if(res==null || res.compareTo("None")==0)
			throw new Exception("Error in getting pad info: " + command);
		return res;
	}
	
	public static String[] GetRootPadList(String listname) throws Exception
	{
		// For a list of three pads this reads the length 3 and then the names of elements [0], [1]
		// and [2]; any failing read throws.
		String s=getPropertyFromPython(listname+".__len__()");
		if(s.indexOf('\n')>=0) s=s.substring(0, s.indexOf('\n'));
		int nchildren=Integer.valueOf(s);
				
		String [] ret=new String[nchildren];
		for(int i=0;i<nchildren;i++)
		{
			ret[i]=getPropertyFromPython(listname+"["+String.valueOf(i)+"].name");
		}
		return ret;
	}
	
	List<KeyPadButton> mblist=new ArrayList<KeyPadButton>();
	KeyPadButton mparent=null;
	
	public void dismissParentPad()
	{
		// Closes this button's dialog if one was made, then walks up mparent, so a leaf deep in
		// nested pads closes every open ancestor pad.
		if(mpadview!=null) mpadview.dismiss();
		if(mparent!=null) mparent.dismissParentPad();
	}
	
	OnClickListener mclicklistener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(mblist.size()==0)
			{
				Toast.makeText(getContext(), "Clicked "+ mfunc, Toast.LENGTH_LONG ).show();
			}
			else
			{
	            if(!mistabelement && mpadview==null)
	            {
	            	mpadview=new Dialog(getContext()){
	            		
	            		@Override
	        			protected void onCreate(Bundle savedInstanceState) {
	        				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        				ScrollView sv= new ScrollView(getContext());
	        				// onCreate runs once per dialog, so mkeylayout is placed in the scroll
	        				// view only the first time it is shown.
	        				sv.addView(mkeylayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	        				this.setContentView(sv);
	        			}
	            		
	            	};
	            	
	            }
	            if(mpadview!=null) mpadview.show();
			}
		}
	};
	
	void ReloadPad() throws Exception
	{
		if(!isloaded)
		{
			try
			{
				// Each child constructor calls its own ReloadPad, so the whole tree below this
				// element is read eagerly, and an error anywhere below reaches this catch.
				String s=getPropertyFromPython(mpadelement+".pad.__len__()");
				if(s.indexOf('\n')>=0) s=s.substring(0, s.indexOf('\n'));
				int nchildren=Integer.valueOf(s);
				
				for(int i=0;i<nchildren;i++)
				{
					String childelement=mpadelement+".pad["+ String.valueOf(i) +"]";
					// Children are never tab elements, so each gets mclicklistener and can open
					// its own dialog.
					KeyPadButton cb=new KeyPadButton(getContext(), childelement, false,
							KeyPadButton.this.mbclicklistener, KeyPadButton.this.mblongclicklistener );
					mblist.add(cb);
					cb.mparent=this;
				}
				
				isloaded=true;
			}
			catch(Exception e )
			{
				// A failing child stops loading: isloaded stays false, no rows are built and the
				// children loaded so far are dropped, so a click toasts instead of opening a pad.
				mblist.clear();
				e.printStackTrace();
				Toast.makeText(getContext(), "Cannot load pad for "+mfunc, Toast.LENGTH_LONG).show();
				return;
			}
		}

		if(mblist.size()!=0)
		{
			LinearLayout rw=null;
			int orientation=this.getResources().getConfiguration().orientation;
			
			mkeylayout.removeAllViews();
			
			for(ListIterator<KeyPadButton> li = mblist.listIterator(); li.hasNext();)
			{
				KeyPadButton kb=li.next();
				if(rw==null)
				{
					rw= new LinearLayout(this.getContext());
					rw.setOrientation(LinearLayout.HORIZONTAL);
					mkeylayout.addView(rw, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				
				rw.addView(kb, new LinearLayout.LayoutParams(	
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,1));
				
				// start a new row after buttons flagged for the current orientation
				switch(orientation )
				{
				// Portrait example: with mnewvrow flags 0, 1, 0 the rows are [b0 b1] and [b2].
				case Configuration.ORIENTATION_LANDSCAPE:
					if(kb.mnewhrow==1)rw=null;
					break;
				default:
					if(kb.mnewvrow==1)rw=null;					
				}
					
			}

			if(mblist.size()>0)
			{
				this.setBackgroundResource(R.drawable.equationbuilder_header_buttonimage);
			}
			else
			{
				this.setBackgroundResource(R.drawable.equationbuilder_operator_buttonimage);	
			}
		}
		else
		{
			// A leaf replaces mclicklistener with the caller's listener; the long-click listener
			// is set only when one was given.
			this.setOnClickListener(mbclicklistener);
			
			if(mblongclicklistener!=null)
				this.setOnLongClickListener(mblongclicklistener);
		}
	}
	
	public void DisplayHelp()
	{
		String sympyhelptext="";
		String sympyhelptextoriginal="";
		try 
		{
			sympyhelptext=getPropertyFromPython(mpadelement+".module.__doc__");
			sympyhelptextoriginal=sympyhelptext;
			String repltxt="";
			// StringTokenizer drops empty lines, so blank docstring lines disappear; each kept
			// line ends in a br tag and lines with ">>>" become bold italic.
			StringTokenizer stk=new StringTokenizer(sympyhelptext, "\n");
			while(stk.hasMoreTokens())
			{
				String line=stk.nextToken();
				if(line.indexOf(">>>")>=0)
					repltxt+= "<b><i>"+line+"</i></b>";
				else
					repltxt+=line;
				repltxt+="<br>\n";
			}
			sympyhelptext=repltxt;
		}
		catch (Exception e){}
		
		String helptext=mhelptext;
		// The SymPy section is added only when the converted docstring is longer than ten
		// characters.
		if(sympyhelptext.length()>10 && sympyhelptext!=null )
		{
			helptext+="<br><h3>SymPy help::</h3><br>";
			helptext+=sympyhelptext;
		}
		
		WebView wv=new WebView(this.getContext());
		wv.getSettings().setBuiltInZoomControls(true);
		wv.loadData(helptext, "text/html", "utf-8");
		// collect the ">>>" / "..." doctest lines as a runnable example
		int nleading=-1;
		String extractexample="";
		StringTokenizer shelptk = new StringTokenizer(sympyhelptextoriginal, "\n");
		while(shelptk.hasMoreTokens())
		{
			// Only trimmed lines longer than three characters that start with ">>>" or "..."
			// count; a bare ">>>" is skipped.
			String line=shelptk.nextToken().trim();
			if(line.length()>3)
			if(line.substring(0,3).compareTo(">>>")==0 || line.substring(0,3).compareTo("...")==0)
			{
				String prefix=line.substring(0,3);
				// A "..." line before any ">>>" line continues nothing and is left out.
				if(prefix.compareTo("...")==0 && extractexample.length()==0) continue;
				line=line.substring(3);
				// The first kept line fixes the indent after the prefix: ">>>  x = 1" gives
				// nleading 2, and that many characters are cut from every later line.
				if(nleading<0) 
				{ 
					nleading=line.length();
					line=line.trim();
					nleading=nleading-line.length();
				}
				else
				{
					line= line.substring(nleading);
				}
				if(prefix.compareTo("...")==0)
				{
					// A continuation drops the newline ending the example so far and joins onto
					// that line: ">>> f(1," then "... 2)" gives "f(1, 2)".
					extractexample=extractexample.substring(0, extractexample.length()-1);
					extractexample+=" "+line.trim()+"\n";
				}
				else
				{
					extractexample+=line+"\n";
				}
			}
		}
		
		final String example=CommandParser.IncludePrintStatements(extractexample, true);
		// A result under three characters means no usable example, so the dialog gets no Extract
		// Example button.
		if(example.length()<3)
		{
			new AlertDialog.Builder(this.getContext())
			.setView(wv)
			.setTitle("Help: "+mfunc)
			.show();
		}
		else
		{
			new AlertDialog.Builder(this.getContext())
			.setView(wv)
			.setTitle("Help: "+mfunc)
			.setPositiveButton("Extract Example", new DialogInterface.OnClickListener() 
			{
			     public void onClick(DialogInterface dialog, int which) 
			     {
			 		EditText ht=new EditText(getContext());
			 		ht.setText(example);
					ht.setSingleLine(false);
					ht.setEllipsize(null);
					new AlertDialog.Builder(KeyPadButton.this.getContext()).setView(ht).show();
					
			 		Toast.makeText(getContext(), "To run the code, you can copy and paste " +
			 				"the example into the input box.",
			 				Toast.LENGTH_LONG).show();
			    }
			})
			.show();
		}

	}

}
