/*
 * Shows a non-cancelable dialog that urges buying the full version, but only when the package name
 * contains "lite", "Lite" or "LITE". The constructor builds the layout from the adapter's context
 * and wires the buttons: Buy opens a store page through ACTION_VIEW and logs an event on the
 * adapter's tracker, Skip dismisses, and the third button is hidden. show() also requires a stored
 * run count, sets a wait time, disables Skip and starts the countdown runnable; showinitial()
 * skips the run-count check and uses no wait. Both advance the shared message index before
 * showing.
 */
package com.ralrelin.mathscriptlite;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BuyProDialog extends Dialog {

    /**
     * numshow counts the shows that got past every check in show() and lengthens later waits;
     * mtextid indexes mbuytext and wraps to 0.
     */
    int numshow = 0, mtextid = 0;
    
    String[] mbuytext = {"Please buy the pro-version of MathScript to unlock all the features and for future updates.",
    					 "The most powerful math platform costs less than the average price of an average burger! Buy now and make full use of it!",
    					 "Do you know that our software is priced at a fraction of the price of other existing commercial applications? So, please don't" +
    					 " hesitate to buy the full version.",
    					 "More puzzles, more lessons, more equations and more fun! Just get the full version!",
    					 "The cost of our product might increase with increase in content as it did in last few weeks. Purchase now and get " +
    					 "MathScript at lowest possible price!",
    					 "You can check the price of an ordinary calculator in Android market. Our's is a fraction of the cost and has much more functionalities! Why" +
    					 " not buy the pro version and support the software development?"};        
    
    //Counts down the seconds before the skip button is enabled
    int secs = 5;
    /**
     * The handler belongs to the thread that builds the dialog, so the countdown runs on that
     * thread.
     */
    Handler mHandler = new Handler();
    EquationAdapter meqadapter;
    SharedPreferences mSharedPrefs;
    /**
     * Each run with secs above zero shows the remaining count, reposts itself one second later and
     * decrements, so secs = 3 shows 3, 2 and 1, then enables Skip on the fourth run.
     */
    Runnable mrunnable = new Runnable(){
        public void run(){
        	Button bskip = (Button)findViewById(R.id.customalert_text_no);
        	if( secs > 0 ){
        		bskip.setText("Wait... " + String.valueOf(secs));
        		// Dropping any pending copy first keeps a single countdown alive if show() posts
        		// again mid-count.
        		mHandler.removeCallbacks(mrunnable);
        		mHandler.postDelayed(mrunnable, 1000);
        		secs--;
        	}
        	else{
        		bskip.setEnabled(true);
        		bskip.setText("Skip");
        	}
        }
    };
	
    public BuyProDialog(EquationAdapter eqadapter) {
        super(eqadapter.GetViewContext());
        meqadapter = eqadapter;
        mSharedPrefs = meqadapter.GetSharedPreference();
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.customalert);
        setContentView(R.layout.customalert);
        // The back key cannot close the dialog, so Skip is the only way out.
        this.setCancelable(false);
        
        ((TextView)findViewById(R.id.customalert_text)).setText(mbuytext[mtextid] + "  " + String.valueOf(mtextid));
        ((Button)findViewById(R.id.customalert_text_yes)).setText("Buy");
        ((Button)findViewById(R.id.customalert_text_yes)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=com.ralrelin.mathscript"));
				getContext().startActivity(marketIntent);
				meqadapter.GetTracker().trackEvent("MathScript-Lite", "BuyPro", "", -1);
			}
        });
        ((Button)findViewById(R.id.customalert_text_no)).setText("Skip");
        ((Button)findViewById(R.id.customalert_text_no)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
	    });
        ((Button)findViewById(R.id.customalert_text_cancel)).setVisibility(View.GONE);
    }
    
    /**
     * Packages without the lite marker, or a run count below 5, leave the dialog hidden and change
     * no state.
     */
    public void show(){
    	if( getContext().getPackageName().contains("lite") || 
    	    getContext().getPackageName().contains("Lite") ||
    	    getContext().getPackageName().contains("LITE") ){
    		
    		int runcount = mSharedPrefs.getInt("RUNCOUNT", 0);
    		int MinRunCount = 5;
    		if( runcount >= MinRunCount){
    			// For example, a run count of 7 on the second show gives (7 - 5) * 2 + 1 * 2 = 6
    			// seconds, and a run count of 20 gives 30, capped at 20.
    			secs = Math.min(20, (runcount - MinRunCount) * 2 + numshow * 2);
	    		((Button)findViewById(R.id.customalert_text_no)).setEnabled(false);
    			mHandler.post(mrunnable);
	    		numshow++;
	    		
	    		// Advancing before display means back-to-back shows use different messages.
	    		mtextid++;
	    		if( mtextid >= mbuytext.length )
	    			mtextid = 0;
	    		((TextView)findViewById(R.id.customalert_text)).setText(mbuytext[mtextid]);
	    		super.show();
    		}
    	}
    }
    
    public void showinitial(){
    	if( getContext().getPackageName().contains("lite") || 
        	    getContext().getPackageName().contains("Lite") ||
        	    getContext().getPackageName().contains("LITE") ){
        		
	    	// With zero seconds the first run takes the else branch and re-enables Skip at once;
	    	// numshow is left alone, so later waits are not lengthened.
	    	secs = 0;
    		((Button)findViewById(R.id.customalert_text_no)).setEnabled(false);
    		mHandler.post(mrunnable);
    		
    		mtextid++;
    		if( mtextid >= mbuytext.length )
    			mtextid = 0;
    		((TextView)findViewById(R.id.customalert_text)).setText(mbuytext[mtextid]);
    		super.show();
    	}
    }
}
