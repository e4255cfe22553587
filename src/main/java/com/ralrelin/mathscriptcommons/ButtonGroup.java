/*
 * A button that opens a dialog of child functions when clicked. The dialog must exist before any
 * entry is added, so the constructor creates it first and then adds three sample entries. Each
 * addChildFunction call appends two rows to the dialog's vertical list: a button showing the
 * syntax in bold with an optional description below, and a ChildFunction row that turns the syntax
 * into a name, an opening parenthesis, one input box per argument and a closing parenthesis.
 */
package com.ralrelin.mathscriptcommons;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrelin.mathscriptlite.R;

import java.util.StringTokenizer;

public class ButtonGroup extends Button
{
	ChildrenDialog mChildrenDialog;
	
	public ButtonGroup(Context context) 
	{
		super(context);
		this.setBackgroundResource(R.drawable.equationbuilder_buttongroup);
		mChildrenDialog=new ChildrenDialog(this.getContext());
		
		addChildFunction("integrate(x1,x2)", "");
		addChildFunction("integrate1()", "this is integrate1");
		addChildFunction("integrate2(test)", "this is integrate2");
		
		this.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mChildrenDialog.show();
			}
		});
	}
	
	public void addChildFunction(String cmdsyntax, String displaytext)
	{
		Button b= new Button(this.getContext());
		b.setBackgroundResource(R.drawable.equationbuilder_operator_buttonimage);
		String htmltext="<b>"+cmdsyntax+"</b>";
		// A null description throws here; an empty one shows only the bold syntax, as for the
		// first sample entry.
		if(displaytext.length()>0) htmltext+="<br>"+displaytext;
		b.setText(Html.fromHtml(htmltext));
		mChildrenDialog.mlist.addView(b, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		mChildrenDialog.mlist.addView(new ChildFunction(this.getContext(), cmdsyntax, displaytext), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
	}
	
	class ChildrenDialog extends Dialog
	{
		LinearLayout mlist;
		public ChildrenDialog(Context context) 
		{
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ButtonGroup.this.setBackgroundResource(R.drawable.equationbuilder_buttongroup);
			mlist=new LinearLayout(this.getContext());
			mlist.setOrientation(LinearLayout.VERTICAL);
			ScrollView sv=new ScrollView(this.getContext());
			// The list sits in a ScrollView so a long set of entries scrolls inside the dialog.
			sv.addView(mlist,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			this.setContentView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
			
		
		}
	}
	
	class ChildFunction extends LinearLayout
	{
		LinearLayout fnlayout;
		public ChildFunction(Context context, String syntax, String description) 
		{
			super(context);
			// Syntax without both parentheses adds nothing, leaving an empty row; for
			// "integrate(x1,x2)" the label reads "integrate(".
			if(syntax.indexOf('(')>=0 && syntax.indexOf(')')>=0)
			{
				String s=syntax.substring(0, syntax.indexOf('('));
				fnlayout = new LinearLayout(this.getContext());
				HorizontalScrollView hsv=new HorizontalScrollView(this.getContext());
				hsv.addView(fnlayout,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
				this.addView(hsv,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
				fnlayout.setOrientation(HORIZONTAL);
				TextView tv= new TextView(this.getContext());
				tv.setText(s+"(");
				fnlayout.addView(tv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
				
				// one edit box per comma-separated argument
				s=syntax.substring(syntax.indexOf('(')+1, syntax.lastIndexOf(')'));
				// The text between the first '(' and the last ')' is split on commas: "x1,x2"
				// gives two boxes hinted x1 and x2 with a bold ", " between, while "()" gives no
				// boxes. Empty tokens are skipped and spaces are kept in the hints.
				if(s.length()>0)
				{
					StringTokenizer stk= new StringTokenizer(s, ",");
					while(stk.hasMoreTokens())
					{
						String hint=stk.nextToken();
						// A "..." token gets no box, but the box before it still gets a separator
						// because a token follows it.
						if( hint.compareTo("...")!=0)
						{
							EditText ed= new EditText(this.getContext());
							ed.setText("");
							ed.setHint(hint);
							fnlayout.addView(ed, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
							if(stk.hasMoreTokens())
							{
								tv= new TextView(this.getContext());
								fnlayout.addView(tv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
								tv.setText(Html.fromHtml("<b>, </b>"));
							}
							
						}
					}
				}
				
				tv= new TextView(this.getContext());
				tv.setText(")");
				fnlayout.addView(tv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
				
			}
		}
		
	}

}
