/*
 * Renders output in a WebView with JavaScript and zoom enabled, then sets the view's height from
 * its content. Page-load completion, the jsinterface onfinish callback and zoom changes each
 * schedule delayed runnables on mhandler. These request layout and set the height from the content
 * height or the scroll range.
 */
package com.ralrelin.mathscriptlite;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EquationView extends WebView {

	 public int mdisplaytype = 1; 

	 /**
	  * After a page loads, waits two seconds, requests layout, and three seconds later resizes to
	  * the content height.
	  */
	 class EqWebViewClient extends WebViewClient {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	mhandler.postDelayed(new Runnable() 
				{
		    		  public void run() 
		    		  {
				    	   requestLayout();
				    	   mhandler.postDelayed(mresizerunnable, 3000);       	       
				       }
				}, 2000);
		    			    	
		        super.onPageFinished(view, url);        
		    }
		}

	 public EquationView(Context context)
	 {
		 super(context);
		 WebSettings webSettings = getSettings();

		 webSettings.setSavePassword(false);
		 webSettings.setSaveFormData(false);
		 webSettings.setJavaScriptEnabled(true);

		 webSettings.setSupportZoom(true);
		 webSettings.setBuiltInZoomControls(true);

		 setWebViewClient(new EqWebViewClient());  
		 webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		 
		 try
		 {
			 // The JavaScript bridge is registered only when the release string is exactly 2.2;
			 // any exception while adding it is ignored.
			 if ("2.2".equals(Build.VERSION.RELEASE))
			 {
				 addJavascriptInterface(new JsMathInterface(), "jsinterface");
			 }
		 }
		 catch (Exception e)
		 {

		 }
	 }
	 
	 /**
	  * Sets the width to fill the parent and the height to the content height plus 20; needs
	  * existing layout params, so the view must already be in a layout.
	  */
	 void ResizeWindow()
	 {
		   //resize the window
	       ViewGroup.LayoutParams lp= getLayoutParams();
	       lp.width = LayoutParams.FILL_PARENT;
	       lp.height = getContentHeight()+20;
	       setLayoutParams(lp);
	 }
	 /**
	  * Page JavaScript calls onfinish as jsinterface.onfinish; posting to mhandler moves the work
	  * to the thread that built the view, resizing three seconds after the call and fitting the
	  * scroll range after six.
	  */
	 final class JsMathInterface {
	        public void onfinish() {
	        	mhandler.postDelayed(new Runnable() 
				{
		    		  public void run() 
		    		  {
				    	   requestLayout();
				    	   mhandler.postDelayed(mresizerunnable, 1000);       	       
				    	   mhandler.postDelayed(mscrollrangerunnable, 4000);
						   refreshDrawableState();
						   freeMemory();
				       }
				}, 2000);
	        }
	    }

	 
	 Handler mhandler = new Handler();
	 int reloadcount=0;


	 @Override
	 public boolean zoomIn()
	 {
		boolean res = super.zoomIn();
		// Reapplying the same layout params triggers a new layout pass; the height is fitted to
		// the scroll range two seconds later.
		ViewGroup.LayoutParams lp= getLayoutParams();
		setLayoutParams(lp);
		
    	mhandler.postDelayed(mscrollrangerunnable, 2000);

		return res;
	 } 
	 
	 @Override
	 public boolean zoomOut()
	 {
		boolean res = super.zoomOut();
		
    	mhandler.postDelayed(mscrollrangerunnable, 2000);

		return res;
	 }
	 Runnable mresizerunnable = new Runnable() {
		   public void run() {

			   ResizeWindow();
			   // Removing callbacks drops any further queued posts of this runnable, so several
			   // scheduled resizes collapse into one.
			   mhandler.removeCallbacks(this);
		   }	   
	 };

	 /**
	  * Works like mresizerunnable but takes the height from the vertical scroll range.
	  */
	 Runnable mscrollrangerunnable = new Runnable() {
		   public void run() {
		       ViewGroup.LayoutParams lp= getLayoutParams();
		       lp.width = LayoutParams.FILL_PARENT;
		       lp.height = computeVerticalScrollRange();
		       setLayoutParams(lp);

			   mhandler.removeCallbacks(this);
		   }	   
	 };

	 Runnable mlayoutrunnable = new Runnable() {
		   public void run() {
			   
		       requestLayout();
			   mhandler.removeCallbacks(this);
		   }	   
	 };

	 boolean is_first_display = true;
}
