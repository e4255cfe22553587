/*
 * Shows a full-window editor for one equation script held by an EquationAdapter. show loads the
 * command of item mcurrentadapterposition, and CheckEquation then ApplyEquation write the edited
 * text back and restart solving. The keypad tabs come from CreateButtonLayout: PadTask reads the
 * pad list off the main thread, posts one MESSAGE_ADD_PAD per pad to mHandler, which calls
 * AddButtontab, and onPostExecute then rescales the buttons or shows an error. Pad and button
 * clicks go through mcommandclick, which inserts text at the cursor or offers wrap choices for
 * text with parentheses. A TextWatcher stores a snapshot before each edit for the undo button, and
 * the BUTTON_SCALE preference is shared by the settings dialog, the choice dialog and
 * ReScaleButtons.
 */
package com.ralrelin.mathscriptlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelin.mathscriptcommons.KeyPadButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class EquationBuilder extends Dialog {

	public static final String COMMANDMAP = "COMMANDMAP";

	/**
	 * The edit field holding the script text; every insert, delete, undo and apply works on its
	 * content and selection.
	 */
	EditText mequation = null;
	/**
	 * Read by the Yes button of the back-press dialog: while true, Yes only clears this flag and
	 * applies nothing.
	 */
	boolean meditmode = false;
	EquationAdapter meqadapter;
	/**
	 * Index of the adapter item being edited: show loads its command, ApplyEquation writes it
	 * back, and CheckEquation does nothing while it is negative.
	 */
	int mcurrentadapterposition = 0;
	/**
	 * Full-text snapshots taken before each edit; the undo button restores and pops the last one.
	 */
	List<String> mundolist = new ArrayList<String>();
	/**
	 * Cursor positions recorded alongside each snapshot; undo restores the last one with the text.
	 */
	List<Integer> mundopos = new ArrayList<Integer>();
	/**
	 * Set by undo just before its setText so beforeTextChanged skips recording that change; reset
	 * after any change.
	 */
	boolean is_undo_operation = false;
	/**
	 * Text size in sp. Each zoom step divides or multiplies it by 0.95, so from the start value 20
	 * one zoom-in gives about 21.05.
	 */
	float meqtextsize = 1;
	/**
	 * Keypad buttons in the order AddButtontab created them; with pads added as 0, 1, 2 the list
	 * index equals the numeric tab tag that onTabChanged compares.
	 */
	List<KeyPadButton> mpadlist = new ArrayList<KeyPadButton>();
	
	/**
	 * Tab shown before the Key Pad button jumped to tab 0; the Back button returns to it, and -1
	 * means none was recorded, so Back does nothing.
	 */
	int mprevtabindex=-1;
	
	boolean mUseSymbolicCommand = false;
	
	/**
	 * Whether the soft keyboard is in use; toggled by the keyboard button, and show opens the
	 * keyboard only while it is true.
	 */
	private boolean musekeyboard = true;
	
	/**
	 * Adds a tab for each pad from index 1 upward on the calling thread, printing any failure
	 * instead of throwing.
	 */
	Runnable rpad = new Runnable() {

		@Override
		public void run() {
			try {
				String[] nodes = KeyPadButton.GetRootPadList("__keypad__");
				for (int i = 1; i < nodes.length; i++) {

					AddButtontab(i);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Message code PadTask posts per pad; the handler reads the pad index from the PADINDEX extra.
	 */
	private static final int MESSAGE_ADD_PAD = 4;

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that builds this
	 * dialog; this lets the background task create pad views there, one message at a time in send
	 * order.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_ADD_PAD:
				AddButtontab(msg.getData().getInt("PADINDEX"));
				break;

			}
		}
	};


	/**
	 * Opens the keyboard, then shows a form for the button scale and the text height, filled from
	 * the adapter's preferences with defaults 1.0 and 15.
	 */
	View.OnClickListener mcustomclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final SharedPreferences ms =meqadapter.GetSharedPreference();
			{
				// Open the keyboard
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mequation, 0);
			}

			Dialog d = new Dialog(getContext()) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					// The scroll view keeps the form reachable when SOFT_INPUT_ADJUST_RESIZE
					// shrinks the window for the keyboard.
					ScrollView svroot = new ScrollView(getContext());
					LinearLayout ll = new LinearLayout(getContext());
					svroot.addView(ll, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ll.setOrientation(LinearLayout.VERTICAL);
					setTitle("Button layout");
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					TextView tvscl = new TextView(getContext());
					tvscl.setText("Scaling size for buttons (1.0 for default)");

					final EditText scl = new EditText(getContext());
					if (ms.contains("BUTTON_SCALE")) {
						scl.setText(ms.getString("BUTTON_SCALE", "1.0"));
					} else
						scl.setText("1.0");
					// Decimal number input, so values such as 1.5 can be typed.
					scl.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

					ll.addView(tvscl, lp);
					ll.addView(scl, lp);

					TextView tvht = new TextView(getContext());
					tvht.setText("Height of the text view (in mm)");

					final EditText ht = new EditText(getContext());
					if (ms.contains("EQUATIONEDIT_HEIGHT")) {
						ht.setText(ms.getString("EQUATIONEDIT_HEIGHT", "15"));
					} else
						ht.setText("15");
					ht.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

					ll.addView(tvht, lp);
					ll.addView(ht, lp);

					Button bb = new Button(getContext());
					bb.setText("Save");
					bb.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A scale that is not a number is not saved, as ReScaleButtons and the
							// option dialog parse it.
							try {
								Float.valueOf(scl.getText().toString());
							} catch (NumberFormatException e) {
								Toast.makeText(getContext(), "Not a number: "+e.getMessage(), 1000).show();
								return;
							}
							// Both values are stored as strings; commit writes them synchronously,
							// so ReScaleButtons reads the new BUTTON_SCALE right after.
							SharedPreferences.Editor pe = ms.edit();
							pe.putString("BUTTON_SCALE", scl.getText()
									.toString());
							pe.putString("EQUATIONEDIT_HEIGHT", ht.getText()
									.toString());
							pe.commit();
							ReScaleButtons();
							dismiss();
						}

					});
					ll.addView(bb, lp);

					setContentView(svroot);
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

					super.onCreate(savedInstanceState);
				}
			};
			d.show();
		}

	};

	/**
	 * Long press shows help only for keypad buttons; returning true consumes the press, so no
	 * click follows it.
	 */
	View.OnLongClickListener mcommandlongclick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Exact class match, so subclasses of KeyPadButton get no help.
			if (v.getClass() == KeyPadButton.class) {
				KeyPadButton b = (KeyPadButton) v;
				b.DisplayHelp();
			}

			return true;
		}

	};

	/**
	 * A bold button labelled with its command; each instance adds itself to mfblist on
	 * construction.
	 */
	class FuncButton extends Button {
		private String mmodule="";
		private String mcommand="";

		public FuncButton(Context context,String module, String command) {
			super(context);
			mmodule=module;
			mcommand=command;
			setTypeface(null, Typeface.BOLD);
			mfblist.add(this);
			UpdateText();
		}
		
		public void UpdateText()
		{
			setText( mcommand);
		}
		
		String Getmodule()
		{
			return mmodule;
		}
		
		String GetCommand()
		{
			return mcommand;
		}
		
	}
	
	/**
	 * Every FuncButton built by this dialog, in construction order.
	 */
	List<FuncButton> mfblist=new ArrayList<FuncButton>();

	/**
	 * Inserts the clicked button's text into the script. A plain Button gives its label and a
	 * KeyPadButton gives getFunc; the special value __apply__ closes the pad and runs
	 * CheckEquation instead. Text holding both parentheses either goes straight in or opens a
	 * dialog with three ways to place it; other text is inserted at the cursor.
	 */
	View.OnClickListener mcommandclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int curpos = mequation.getSelectionStart();
			String instext = "";
			
			// Classes are matched exactly, so any other view, including a Button subclass, leaves
			// the text empty.
			if (v.getClass() == Button.class) {
				Button b = (Button) v;
				instext = b.getText().toString();
			} else if (v.getClass() == KeyPadButton.class) {
				KeyPadButton kb = (KeyPadButton) v;
				instext = kb.getFunc();
				if (instext.compareTo("__apply__") == 0) {
					kb.dismissParentPad();
					CheckEquation();
					return;
				}
			}

			meqadapter.GetTracker().trackEvent(getContext().getPackageName(),
					"click", instext, -1);

			// inspos is where the cursor lands inside the inserted text: at the first comma, else
			// halfway between the parentheses. For sin() that is 3+1+(4-3)/2 = 4, between the
			// brackets; for log(x) it is 3+1+1 = 5, just before the closing bracket.
			if (instext.contains("(") && instext.contains(")")) {
				int inspos;
				if (instext.indexOf(',') >= 0)
					inspos = instext.indexOf(',');
				else
					inspos = instext.indexOf('(') + 1
							+ (instext.indexOf(')') - instext.indexOf('(')) / 2;

				// Find the current line: linestart scans back from curpos-1 to just after the
				// previous newline or to 0, and lineend scans forward from curpos to the next
				// newline or the end. For empty text both clamp to 0.
				String cureqn = mequation.getText().toString();
				int lineend = Math.max(0,
						Math.min(cureqn.length() - 1, curpos));
				int linestart = Math.max(0,
						Math.min(cureqn.length() - 1, curpos - 1));
				while (true) {
					if (linestart <= 0)
						break;
					if (cureqn.charAt(linestart) == '\n') {
						linestart++;
						break;
					}
					linestart--;
				}
				while (true) {
					if (lineend >= cureqn.length())
						break;
					if (cureqn.charAt(lineend) == '\n')
						break;
					lineend++;
				}

				// Only a non-empty line gets the choice dialog; an empty line or empty text falls
				// through to a direct insert.
				if (linestart < lineend) {
					Log.d("<<<<EQUATION INSERT>>>>", String.valueOf(linestart)
							+ "$$$$" + String.valueOf(lineend));

					// Scan to the previous and next operators
					int startpos = Math.max(0, Math.min(cureqn.length(),
							curpos));
					while (true) {
						if (startpos <= linestart)
							break;
						startpos--;
						if (!Character.isLetterOrDigit(cureqn.charAt(startpos))
								&& cureqn.charAt(startpos) != '_') {
							startpos++;
							break;
						}

					}
					startpos = Math.max(linestart, startpos);

					int endpos = Math.max(0,
							Math.min(cureqn.length(), curpos));
					while (true) {
						if (endpos >= lineend)
							break;
						if ((Character.isLetterOrDigit(cureqn.charAt(endpos))
								|| cureqn.charAt(endpos) == '_')
								&& cureqn.charAt(endpos) != '\n') {
							endpos++;
							continue;
						}
						break;
					}
					Log.d("<<<<<INSPOS>>>>", String.valueOf(linestart) + "#S#"
							+ String.valueOf(startpos));
					Log.d("<<<<<INSPOS>>>>", String.valueOf(lineend) + "#E#"
							+ String.valueOf(endpos));

					// insleft gets everything before the cursor spot and insright the rest, e.g.
					// sin( and ) for sin().
					String insleft = instext.substring(0, inspos);
					String insright = instext.substring(inspos);

					// Three parallel lists: the replacement line, the same line with the inserted
					// parts in bold for button labels, and the cursor position to set after that
					// choice; the list index is the choice number.
					final List<String> ls = new ArrayList<String>();
					final List<String> lshtml = new ArrayList<String>();
					final List<Integer> li = new ArrayList<Integer>();

					{
						// Wrap the word at the cursor
						String rpl = cureqn.substring(linestart, startpos)
								+ insleft;
						rpl += cureqn.substring(startpos, endpos);
						rpl += insright + cureqn.substring(endpos, lineend);
						ls.add(rpl);

						rpl = cureqn.substring(linestart, startpos)
								+ "<b>";
						rpl += insleft + "</b>";
						rpl += cureqn.substring(startpos, endpos);
						rpl += "<b>"+insright + "</b>" + cureqn.substring(endpos, lineend);
						lshtml.add(rpl);
						// Positions are absolute, as startpos and endpos are. Wrapping bc in a+bc
						// with sin() gives a+sin(bc) and cursor 4+4 = 8, before the closing
						// bracket; with diff(,x) it gives a+diff(bc,x) and 4+5+1 = 10, just after
						// the comma.
						if (instext.indexOf(',') >= 0) {
							li.add(endpos + inspos + 1);
						} else
							li.add(endpos + inspos);
					}

					{
						// Wrap the entire line
						String rpl = insleft;
						// Whole-line wrap: a+bc with sin() becomes sin(a+bc), cursor lineend+4 =
						// 8, inside the closing bracket.
						rpl += cureqn.substring(linestart, lineend);
						rpl += insright;
						ls.add(rpl);
						rpl = "<b>"+insleft + "</b>";
						rpl += cureqn.substring(linestart, lineend);
						rpl += "<b>" +insright + "</b>";
						lshtml.add(rpl);
						if (instext.indexOf(',') >= 0) {
							li.add(lineend + insleft.length() + 1);
						} else
							li.add(lineend + insleft.length());
					}

					{
						// Insert at the cursor
						String rpl = cureqn.substring(linestart, curpos);
						rpl += instext;
						rpl += cureqn.substring(curpos, lineend);
						ls.add(rpl);
						rpl = cureqn.substring(linestart, curpos);
						rpl += "<b>"+instext+"</b>";
						rpl += cureqn.substring(curpos, lineend);
						lshtml.add(rpl);
						// Plain insert at the cursor, with the cursor at inspos inside the
						// inserted text.
						li.add(curpos + inspos);
					}

					// Text before and after the current line is kept as is around whichever line
					// is chosen.
					final String cureqnprefix = cureqn.substring(0, linestart);
					final String cureqnsuffix = cureqn.substring(lineend);

					Dialog d = new Dialog(getContext()) {
						@Override
						protected void onCreate(Bundle savedInstanceState) {
							requestWindowFeature(Window.FEATURE_NO_TITLE);
							HorizontalScrollView hsv = new HorizontalScrollView(
									getContext());
							LinearLayout ll = new LinearLayout(getContext());
							ll.setOrientation(LinearLayout.VERTICAL);

							String sscl = meqadapter.GetSharedPreference()
									.getString("BUTTON_SCALE", "1.0");
							// Labels use the saved button scale, so a choice button is 12.5 sp at
							// scale 1.0.
							final float scl = Float.valueOf(sscl);
							for (int i = 0; i < ls.size(); i++) {
								Button b = new Button(getContext());
								b.setBackgroundResource(R.drawable.equationbuilder_module_buttonimage);
								b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * scl);
								b.setText(Html.fromHtml(lshtml.get(i)));
								// The id is the choice index the click handler uses to pick the
								// line and cursor from the lists.
								b.setId(i);
								b.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mequation.setText(cureqnprefix
												+ ls.get(v.getId())
												+ cureqnsuffix);
										mequation.setSelection(li.get(v
												.getId()));
										dismiss();
									}

								});
								ll.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
							}

							hsv.addView(ll, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							setContentView(hsv);

						}
					};
					d.show();
					// Return so the direct insert below does not also run.
					return;
				}

				// Direct insert for an empty line, cursor placed at inspos within the new text.
				mequation.getText().insert(curpos, instext);
				mequation.setSelection(curpos + inspos);
				return;
			}

			// Text without both parentheses is inserted at the cursor unchanged.
			mequation.getText().insert(curpos, instext);

		}
	};

	/**
	 * Remembers the current tab for the Back button, then shows tab 0.
	 */
	View.OnClickListener mfocuskeypad = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TabHost tabs = (TabHost) findViewById(R.id.equation_builder_tabhost);
			mprevtabindex=tabs.getCurrentTab();
			tabs.setCurrentTab(0);
		}

	};

	/**
	 * Builds the editor window and wires the helper buttons. The keypad tabs are added later by
	 * CreateButtonLayout and the script text by show.
	 */
	public EquationBuilder(EquationAdapter eqadapter) {
		super(eqadapter.GetViewContext(),
				android.R.style.Theme_Translucent_NoTitleBar);

		meqadapter = eqadapter;

		setContentView(R.layout.equationbuilder);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Display display = ((WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Sizes the dialog window to the full display in pixels.
		getWindow().setLayout(display.getWidth(), display.getHeight());

		mequation = (EditText) findViewById(R.id.equation_builder_equation);

		TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Each change records the text and cursor from before it, except the single change
				// made by undo.
				if (!is_undo_operation) {
					mundolist.add(mequation.getText().toString());
					mundopos.add(mequation.getSelectionStart());
				}
				// Cleared on every change, so only the undo setText is skipped.
				is_undo_operation = false;
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		mequation.addTextChangedListener(tw);
		// Volume keys zoom the text while the field has focus; returning true consumes them so
		// they are not passed on. The action is not checked, so the size changes on both key down
		// and key up.
		mequation.setOnKeyListener(new android.view.View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					meqtextsize /= 0.95f;
					mequation.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							meqtextsize);
					processed = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					meqtextsize *= 0.95f;
					mequation.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							meqtextsize);
					processed = true;
					break;
				}

				return processed;
			}

		});

		findViewById(R.id.equation_builder_helper_zoomin)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						meqtextsize /= 0.95f;
						mequation.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								meqtextsize);
					}

				});
		
		findViewById(R.id.equation_builder_helper_zoomout)
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					meqtextsize *= 0.95f;
					mequation.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							meqtextsize);
				}

		});

		findViewById(R.id.equation_builder_helper_help)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getContext())
								.setTitle("Editor help")
								.setMessage(
										"For getting help on any function, press and hold the button. If any examples are available, it can be extracted from help document\n"
												+ "Getting list of global functions: Click \"Global Functions\" button.\n"
												+ "Obtaining help functions: press and hold the buttons.\n"
												+ "Extracting examples in help: Click on the help text."
												+ "Query for available member functions: click on"
												+ "\"Member Functions\" button\n"
												+ "Zoom text: Volume Keys")
								.show();

					}

				});

		findViewById(R.id.equation_builder_helper_undo)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Restores the last snapshot and its cursor, then pops both; does nothing
						// when no snapshot exists. The flag is set first so this setText is not
						// recorded.
						if (mundolist.size() > 0) {
							is_undo_operation = true;
							mequation
									.setText(mundolist.get(mundolist.size() - 1));
							mequation.setSelection(mundopos.get(mundopos.size() - 1));
							mundolist.remove(mundolist.size() - 1);
							mundopos.remove(mundopos.size() - 1);
						}
					}

				});
		
		findViewById(R.id.equation_builder_helper_apply)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckEquation();
					}

				});

		findViewById(R.id.equation_builder_helper_left)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Moves the cursor one place left, clamped at 0.
						mequation.setSelection( Math.max(0,
								mequation.getSelectionStart() - 1));
					}

				});

		findViewById(R.id.equation_builder_helper_right)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Moves the cursor one place right, clamped at the text length.
						mequation.setSelection( Math.min(mequation.getText().length(),
								mequation.getSelectionStart() + 1));
					}

				});

		findViewById(R.id.equation_builder_helper_newline)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mequation.getText().insert(
								mequation.getSelectionStart(), "\n");
					}

				});

		mUseSymbolicCommand=false;
		
		final ImageButton bkbd = (ImageButton) findViewById(R.id.equation_builder_helper_keyboard);
		bkbd.setImageResource(R.drawable.keyboard_no);
		
		// Toggles between soft keyboard and keypad-only input. Turning it off hides the keyboard
		// and sets TYPE_NULL on the field; turning it on restores text input and opens the
		// keyboard. Either way the field is left multi-line with horizontal scrolling and up to 8
		// lines.
		bkbd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ImageButton b = (ImageButton)v;
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);

				if (musekeyboard) {
					musekeyboard = false;
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mequation.getWindowToken(), 0);

					// TYPE_NULL keeps the soft keyboard from opening on the field.
					mequation.setRawInputType(InputType.TYPE_NULL);

					b.setImageResource(R.drawable.keyboard_yes);

				} else {
					musekeyboard = true;
					
					mequation.setRawInputType(InputType.TYPE_CLASS_TEXT);

					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mequation, 0);

					b.setImageResource(R.drawable.keyboard_no);
					b.setPressed(false);
				}
				mequation.setSingleLine(false);
				mequation.setHorizontallyScrolling(true);
				mequation.setMaxLines(8);


			}

		});

		meditmode = false;

		findViewById(R.id.equation_builder_helper_settings)
				.setOnClickListener(mcustomclick);

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Starts at 20 sp with at most 4 lines until the keyboard button raises the limit to 8.
		meqtextsize = 20;
		mequation.setTextSize(TypedValue.COMPLEX_UNIT_SP, meqtextsize);
		mequation.setMaxLines(4);
		findViewById(R.id.equation_builder_helper_clear)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Deletes the selection, or the one character before the cursor when
						// nothing is selected; at position 0 the range is empty and nothing is
						// removed.
						int selstart = mequation.getSelectionStart();
						int selend = mequation.getSelectionEnd();
						if (selstart == selend)
						{
							selstart =Math.max(0, selstart-1);
						}
						mequation.getText().replace(selstart, selend, "");
					}

				});
		
		// Tints the apply helper grey and every other helper reddish.
		LinearLayout lhelper = (LinearLayout) findViewById(R.id.equation_builder_helpers);
		for (int i = 0; i < lhelper.getChildCount(); i++) {
			View v= lhelper.getChildAt(i);
			if (v.getId() ==R.id.equation_builder_helper_apply)
			{
				v.getBackground().setColorFilter(
						new LightingColorFilter(Color.rgb(100,100, 100),
								Color.rgb(100, 100, 100)));				
			}
			else
			{
				v.getBackground().setColorFilter(
						new LightingColorFilter(Color.rgb(255,150, 150),
								Color.rgb(0, 0, 0)));				
			}
		}

	}

	/**
	 * Writes the text into the edited item. An empty text on any item but the last removes that
	 * item; otherwise the adapter runs AddDeleteLastEquation, resets its solver from this position
	 * and starts solving. Both paths close the editor.
	 */
	void ApplyEquation() {

		Equation eq = meqadapter.getItem(mcurrentadapterposition);
		eq.SetCommand(mequation.getText().toString());
		if ((mequation.getText().length() < 1)
				&& (mcurrentadapterposition != (meqadapter.getCount() - 1))) {
			meqadapter.items.remove(mcurrentadapterposition);
			meqadapter.notifyDataSetChanged();
			dismiss();
		} else {
			meqadapter.AddDeleteLastEquation();
			meqadapter.ResetSolver(mcurrentadapterposition);
			meqadapter.StartSolving();
			dismiss();
		}
	}

	/**
	 * Validates before applying. Unbalanced brackets show an alert and stop. A multi-line script
	 * with none of #<, print or chart asks whether to add print statements: Yes rewrites the text
	 * with CommandParser first, No applies it as is, Cancel leaves the editor open. Anything else
	 * is applied directly.
	 */
	void CheckEquation() {
		if (mcurrentadapterposition >= 0) {
			String eqn = mequation.getText().toString();
			// Brackets are counted on the default-charset bytes; in UTF-8 no byte of a multi-byte
			// character equals a bracket.
			byte[] chars = eqn.getBytes();
			int nbrac1 = 0;
			int nbrac2 = 0;
			for (int i = 0; i < chars.length; i++) {
				switch (chars[i]) {
				case '(':
					nbrac1++;
					break;
				case ')':
					nbrac1--;
					break;
				case '[':
					nbrac2++;
					break;
				case ']':
					nbrac2--;
					break;
				}
			}

			// Only the net counts are checked: (a] gives 1 and -1 and is rejected, while )( gives
			// 0 and passes.
			if ((nbrac1 != 0) || (nbrac2 != 0)) {
				Dialog d = new Dialog(getContext()) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						setContentView(R.layout.customalert);
						((TextView) findViewById(R.id.customalert_text))
								.setText("Msmatch in number of brackets. Please correct.");
						((Button) findViewById(R.id.customalert_text_yes))
								.setText("Ok");
						findViewById(R.id.customalert_text_yes)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dismiss();
									}

								});

						findViewById(R.id.customalert_text_no)
								.setVisibility(View.GONE);

						findViewById(R.id.customalert_text_cancel)
								.setVisibility(View.GONE);
					}

				};
				d.show();
				return;
			}

			// Only scripts with a newline are checked for output statements; single-line ones
			// apply directly.
			if ((eqn.indexOf('\n') >= 0) && (eqn.length() > 0)) {
				// These are plain substring tests, so any text containing print, such as println,
				// also counts.
				if ((eqn.indexOf("#<") == -1)
						&& (eqn.indexOf("print") == -1)
						&& (eqn.indexOf("chart") == -1)) {
					// Inform if to apply print
					Dialog alert = new Dialog(getContext()) {

						@Override
						protected void onCreate(Bundle savedInstanceState) {
							requestWindowFeature(Window.FEATURE_NO_TITLE);
							setContentView(R.layout.customalert);
							((TextView) findViewById(R.id.customalert_text))
									.setText("No print statements found. Include automatically?");
							((Button) findViewById(R.id.customalert_text_yes))
									.setText("Yes");
							findViewById(R.id.customalert_text_yes)
									.setOnClickListener(new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											String cmd = CommandParser
													.IncludePrintStatements(eqn,
															false);
											mequation.setText(cmd);
											ApplyEquation();
											dismiss();
										}

									});

							((Button) findViewById(R.id.customalert_text_no))
									.setText("No");
							findViewById(R.id.customalert_text_no)
									.setOnClickListener(new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											ApplyEquation();
											dismiss();
										}

									});

							((Button) findViewById(R.id.customalert_text_cancel))
									.setText("Cancel");
							findViewById(R.id.customalert_text_cancel)
									.setOnClickListener(new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dismiss();
										}

									});
							getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							super.onCreate(savedInstanceState);
						}

					};
					alert.show();
				} else {
					ApplyEquation();
				}
			} else {
				ApplyEquation();
			}

		}

	}

	String RunScript(String cmd) {
		String outtext = null;

		File fout = new File("/sdcard/tmplay.out");
		File ferr = new File("/sdcard/tmplay.err");
		if (!meqadapter.isInitialized) {
			Toast.makeText(getContext(), "Engine not initialized", 1000).show();
			outtext = null;
		} else {
			try {
				fout.createNewFile();
				ferr.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				fout.delete();
				ferr.delete();
				return null;
			}

			SymPy.runScript(cmd, fout.getAbsolutePath(), ferr.getAbsolutePath());
			// Up to 10 bytes of error output still count as success.
			if (ferr.length() > 10)
				outtext = null;
			else {
				try {
					FileReader freader = new FileReader(fout);
					BufferedReader in = new BufferedReader(freader);
					String line;
					outtext = "";
					while ((line = in.readLine()) != null) {
						outtext += line + "\n";
					}
					in.close();
					fout.delete();
					ferr.delete();
				} catch (Exception e) {
					e.printStackTrace();
					fout.delete();
					ferr.delete();
					outtext = null;
				}
			}
		}

		return outtext;
	}

	/**
	 * Loads the edited item's command and clears the snapshots, dropping the one this setText just
	 * recorded, so a freshly opened script has no undo step.
	 */
	@Override
	public void show() {
		mequation.setText(meqadapter.items.get(mcurrentadapterposition)
				.GetCommand());
		mundolist.clear();
		super.show();

		// Re-enables text input and opens the keyboard, since the keypad-only mode may have left
		// the field at TYPE_NULL.
		if (musekeyboard) {
			mequation.setRawInputType(InputType.TYPE_CLASS_TEXT);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mequation, 0);
		}

	}

	/**
	 * With no snapshots the editor closes as usual. Otherwise it asks whether to apply: Yes runs
	 * CheckEquation, which may open its own dialog and closes the editor on apply; No closes both
	 * dialogs; Cancel returns to editing.
	 */
	@Override
	public void onBackPressed() {
		if (mundolist.size() == 0)
			super.onBackPressed();
		else {
			Dialog d = new Dialog(getContext()) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.customalert);
					((Button) findViewById(R.id.customalert_text_yes))
							.setText("Yes");
					findViewById(R.id.customalert_text_yes)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// While meditmode is set, Yes only clears the flag and leaves
									// both dialogs open.
									if (meditmode) {
										meditmode = false;
									} else {
										CheckEquation();
										dismiss();
									}

								}

							});

					((Button) findViewById(R.id.customalert_text_no))
							.setText("No");
					findViewById(R.id.customalert_text_no)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismiss();
									EquationBuilder.this.dismiss();
								}
							});

					((Button) findViewById(R.id.customalert_text_cancel))
							.setText("Cancel");
					findViewById(R.id.customalert_text_cancel)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismiss();
								}
							});
					((TextView) findViewById(R.id.customalert_text))
							.setText("\n\tApply changes to equation script?\t\n");

					getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			};
			d.show();
		}
	}

	void ChangeOrientation(int orientation) {

	}

	/**
	 * Adds tab i for pad __keypad__[i], tagged with the number i, with the KeyPadButton as its
	 * indicator and its pad as content. Pad 0 gets a Back button to the remembered tab; every
	 * other pad gets a Key Pad button that jumps to tab 0. Returns the indicator text, or Failed!!
	 * with no tab added if building the pad threw.
	 */
	public String AddButtontab(int i) {
		final TabHost tabs = (TabHost) findViewById(R.id.equation_builder_tabhost);
		KeyPadButton tv = null;
		String ret = "Failed!!";
		{
			TabHost.TabSpec spec = tabs.newTabSpec(String.valueOf(i));
			{
				try {
					tv = new KeyPadButton(getContext(), "__keypad__[" + String.valueOf(i)+"]",
							true, mcommandclick, mcommandlongclick);
					// The button joins mpadlist before the steps below, so it stays listed even if
					// a later step here throws.
					mpadlist.add(tv);
					ret = tv.getText().toString();

					Button b = new Button(getContext());
					b.setBackgroundResource(R.drawable.equationbuilder_operator_buttonimage);
					b.getBackground().setColorFilter(
							new LightingColorFilter(Color.rgb(255, 150, 150),
									Color.rgb(0, 0, 0)));

					if (i > 0) {
						b.setText(Html
								.fromHtml("<large><b>Key Pad</b><br><small>1 2 3 x y z + - / *"));
						b.setOnClickListener(mfocuskeypad);
					} else {
						b.setText(Html.fromHtml("<large><b>&lt;&lt; Back</b>"));
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mprevtabindex>=0)
									tabs.setCurrentTab(mprevtabindex);
							}

						});

					}

					tv.addViewToBottom(b, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				} catch (Exception e) {
					tv = null;
				}
				
			}
			if (tv != null) {
				final KeyPadButton tvf = tv;
				spec.setIndicator(tv);
				// The content is made when the TabHost first needs it, wrapping the pad in a
				// scroll view.
				spec.setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						LinearLayout ll = new LinearLayout(getContext());
						ScrollView sv = new ScrollView(getContext());
						sv.addView(tvf.GetPad(), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						ll.addView(sv, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						ll.setGravity(Gravity.CENTER_HORIZONTAL);
						return ll;
					}

				});
				tabs.addTab(spec);
				tabs.setVisibility(View.VISIBLE);
			}

		}
		return ret;
	}

	/**
	 * Starts the pad loading task; PadTask's onPreExecute touches views, so this is called on the
	 * thread that owns them.
	 */
	public void CreateButtonLayout() {
		new PadTask().execute();
	}

	/**
	 * Loads the keypad tabs. onPreExecute shows a blocking progress dialog, sets up and hides the
	 * TabHost and installs the tab highlight; doInBackground posts one add message per pad;
	 * onPostExecute shows or removes the tabs.
	 */
	class PadTask extends AsyncTask<Void, String, Void> {
		boolean succesfulstart = false;

		@Override
		protected void onPostExecute(Void result) {
			final TabHost tabs = (TabHost) findViewById(R.id.equation_builder_tabhost);
			LinearLayout llroot = (LinearLayout) findViewById(R.id.equation_builder_root);
			TextView tv = (TextView) findViewById(R.id.equation_builder_messagetext);
			if (!succesfulstart) {

				llroot.removeView(tabs);
				tv.setText("Error occured in creating pad. Please reset the pad to default.");
				tv.setTextColor(Color.BLACK);
			} else {
				ReScaleButtons();
				tabs.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
			}
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}

		ProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(getContext());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("Loading Buttons...");

			mProgressDialog.setCancelable(false);

			mProgressDialog.show();

			TabHost tabs = (TabHost) findViewById(R.id.equation_builder_tabhost);
			// setup must run before tabs are added to a TabHost not hosted by a TabActivity.
			tabs.setup();
			tabs.setVisibility(View.GONE);

			tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					try {
						// Tab tags are pad numbers, so the selected pad's indicator is tinted
						// white and every other one grey; a non-numeric tag shows a toast.
						int index = Integer.parseInt(tabId);
						for (int i = 0; i < mpadlist.size(); i++) {
							if (i != index)
								mpadlist.get(i)
										.getBackground()
										.setColorFilter(
												new LightingColorFilter(Color
														.rgb(200, 200, 200),
														Color.rgb(0, 0, 0)));
							else
								mpadlist.get(i)
										.getBackground()
										.setColorFilter(
												new LightingColorFilter(Color
														.rgb(255, 255, 255),
														Color.rgb(0, 0, 0)));
						}
					} catch (Exception e) {
						Toast.makeText(getContext(),
								"Error in highlighting tab", Toast.LENGTH_LONG).show();
					}
				}

			});
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (mProgressDialog != null) {
				// Shows the name of the pad just queued for loading.
				mProgressDialog
						.setMessage(Html.fromHtml("<i>Loaded pad:</i> <br><br><small>"
								+ values[0]));

			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String[] nodes = KeyPadButton.GetRootPadList("__keypad__");
				// Pads are views: each is added on the main thread, in order, before onPostExecute
				// runs there.
				for (int i = 0; i < nodes.length; i++) {
					// Messages go out in pad order, so tabs are added as 0, 1, 2 on the handler
					// thread.
					Message msg = mHandler.obtainMessage(MESSAGE_ADD_PAD);
					msg.getData().putInt("PADINDEX", i);
					mHandler.sendMessage(msg);
					publishProgress(nodes[i]);
				}
				// This flag is set only if the pad list was read. Otherwise onPostExecute
				// removes the tab host and shows the reset message.
				succesfulstart = true;
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

	}

	/**
	 * Reads the saved button scale and resizes the helper row and the keypad text to it.
	 */
	public void ReScaleButtons()
	{
		String sscl = meqadapter.GetSharedPreference()
				.getString("BUTTON_SCALE", "1.0");
		float scl = Float.valueOf(sscl);
		
		LinearLayout ll= (LinearLayout)findViewById(R.id.equation_builder_helpers);
		for (int i=0;i<ll.getChildCount();i++)
		{
			View v=ll.getChildAt(i);
			// Only exact ImageButton children are resized; other helper views keep their size.
			if (v.getClass()==ImageButton.class)
			{
				Display display = ((WindowManager) getContext()
						.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				// Width and height are max(30*scl, 50) sp, so any scale up to about 1.67 gives 50
				// sp and scale 2 gives 60 sp.
				lp.width = (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, Math.max(30*scl,50), metrics);

				// The apply button is 1.75 times the computed pixel width, truncated to an int.
				if (v.getId()== R.id.equation_builder_helper_apply)
					lp.width=(int)(lp.width*1.75);
				
				lp.height=(int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, Math.max(30*scl,50), metrics);
				v.setLayoutParams(lp);
			}
		}
		for (KeyPadButton b:mpadlist)
		{
			// Keypad text follows the same 12.5 sp times scale rule as the choice dialog buttons.
			b.setScaledSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * scl);
			 
		}
	}
	
}
