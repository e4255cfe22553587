/*
 * Runs one script command through SymPy and turns what it prints into an Android view block for a
 * list adapter. Initialize makes per-equation temporary .out and .err files, and Evaluate runs the
 * script into them only once until the command changes. ConstructViews makes an empty container,
 * and RefreshViews fills it with a control row, the input button, any error text, and result views
 * built from marker blocks in the output file: text, LaTeX rendered as a GIF or through JsMath,
 * line charts, RGB bitmaps and raw HTML. Every temp file is listed in tmpfilelist so that Clear
 * can delete it.
 */
package com.ralrelin.mathscriptlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Equation 
{
 /**
  * Container made by ConstructViews; it stays null until then, or when there is no adapter, and
  * RefreshViews does nothing while it is null.
  */
 ViewGroup mviewgroup;   
 private String mCommand="";
 boolean misGraphic=false;
 private boolean misEvaluated = false;
 private boolean misError = false;
 /**
  * Each file made by CreateTempFile or passed to AddTempFile, including fout and ferr; Clear
  * deletes them all.
  */
 List<File> tmpfilelist = new ArrayList<File>();
 /**
  * Script standard output and error targets; they are null if creation failed or there was no
  * adapter, and Evaluate then refuses to run.
  */
 File fout = null;
 File ferr = null;
 /**
  * True once RefreshViews has rebuilt the children from the current output; Evaluate and
  * SetDisplayType clear it so the next refresh redraws.
  */
 private boolean mviewrefreshed = false;
 
 /**
  * Supplies the view context, preferences, temp directory and colours, plus the items list that
  * holds this equation.
  */
 EquationAdapter meqadapter = null;
 int mDisplayType = 0;
 /**
  * These toggle states live on the equation rather than the views, so they survive each rebuild in
  * RefreshViews.
  */
 boolean mshowresults = true;
 boolean mshowequation = true;
  
 public Equation(EquationAdapter parentadapter)
 {
	 mCommand="";
	 meqadapter = parentadapter;
	 Initialize();
 }
 
 public Equation(EquationAdapter parentadapter,String cmd)
 {
     meqadapter = parentadapter;
	 mCommand=cmd;
	 Initialize();
 }
  
 /**
  * A failed create leaves that file null and only prints the stack trace. With no adapter,
  * CreateTempFile returns null without throwing, so both files stay null.
  */
 public void Initialize()
 {
  try
  {
	 fout = CreateTempFile("tmp", ".out");
   } catch (IOException e) 
  {
	  fout = null;
      e.printStackTrace();
  } 
  try
  {
	 ferr = CreateTempFile("tmp", ".err");
  } catch (IOException e) 
  {
	 ferr = null; 
	 e.printStackTrace();
  } 
 }
 
 /**
  * Deletes every tracked file, fout and ferr included; the fout and ferr fields still point at the
  * deleted paths afterwards.
  */
 void Clear()
 {
  ListIterator<File> iterator = tmpfilelist.listIterator();
  while (iterator.hasNext()) 
  {
     iterator.next().delete();   
  }
  tmpfilelist.clear();
 }
 
 @Override protected void finalize() throws Throwable 
 {
	 Clear();
   super.finalize();
 }
 
 /**
  * Returns null when there is no adapter. Otherwise it makes sure the directory exists, then
  * creates a file with a unique name and registers it for deletion.
  */
 File CreateTempFile(String prefix,String suffix) throws IOException
 {
  File tempFile;
  if(meqadapter == null) tempFile = null;
  else
  {       
  File tempDir = new File(meqadapter.GetTempDirPathRoot());
  tempDir.mkdirs(); 
  tempFile = File.createTempFile(prefix, suffix, tempDir);
  tmpfilelist.add(tempFile);
  }
  return tempFile;
 }
 
 /**
  * Registers a file made elsewhere so that Clear deletes it along with the rest.
  */
 void AddTempFile(File fl)
 {
  tmpfilelist.add(fl);   
 }
 
 void AddTempFile(String flname)
 {
  tmpfilelist.add(new File(flname));   
 }
 
 /**
  * Clears the evaluated flag first, so the new command always runs.
  */
 public boolean Evaluate(String cmd) throws Exception
 {
  misEvaluated = false;
  mCommand=cmd;
  return(Evaluate());
 }

 
 // If evalution is already done, don't call symPy again
 public boolean Evaluate() throws Exception
 {
  // Returns true only when the script was actually run; it returns false both when the command was
  // already evaluated and when either temp file is missing.
  if(misEvaluated == false)
  {
   if((fout != null)&&(ferr != null))
   {
     String eqn = mCommand;
     if(mCommand.indexOf('\n') < 0) 
     {
      // if input is a single statement print it
      eqn = CommandParser.IncludePrintStatements(eqn, false);
     }
     
	 // The script's printed results go to fout and its errors to ferr; RefreshViews later parses
	 // both.
	 SymPy.runScript(CommandParser.ExpandInputCommand(eqn),fout.getAbsolutePath(),ferr.getAbsolutePath());
	 mviewrefreshed = false;
	 misEvaluated = true;
	 // Any error output longer than 10 bytes counts as an error; for example, an 8-byte error file
	 // leaves misError false.
	 if(ferr.length()>10) misError = true;
     else misError = false;
     
     return(true);
   } else return(false);
  } else return(false);
 }
 
 /**
  * Resets only the evaluated flag; mviewrefreshed is cleared later, when Evaluate runs.
  */
 public void SetCommand(String cmd)
 {
  mCommand = cmd;
  misEvaluated = false;
 }
 
 public String GetCommand()
 {
  return(mCommand);
 }
 
 public boolean IsEvaluated()
 {
  return(misEvaluated);
 }
 
 public void SetEvaluated(boolean eval)
 {
   misEvaluated = eval;
 }
 
 public boolean IsError()
 {
   return(misError);
 }
 
 public boolean IsViewRefreshed() 
 {
   return(mviewrefreshed);
 }

 public void SetViewRefreshed(boolean refreshstate) 
 {
   mviewrefreshed = refreshstate;
 }
  
 ViewGroup GetViewGroup()
 {
  return(mviewgroup);
 }
 
 /**
  * Rebuilds only on a real change, and then gives back an empty container; RefreshViews must run
  * again to fill it.
  */
 void SetDisplayType(int displaytype)
 {
  if(displaytype != mDisplayType) 
  {
   mDisplayType=displaytype;
   mviewrefreshed = false;
   ConstructViews();
  }
 }
 
 /**
  * The old container is emptied before it is dropped, so its children are detached from it.
  */
 void ConstructViews()
 {
  if(mviewgroup != null) mviewgroup.removeAllViews();
  mviewgroup = null;
  if(meqadapter != null) 
  {
   LinearLayout ll = new LinearLayout(meqadapter.GetViewContext());
   ll.setOrientation(LinearLayout.VERTICAL);
   ll.setGravity(Gravity.CENTER);
   ll.setBackgroundResource(R.drawable.block_background);
   mviewgroup = ll;
  }
 }
 
 /**
  * Returns -1 when there is no adapter or this equation is not in the adapter's list.
  */
 int GetEquationIndex()
 {
  return(meqadapter == null ? -1 : meqadapter.items.indexOf(this));
 }
 
 /**
  * Returns early when there is no adapter, container or context, or when the view is already
  * refreshed. Otherwise it rebuilds every child in order: control row, input button, result
  * layout, error text, then results parsed from fout.
  */
 public void RefreshViews() throws Exception
 {
  if((meqadapter == null)||(mviewgroup == null)) return;
  if(meqadapter.GetViewContext() == null) return;
  if((mviewgroup != null)&&mviewrefreshed) return;
    
  SharedPreferences prf  =  meqadapter.GetSharedPreference();
  // The display metrics convert millimetre preferences to pixels, and the display width sizes the
  // equation web views.
  Display disp = (((WindowManager)meqadapter.GetViewContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()); 
  DisplayMetrics metrics = new DisplayMetrics();
  disp.getMetrics(metrics);
  
  // scaled chart/math display sizes from user prf, heights converted from mm to pixels
  int equationheight = prf.getInt("EQUATION_HEIGHT",15);
  // Millimetres times dots per inch divided by 25.4 mm per inch; for example, 15 mm at 160 dpi
  // gives 2400/25.4 = 94.49, truncated to 94 px.
  equationheight = (int)(equationheight*metrics.densityDpi/25.4);
  
  int chartheight = prf.getInt("CHART_HEIGHT",40);
  // With the default 40 mm at 160 dpi, the chart height is 6400/25.4 = 251.97, which becomes 251
  // px.
  chartheight = (int)(chartheight*metrics.densityDpi/25.4);
  
  float chartaspect = prf.getFloat("CHART_ASPECT_RATIO", 1.0f);
  float chartlinewidth = prf.getFloat("CHART_LINEWIDTH", 5.0f);
  
  // Old children are removed so that a second refresh does not duplicate the views.
  mviewgroup.removeAllViews();
  
  // Layout for controls
  
  OnClickListener showeqbuilder = new OnClickListener()
  {
	  public void onClick(View v)
	  {
	   // The builder is told which list position to edit before it is shown.
	   meqadapter.meqbuilder.mcurrentadapterposition=GetEquationIndex();
	   meqadapter.meqbuilder.show();
	  }
  };
  
  // Declared final so the toggle listener below can hide and show it.
  final Button eqinput = new Button(meqadapter.GetViewContext());
  if(mCommand.length()>0)
  {
   eqinput.setTextColor(Color.BLACK);
   eqinput.setText(mCommand);
  } else
  {
	  eqinput.setText("Touch to edit");
	  eqinput.setTextColor(Color.DKGRAY);
	  eqinput.setTypeface(null, Typeface.ITALIC);
  }
  
  
  eqinput.setBackgroundResource(R.drawable.eqinput_background);
  eqinput.setGravity(Gravity.LEFT);
  eqinput.setOnClickListener(showeqbuilder);
  eqinput.setSingleLine(false);
  eqinput.setMaxLines(8);
  eqinput.setGravity(Gravity.LEFT);
  eqinput.setScrollContainer(true);
  // The input can grow to eight lines and scrolls past that.
  eqinput.setMovementMethod(ScrollingMovementMethod.getInstance());
  LinearLayout lcontrols = new LinearLayout(meqadapter.GetViewContext());
  lcontrols.setOrientation(LinearLayout.HORIZONTAL);
  // The control row is added before the input button, so it sits above it.
  mviewgroup.addView(lcontrols);
     
  mviewgroup.addView(eqinput, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  
  // Linear layout for result views
  final LinearLayout lresult = new LinearLayout(meqadapter.GetViewContext());
  lresult.setOrientation(LinearLayout.VERTICAL);
  lresult.setGravity(Gravity.CENTER_HORIZONTAL);
  mviewgroup.addView(lresult, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  
  ImageButton toggleButton = new ImageButton(meqadapter.GetViewContext());
  // The initial state follows mshowequation; the listener flips the flag, the icon and the
  // visibility without rebuilding.
  if(mshowequation)
  {
	  eqinput.setVisibility(View.VISIBLE);
	  toggleButton.setImageResource(R.drawable.equation_visible);
  } else 
  {
	  eqinput.setVisibility(View.GONE);
	  toggleButton.setImageResource(R.drawable.equation_hidden);
  }
  toggleButton.setBackgroundColor(Color.TRANSPARENT);
  toggleButton.setOnClickListener( new OnClickListener()
  {
	 public void onClick(View v)
	 {
		if(mshowequation)
		{
			mshowequation = false;	
			((ImageButton) v).setImageResource(R.drawable.equation_hidden);
            eqinput.setVisibility(View.GONE);	
		} else
		{
			mshowequation = true;
			((ImageButton) v).setImageResource(R.drawable.equation_visible);
            eqinput.setVisibility(View.VISIBLE);
		}
	 }
  });
  lcontrols.addView(toggleButton);
  
  // The variable is reused for the results toggle; the first button was already added to the row.
  toggleButton = new ImageButton(meqadapter.GetViewContext());
  if(mshowresults)
  {
	  lresult.setVisibility(View.VISIBLE);
	  toggleButton.setImageResource(R.drawable.equation_up);
  } else 
  {
	  lresult.setVisibility(View.GONE);
	  toggleButton.setImageResource(R.drawable.equation_down);
  }
  toggleButton.setBackgroundColor(Color.TRANSPARENT);
  toggleButton.setOnClickListener( new OnClickListener()
  {
	 public void onClick(View v)
	 {
		if(mshowresults)
		{
		 mshowresults = false;
		 lresult.setVisibility(View.GONE);
		 ((ImageButton) v).setImageResource(R.drawable.equation_down);
		} else
		{
         mshowresults = true;
         lresult.setVisibility(View.VISIBLE);
         ((ImageButton) v).setImageResource(R.drawable.equation_up); 
		}
	 }
  });
  lcontrols.addView(toggleButton); 
  
  ImageButton addButton = new ImageButton(meqadapter.GetViewContext());
  addButton.setImageResource(R.drawable.equation_add);
  addButton.setBackgroundColor(Color.TRANSPARENT);
  addButton.setOnClickListener( new OnClickListener()
  {
	  public void onClick(View v)
	  {
		  // The new empty equation goes directly after this one; if this equation were absent,
		  // indexOf gives -1 and the insert lands at position 0.
		  int location = meqadapter.items.indexOf(Equation.this);
		  meqadapter.items.add(location+1, new Equation(meqadapter));
		  meqadapter.notifyDataSetChanged();
	  }
	  
  });
  lcontrols.addView(addButton);
  
  ImageButton deleteButton = new ImageButton(meqadapter.GetViewContext());
  deleteButton.setImageResource(R.drawable.equation_delete);
  deleteButton.setBackgroundColor(Color.TRANSPARENT);
  deleteButton.setOnClickListener( new OnClickListener()
  {
	  public void onClick(View v)
	  {
		 // Deletion happens only after the user confirms; "No" does nothing.
		 new AlertDialog.Builder(meqadapter.GetViewContext()).setTitle("Delete Equation")
		 .setMessage("Do you want to delete the equation?")
		 .setPositiveButton("Yes", 
		 new DialogInterface.OnClickListener()
		 {
			public void onClick(DialogInterface dialog, int which) 
			{
			 // This equation is removed before the adapter's AddDeleteLastEquation is called and
			 // the list is notified.
			 meqadapter.items.remove(Equation.this); 
			 meqadapter.AddDeleteLastEquation();
			 meqadapter.notifyDataSetChanged();
			}	        	
		 }).
		setNegativeButton("No",new DialogInterface.OnClickListener()
		{
		 public void onClick(DialogInterface dialog, int which) 
		 {
		 // Cancel
		 }	        	
		}).show();	  
	  }
  });
  
  lcontrols.addView(deleteButton);
  
  ImageButton startButton = new ImageButton(meqadapter.GetViewContext());
  startButton.setImageResource(R.drawable.equation_start);
  startButton.setBackgroundColor(Color.TRANSPARENT);
  startButton.setOnClickListener( new OnClickListener()
  {
	 public void onClick(View v)
	 {
      // Start and stop are delegated to the adapter for all equations.
      meqadapter.StartSolving();
	 }
  });
  lcontrols.addView(startButton);
  
  ImageButton stopButton = new ImageButton(meqadapter.GetViewContext());
  stopButton.setImageResource(R.drawable.equation_stop);
  stopButton.setBackgroundColor(Color.TRANSPARENT);
  stopButton.setOnClickListener( new OnClickListener()
  {
	 public void onClick(View v)
	 {
      meqadapter.StopSolving();
	 }
  });
  lcontrols.addView(stopButton);
  
  // Results are read only after evaluation. An unevaluated equation never sets mviewrefreshed, so
  // every refresh rebuilds its controls.
  if(misEvaluated)
  {  
   {
	// The whole error file is read, but it is shown only when it has two or more lines. This
	// differs from the byte-length test behind IsError.
	FileReader errFileFirst = new FileReader(ferr);
	BufferedReader errReader = new BufferedReader(errFileFirst);
	String errtext = "";
	String errline;
	int count = 0;
	while ((errline = errReader.readLine()) != null)
    {
		errtext  = errtext + errline +  "\n";
		count += 1;
	}
	errReader.close();
	if(count >= 2) 
	{
	TextView errorview = new TextView(meqadapter.GetViewContext());
	errorview.setText(errtext);
	errorview.setBackgroundResource(R.drawable.button_background_normal_red);
	errorview.setTextColor(Color.BLACK);
	errorview.setGravity(Gravity.LEFT);
	errorview.setScrollContainer(true);
	mviewgroup.addView(errorview, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
   }
  
  // result view
  String jsmathroot = meqadapter.GetJsMathRoot();
  // With JsMath display and no JsMath root, no results are shown and the view stays unrefreshed,
  // so the next refresh tries again.
  if((mDisplayType == PreferenceDialog.DISPLAY_JSMATH)&&(jsmathroot == null)) return;
  
  // Each output line is trimmed and compared against the block markers. Lines that are not markers
  // are shown untrimmed as plain text.
  FileReader resultFileFirst = new FileReader(fout);
  BufferedReader resultReader = new BufferedReader(resultFileFirst);
  String line;
  String origline;
  
  TextView unknowntext = null;
  // Consecutive plain lines share one TextView. If any other view has been added since, the child
  // count no longer matches and a new TextView starts.
  int unknowntext_lastcount = -1;
  while ((line = resultReader.readLine()) != null)
  {
   origline = line;
   line=line.trim();
   
   if(line.compareTo("##!!") == 0)
   {
    // A ##!! block has four parts, each ended by a line that is exactly "##". An empty fourth
    // part, including one caused by the file ending early, throws.
    String[] eqn = new String[4];
    for(int i=0;i<4;i++)
    {
     eqn[i]=""; 
     while(((line = resultReader.readLine()) != null) && (line.compareTo("##") != 0))
      { 
       eqn[i]+=line; 
      }
     eqn[i] = eqn[i].replace('\n', ' ');
     eqn[i] = eqn[i].trim();
    }
    if(eqn[3].length()<1) throw new Exception("Unrecognized format");
    
    // By default the first two parts are shown as "input : result" in text form.
    String eqn1 = eqn[0];
    String eqn2 = eqn[1];
    
    // LaTeX is used only when the display is not text and the third part starts with '$'; the
    // text between the first and last '$' of parts three and four is joined as input => result.
    if((mDisplayType!=PreferenceDialog.DISPLAY_TEXT)&&(eqn[2].startsWith("$"))) // Latex
    {
     eqn1 = eqn[2];
     eqn2 = eqn[3]; 
     // Keeps the text between the first and last '$'; for example, "$x^{2}$" and "$2 x$" become
     // "x^{2} \Rightarrow 2 x".
     eqn1 = eqn1.substring(eqn1.indexOf('$')+1, eqn1.lastIndexOf('$'));
     eqn2 = eqn2.substring(eqn2.indexOf('$')+1, eqn2.lastIndexOf('$')); 
     eqn1 = eqn1 + " \\Rightarrow " + eqn2; 
     
     EquationView wv = new EquationView(meqadapter.GetViewContext());
     wv.setBackgroundResource(R.drawable.button_background_focus_yellow);
     wv.setBackgroundColor(Color.TRANSPARENT);
     wv.setScrollContainer(true);                    
     wv.mdisplaytype = mDisplayType;
     String htmlstr;
     // GIF mode renders the LaTeX to an image file and centres it in a small HTML table.
     if(mDisplayType==PreferenceDialog.DISPLAY_GIF)
     { 
      File tempFile = CreateTempFile("tmp", ".gif") ;         
      SymPy.CreateGifFromEqn("\\Huge \\mathbf{"+eqn1+"}",tempFile.getAbsolutePath());
      htmlstr = "<html><body><table width=\"100%\" height=\"100%\"><tr><td align=\"center\" valign=\"center\"><img src="+tempFile.getAbsolutePath()+"></td></tr></table></body>" ;
      wv.setInitialScale(0);
      Bitmap bmp=BitmapFactory.decodeFile(tempFile.getAbsolutePath());
      // The initial scale is a percentage that fits the image to 90% of the screen width, capped
      // at 100. For example, a 480 px display and a 960 px image give 480*90/960 = 45; an
      // undecodable image gives 100.
      int wscale = (bmp == null) ? 100 : disp.getWidth()*90/bmp.getWidth();
      wv.setInitialScale(Math.min(wscale, 100));
      WebSettings ws = wv.getSettings();
      ws.setBuiltInZoomControls(true);
     } else // JsMath
     {              
      // For JsMath, \operatorname words are stripped and AMSmath is required. The page loads
      // scripts from jsmathroot and calls jsinterface.onfinish once typesetting is synchronized.
      eqn1 = CommandParser.replaceAllWords(eqn1,"\\operatorname","");    
      eqn1 = "\\require{AMSmath} "+eqn1;
      htmlstr = "<HTML><BODY>"+
              "<STYLE> #jsMath_Warning {display: none} </STYLE>" +
              "<SCRIPT> jsMath = {Controls: {cookie: {scale: 200}}} </SCRIPT>" +
              "<SCRIPT> jsMath = {styles: {'#jsMath_button': {display: 'none'}}} </SCRIPT>" +
              "<SCRIPT SRC=\"file:/"+jsmathroot+"/plugins/noImageFonts.js\"></SCRIPT>" +
              "<SCRIPT SRC=\"file:/"+jsmathroot+"/jsMath.js\"></SCRIPT>" +
              "<DIV valign=\"center\" align=\"right\" CLASS=\"math\">"+eqn1+"</DIV>" +
              "<SCRIPT>jsMath.ProcessBeforeShowing(document);"+
              "jsMath.Synchronize(\"window.jsinterface.onfinish()\");"+ // mark window as finished - for java script interface.
              "</SCRIPT>"+
              "</BODY></HTML>";
     }
     
     // The page goes into a tracked temp file and is loaded through a file URL.
     File flhtml = CreateTempFile("tmp", ".html");
     FileOutputStream out =new FileOutputStream(flhtml);
     out.write(htmlstr.getBytes());
     out.close();
     
     wv.loadUrl("file://"+flhtml.getAbsolutePath());
     wv.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
     // Equation views span the display width minus 10 px and use the equation height from the
     // preferences.
     lresult.addView(wv, disp.getWidth()-10, equationheight);
     } else
     {     
      HorizontalScrollView hsv = new HorizontalScrollView(meqadapter.GetViewContext());
      hsv.setScrollbarFadingEnabled(true);  
                  
      // Text display of the first two parts, which can scroll sideways.
      TextView tv = new TextView(meqadapter.GetViewContext());
      tv.setTextColor(Color.BLACK);
      tv.setBackgroundResource(R.drawable.button_background_focus_yellow);
      tv.setText(eqn1 + " : " + eqn2);
      tv.setGravity(Gravity.CENTER);
      tv.setScrollContainer(true);
      tv.setSingleLine(false);
      hsv.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lresult.addView(hsv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
     }
   } else
   if(line.compareTo("##CC") == 0)
   {
      // The line after ##CC picks the chart kind, compared without regard to case.
      line = resultReader.readLine();
      if(line.compareToIgnoreCase("##X") == 0)
      {
       // create 2D chart view   
       XYMultipleSeriesRenderer mrend = new XYMultipleSeriesRenderer();
       XYMultipleSeriesDataset xyseries = new XYMultipleSeriesDataset();
       // The layout is: series count, point count, an x label, the x values, then a label and the
       // y values for each remaining series. The count includes the x column, so with Nseries 3
       // there are two y series, indexed 1 and 2.
       int Nseries = Integer.parseInt(resultReader.readLine());
       int npts = Integer.parseInt(resultReader.readLine());
       double[] xval = new double[npts];
       line = resultReader.readLine(); // skip x-label
       for(int i=0;i<npts;i++) xval[i] = Double.parseDouble(resultReader.readLine());
       for(int si = 1; si < Nseries; si++)
       {
         line = resultReader.readLine(); // y-label
         XYSeriesRenderer renderer = new XYSeriesRenderer();
         // Colours come from the adapter by series index, starting at 1.
         renderer.setColor(meqadapter.GetColorIndex(si));
         renderer.setPointStyle(PointStyle.POINT);
         renderer.setLineWidth(chartlinewidth);
         mrend.addSeriesRenderer(renderer);
         XYSeries data = new XYSeries(line);
         for(int i=0;i<npts;i++)
         { 
           double yval = Double.parseDouble(resultReader.readLine());
           data.add(xval[i], yval);
         }
         xyseries.addSeries(data);
       }
       
       mrend.setShowAxes(true);
       
       GraphicalView gr = ChartFactory.getLineChartView(meqadapter.GetViewContext(), xyseries, mrend);
       
       // The chart width is its height times the aspect preference; for example, 251 px at aspect
       // 1.5 gives 376 px.
       lresult.addView(gr, (int)(chartheight*chartaspect),chartheight );
       gr.setMinimumHeight(chartheight);
       gr.setBackgroundResource(R.drawable.chart_background);
       
       mrend.setBackgroundColor(Color.TRANSPARENT);
       mrend.setMarginsColor(Color.TRANSPARENT);
       mrend.setAxesColor(Color.BLACK);
       mrend.setLabelsColor(Color.BLACK);
       mrend.setYLabelsAlign(Paint.Align.RIGHT);
       
       int[] margins = new int[4];
       margins[0] = 10;
       margins[1] = 30;
       margins[2] = 30;
       margins[3] = 10;
       mrend.setMargins(margins);
       
       gr.refreshDrawableState();
       gr.repaint();
   
      } else
      if(line.compareToIgnoreCase("##RGB") == 0)
      {
       // create bitmap from nx,ny, r, g, b arrays
       float xmin = Float.parseFloat(resultReader.readLine());
       float ymin = Float.parseFloat(resultReader.readLine());
       int nx = Integer.parseInt(resultReader.readLine());
       float xmax = Float.parseFloat(resultReader.readLine());
       float ymax = Float.parseFloat(resultReader.readLine());
       int ny = Integer.parseInt(resultReader.readLine());
       

       // Pixel values come row by row, three lines per pixel for red, green and blue; nx*ny pixels
       // are read.
       Bitmap bitmap = Bitmap.createBitmap(nx,ny, Bitmap.Config.ARGB_8888); 
       float[] r = new float[nx*ny];
       float[] g = new float[nx*ny];
       float[] b = new float[nx*ny];
       
       // Ranges start at 0 to 1, so each channel spans at least that interval. Values outside it
       // widen the range, and max minus min can never be zero.
       double minvalr = 0;
       double minvalg = 0;
       double minvalb = 0;
       
       double maxvalr = 1;
       double maxvalg = 1;
       double maxvalb = 1;
       
       for(int i, cnt=0, j=0; j < ny; j++)
       {
        for(i=0;i<nx;i++)
        {
         r[cnt] = (Float.parseFloat(resultReader.readLine()));
         g[cnt] = (Float.parseFloat(resultReader.readLine()));
         b[cnt] = (Float.parseFloat(resultReader.readLine()));
         minvalr = Math.min(minvalr,r[cnt]);
         minvalg = Math.min(minvalg,g[cnt]);
         minvalb = Math.min(minvalb,b[cnt]);
         
         maxvalr = Math.max(maxvalr,r[cnt]);
         maxvalg = Math.max(maxvalg,g[cnt]);
         maxvalb = Math.max(maxvalb,b[cnt]);
         cnt++;
        }
       }
       
       for(int i, cnt=0, j=0; j < ny; j++)
       {
        for(i=0;i<nx;i++)
        { 
         // Each channel is scaled linearly to 0–255; for example, red 0.5 in the default range
         // gives 255*0.5/1 = 127.5, which becomes 127.
         bitmap.setPixel(i,j, 
                        Color.rgb((int)(255.0*(r[cnt]-minvalr)/(maxvalr-minvalr)),
                        		  (int)(255.0*(g[cnt]-minvalg)/(maxvalg-minvalg)),
                        		  (int)(255.0*(b[cnt]-minvalb)/(maxvalb-minvalb))));
         cnt++;
        }
       }
       
       ImageView iview =new ImageView(meqadapter.GetViewContext());
       iview.setImageBitmap(bitmap);
       // The width keeps the grid's aspect; for example, a 200 by 100 grid at 251 px height gets
       // 251*200/100 = 502 px.
       lresult.addView(iview, (chartheight*nx/ny), chartheight);
      }    
      
   } else
   if(line.compareTo("##!!HTMLSTART") == 0)
   {
	    WebView wv = new WebView(meqadapter.GetViewContext());
	     WebSettings ws = wv.getSettings();
	     ws.setBuiltInZoomControls(true);
	     ws.setSupportZoom(true);
		 String htmlstr="";
		 // Lines up to ##!!HTMLEND are collected verbatim as the page body.
		 while( ((line = resultReader.readLine()) != null) && (line.compareTo("##!!HTMLEND") != 0))
	      { 
	       htmlstr = htmlstr+ line + "\n"; 
	      }
          File flhtml = CreateTempFile("tmp", ".html");
          FileOutputStream out =new FileOutputStream(flhtml);
          out.write(htmlstr.getBytes());
          out.close();
          Log.d("<<<<<<<HTMLPRINT>>>>>>>", flhtml.getAbsolutePath());
          ws.setDefaultZoom(ZoomDensity.FAR);
          wv.setBackgroundColor(Color.TRANSPARENT);
          wv.setBackgroundResource(R.drawable.html_background);
          // JavaScript is turned on only when the collected HTML contains the word "javascript".
          if(htmlstr.indexOf("javascript") >= 0) ws.setJavaScriptEnabled(true);
          wv.loadUrl("file://"+flhtml.getAbsolutePath());
          lresult.addView(wv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);    
   } else
   {
    // Any other line is plain output text, shown in monospace.
    if(((unknowntext == null)||(unknowntext_lastcount != lresult.getChildCount())))
    {
    HorizontalScrollView hsv = new HorizontalScrollView(meqadapter.GetViewContext());
    hsv.setScrollbarFadingEnabled(true);  
    TextView tv = new TextView(meqadapter.GetViewContext());
    tv.setTextColor(Color.BLACK);
    tv.setTypeface(Typeface.MONOSPACE);
    tv.setBackgroundResource(R.drawable.button_background_normal_green);
    tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    tv.setHorizontallyScrolling(true);
    
    hsv.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lresult.addView(hsv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
    unknowntext = tv;
    unknowntext_lastcount = lresult.getChildCount();
    unknowntext.setText(origline);
    } else
    {
    // The line is appended to the current text view with a newline.
    unknowntext.setText(unknowntext.getText().toString()+"\n"+origline); 
    }
   }
  }
  resultReader.close();
  // The adapter is told its views changed, and only then is the view marked refreshed, so an
  // exception partway leaves it unrefreshed.
  meqadapter.notifyDataSetInvalidated();
  mviewrefreshed =  true; 
  }
 }
}
