/*
 * Previews a font file on editable sample text and shows metadata read from the font's tables, and
 * can also load a plain text file into that sample box. A font path comes from a VIEW or SEND
 * intent, or from the FileDialog picker, and goes through requestFontLoad (a storage permission
 * check on Android M and later) to applyFont. applyFont resolves a directory to one font file at
 * fileIndex, sets the typeface and starts FontLoadTask, which parses the font off the UI thread
 * and fills the info views. Text files take a similar route through requestTextFileLoad,
 * loadTextFile and AsyncTaskTextFileLoad. The flags filePath, alreadyOpened, resultCanceled,
 * forceDefaultStyle and running decide in onResume whether a font is taken from the launch intent
 * or reapplied. Edited text is written to the private file custom_text in onPause and read back on
 * the first onResume.
 */
package ru.al.fontviewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.fileexplorer.FileDialog;

public class MainActivity extends Activity 
{
    private TextView curFontView;
    private TextView curFontNameView;
    private TextView curFontVersionView;
    private TextView curFontSubnameView;
    private TextView curFontCreatedView;
    private TextView curFontModifiedView;
    private TextView curFontVendorView;
    /**
     * Last metadata task started by applyFont; prevFile and nextFile may cancel it when stepping
     * through a directory.
     */
    private FontLoadTask fontLoadTask;
    private ProgressBar progressBar;
    EditText editText;
    /**
     * Pixel size of the sample text as laid out, read before anything changes it; it is the seek
     * bar's starting progress and the size the reset menu item restores.
     */
    private float defaultTextSize;
    /**
     * Path of the shown font file or of a directory of fonts; null means the default typeface, and
     * onResume skips its reapply branch then.
     */
    private String filePath;
    /**
     * Picker list position, sent to FileDialog and updated from its result, so the picker reopens
     * where it was left; static fields keep it across activity instances within the process.
     */
    public static int savedListIndex;                
    public static int savedListTop;
    /**
     * Zero-based position of the shown font among the filtered files of a directory, with
     * fileCount as the number of those files; a single file uses index 0 of count 1.
     */
    private int fileIndex;
    private int fileCount;
    /**
     * Request codes compared in onActivityResult: dirRequestCode belongs to the font picker, which
     * can return a directory, and fileRequestCode to the text file picker.
     */
    private int dirRequestCode = 1; 
    private int fileRequestCode = 2; // Id to identify a file request.
    private SeekBar fontSizeSeekBar;
    TextView fontSizeLabel;
    TextView moreInfoView;
    /**
     * Stored native_lang values for which the menu offers the switch to English.
     */
    private String[] nativeLangs = new String[] {"ru"};    
    /**
     * Indexed by the head table's font direction hint plus 2, so hints -2 to 2 map to entries 0 to
     * 4; for example, a hint of 2 gives entry 4.
     */
    private String[] fontDirectionHints = new String[] {"Like -1 but also contains neutrals", "Only strongly right to left", "Fully mixed directional glyphs", "Only strongly left to right", "Like 1 but also contains neutrals" };
    private SharedPreferences prefs;
    private boolean keyboardVisible = false;
    /**
     * True once applyFont has shown a font; onResume then reapplies filePath instead of reading
     * the launch intent, and applyFont skips a second metadata parse for the same font.
     */
    private boolean alreadyOpened = false;
    /**
     * Set when a picker comes back cancelled, which stops onResume from applying any font until a
     * later selection clears it.
     */
    private boolean resultCanceled = false;
    /**
     * Set by resetToDefaultFont so that onResume does not reapply the font from the launch intent;
     * requestFontLoad clears it.
     */
    private boolean forceDefaultStyle = false;   
    /**
     * False until the first onResume has run, and restored from instance state, so the one-time
     * size setup and custom text reload are not repeated after a rotation.
     */
    private boolean running = false;
    /**
     * When true, onPause writes the box text to custom_text.
     */
    private boolean textModified = false;
    /**
     * Text file path held while the storage permission request with code 2 is pending.
     */
    private String pendingPath;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        curFontView = (TextView) findViewById(R.id.textViewCurFont);
        fontSizeLabel = (TextView) findViewById(R.id.textViewFontSize);
        editText = (EditText) findViewById(R.id.editText);
        curFontNameView = (TextView) findViewById(R.id.textViewCurFontName);
        curFontVersionView = (TextView) findViewById(R.id.textViewCurFontVersion);
        curFontSubnameView = (TextView) findViewById(R.id.textViewCurFontSubname);
        curFontCreatedView = (TextView) findViewById(R.id.textViewCurFontCreated);
        curFontModifiedView = (TextView) findViewById(R.id.textViewCurFontModified);
        curFontVendorView = (TextView) findViewById(R.id.textViewCurFontVendor);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // getTextSize returns pixels, which is why the other setTextSize calls use
        // COMPLEX_UNIT_PX.
        defaultTextSize = editText.getTextSize();
        // This name matches the file Android uses for an app's default shared preferences, so
        // settings written there appear here as well.
        prefs = getSharedPreferences(getPackageName() + "_preferences" ,MODE_PRIVATE );
        // Init font size seek bar:
        fontSizeSeekBar = (SeekBar) findViewById(R.id.seekBarFontSize); 
        fontSizeSeekBar.setOnSeekBarChangeListener(new FontSizeChangeListener(this));
        // Init keyboard state
        setKeyboardVisible(keyboardVisible);
        editText.setOnFocusChangeListener(new EditTextFocusListener(this));
        moreInfoView = (TextView) findViewById(R.id.textViewMore);
        // Add link.
        TextView textView = (TextView) findViewById(R.id.textViewMoreLink);
        String link = this.getString(R.string.more);
        SpannableString ss = new SpannableString(link);
        // An empty URLSpan only gives the text link styling; taps are handled by the touch
        // listener set below.
        ss.setSpan(new URLSpan(""), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss, TextView.BufferType.SPANNABLE);
        textView.setOnTouchListener(new MoreLinkTouchListener(this));
        
        LinearLayout layout = (LinearLayout)(findViewById(R.id.layout));
        layout.setOnTouchListener(new LayoutTouchListener(this, this));
    }    
    
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Set default base font size:
    	if(running == false)
    	{
    		fontSizeSeekBar.setProgress((int)defaultTextSize);
    		fontSizeLabel.setText(getString(R.string.font_size) + " " + String.valueOf((int)defaultTextSize));
    	}
    	
    	// Load custom user's text:
    	if(prefs.getBoolean("custom_text", false) && (!running))
    	{
    		File file = new File(getFilesDir().getAbsolutePath() + "/custom_text");
    		// A saved text is loaded whatever its size: the loader stops after about 10240
    		// characters, while their UTF-8 bytes may exceed 10240. A missing file turns the flag off.
    		if(file.exists())
    		{
    			new AsyncTaskTextFileLoad(this, file.getAbsolutePath()).execute();    			
    		}
    		else
    		{
    			Toast.makeText(this, getString(R.string.too_large_file), Toast.LENGTH_SHORT).show();    			
    			savePreferenceBoolean("custom_text", false);
    		}    		
    	}
    	// Set a font from external sources
    	if(!resultCanceled && !forceDefaultStyle && !alreadyOpened)
    	{
    	    Intent intent =  getIntent();
    	    String action = intent.getAction();
            System.out.println("Content type: " + intent.getType());
    	    
    	    // VIEW intents carry the font as data; only file and content URIs are turned into a
    	    // path.
    	    if(action.compareTo(Intent.ACTION_VIEW) == 0 )
    	    {
    	        String scheme =  intent.getScheme();
    	        Uri uri = intent.getData();
    	        if ( uri != null && ( ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme) || ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)  )) 
    	        {
    	        	fileIndex = 0;
    	        	fileCount = 1;
    	        	filePath = resolveUriPath(uri);
    	        	requestFontLoad(filePath);
    	        }
    	    }
    	    else if (action.compareTo(Intent.ACTION_SEND) == 0 )
    	    {
    	    	fileIndex = 0;
	        	fileCount = 1;
	        	// SEND intents carry the URI in EXTRA_STREAM instead of in the data field.
	        	filePath = (resolveUriPath((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)));
	        	requestFontLoad(filePath);
    	    }	    
    	}
    	else if(!resultCanceled && alreadyOpened && (filePath != null))
    	{    		
    		requestFontLoad(filePath);
    	}	    	
    	running = true;
    }	 
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Only modified text is written, and the preference is set so that onResume reloads it.
    	// The loader ends each line with a line break, so none is added here.
    	if(textModified == true)
    	{
    		savePreferenceBoolean("custom_text", true);
    		// Save custom user's text:
    		File file = new File(getFilesDir().getAbsolutePath() + "/custom_text");
    		if(file.exists())
    		{
    			file.delete();
    		}
    		try 
    		{
    			file.createNewFile();
    			PrintWriter writer;    		
				// The text is written as UTF-8, and FileReader reads it back with the platform
				// default charset, which is UTF-8 on Android.
				writer = new PrintWriter(file, "UTF-8");
				writer.print(editText.getText().toString());
				writer.close();
			} catch (FileNotFoundException e) 
    		{
				e.printStackTrace();
			} 
    		catch (UnsupportedEncodingException e) 
    		{				
				e.printStackTrace();
			}
    		catch (IOException e) 
    		{				
				e.printStackTrace();
			}    		
    	}    	
    }

   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		// FileDialog hands back the list position it was left at.
		if(data != null)
		{
			// Missing extras keep the previous position.
			savedListIndex = data.getIntExtra("LIST_INDEX", savedListIndex);
			savedListTop = data.getIntExtra("LIST_TOP", savedListTop);
		}
		
		// Whether the results are coming from the Selection Activity?
		if (requestCode == dirRequestCode && resultCode == Activity.RESULT_OK) 
		{
			// Get the file path:
			filePath = data.getStringExtra("RESULT_PATH");
			fileIndex = 0;
        	fileCount = 1;
        	alreadyOpened = false;
        	requestFontLoad(filePath);
        	// Cleared so the onResume that follows this result reapplies filePath instead of
        	// staying on the old state.
        	resultCanceled = false;
		} 
		else if(requestCode == fileRequestCode && resultCode == Activity.RESULT_OK)
		{
			// This local name hides the field, so a text file path never replaces the font path.
			final String filePath = data.getStringExtra("RESULT_PATH");
			requestTextFileLoad(filePath);
		}
		else if(resultCode == Activity.RESULT_CANCELED)
		{
			// A cancel from either picker lands here, whatever the request code.
			resultCanceled = true;
		}
	}

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Set lang menu option visibility:
        String lang = prefs.getString("native_lang", "");
        // The English item is shown only when the stored native_lang appears in nativeLangs.
        List<String> asList = Arrays.asList(nativeLangs);
        menu.findItem(R.id.action_use_en).setVisible(asList.contains(lang));
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection.
        switch (item.getItemId()) 
        {
        // Text file picker: no format filter, and directories cannot be chosen; the result comes
        // back under fileRequestCode.
        case R.id.action_open_file:
		{
		// Create a new Intent for file browse activity.
        Intent intent = new Intent(this, FileDialog.class);
        // Set Starting Folder of the File Browser Activity.
        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
        // Set File Selection Mode.
        intent.putExtra("SELECTION_MODE", 1);
        // Directories cannot be selected.
        intent.putExtra("CAN_SELECT_DIR", false);
        
        // Set the ListView Item index from which the Shown Items
        // should appear at-least.
        intent.putExtra("LIST_INDEX", savedListIndex);
        // Set the ListView Item offset position from which the Items
        // should start showing.
        intent.putExtra("LIST_TOP", savedListTop);
        // Start the File Selection Activity.
        startActivityForResult(intent, fileRequestCode);
        return true;
		}
        
        // Font picker: only ttf and otf files are listed, and a directory can be chosen so its
        // fonts can be stepped through with prevFile and nextFile.
        case R.id.action_open_font_file:
		{
		// Create a new Intent for file browse activity.
        Intent intent = new Intent(this, FileDialog.class);
        // Set Starting Folder of the File Browser Activity.
        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
        // Set File Selection Mode.
        intent.putExtra("SELECTION_MODE", 1);
        // Directories can be selected.
        intent.putExtra("CAN_SELECT_DIR", true);
        // Set Specific File Formats for being shown in File Chooser
        // Activity.
        String[] fileFormats = new String[] { "ttf", "otf" };

        intent.putExtra("FORMAT_FILTER", fileFormats);
        
        // Set the ListView Item index from which the Shown Items
        // should appear at-least.
        intent.putExtra("LIST_INDEX", savedListIndex);
        // Set the ListView Item offset position from which the Items
        // should start showing.
        intent.putExtra("LIST_TOP", savedListTop);
        // Start the File Selection Activity.
        startActivityForResult(intent, dirRequestCode);
        return true;
		}
        
        case R.id.action_default_style: 
	    {
        	resetToDefaultFont();	    	
	        return true;
	    }
        
        case R.id.action_default_font_size: 
	    {
	    	// Pixels on both sides: defaultTextSize came from getTextSize, and the seek bar's
	    	// progress is the same pixel value.
	    	editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize );
	    	fontSizeSeekBar.setProgress((int)defaultTextSize);
	        return true;
	    }
        
        case R.id.action_default_text: 
	    {
	    	editText.setText(R.string.default_text);
	    	// Otherwise onPause would save the default text as the custom text again.
	    	textModified = false;
	    	// With the preference off, onResume no longer reloads the previously saved file.
	    	savePreferenceBoolean("custom_text", false);	    		    
	        return true;
	    }        
        
        case R.id.action_hide_show_keyboard: 
	    {
	        keyboardVisible = !keyboardVisible ? true : false;
	        setKeyboardVisible(keyboardVisible);
	        return true;
	    }
	    
	    case R.id.action_use_en: 
	    {	    	
	    	// Toggles the lang preference between "en" and empty.
	    	String selectedLang = prefs.getString("lang", "");
	    	if(selectedLang.equals("en"))
	    	{
	    		savePreferenceString("lang", "");
	    	}
	    	else
	    	{
	    		savePreferenceString("lang", "en");	    	
	    	}
	    	
	    	// A fresh MAIN launch clears the stack, and System.exit then ends this process, so the
	    	// activity comes up again from scratch with the new setting.
	    	Intent i = new Intent(MainActivity.this, MainActivity.class);
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);         		
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            startActivity(i);
            System.exit(1);           
	        return true;
	    }
	    
	    case R.id.action_app_exit: 
	    {	   
	    	// The task goes to the background, then the process is killed; the return after it is
	    	// not reached.
	    	moveTaskToBack(true);
	        android.os.Process.killProcess(android.os.Process.myPid());
	        System.exit(1);
	        return true;
	    }
	    
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
    	    String permissions[], int[] grantResults) 
    {
    	switch (requestCode) 
    	{
    	// Code 1 comes from requestFontLoad, which stored the path in filePath before asking, so
    	// applyFont can be called directly now that reading is allowed.
    	case 1: 
    	{
    		// If request is cancelled, the result arrays are empty.
    		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
    		{
    			applyFont(filePath);
    		} 
    		else
    		{
    			Toast.makeText(this, getString(R.string.permission_read_denined), Toast.LENGTH_SHORT).show(); ;
    		}
    		return;
    	}
    	
    	// Code 2 comes from requestTextFileLoad, which parked the path in pendingPath.
    	case 2:
    	{
    	   // If request is cancelled, the result arrays are empty.
    	   if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
    	   {
    		   requestTextFileLoad(pendingPath);
    	   } 
    	   else
    	   {
    		   Toast.makeText(this, getString(R.string.permission_read_denined), Toast.LENGTH_SHORT).show(); ;
    	   }
    	   return;
    	}
    	}
    }
        

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
           // Save the values you need into "savedInstanceState"
        savedInstanceState.putString("filePath", filePath);
        // Label texts, flags and the seek bar position are saved; the typeface is not, and
        // onResume rebuilds it from filePath.
        savedInstanceState.putString("cTextFontSize", fontSizeLabel.getText().toString());
        savedInstanceState.putString("cfnText", curFontNameView.getText().toString());
        savedInstanceState.putString("cfsText", curFontSubnameView.getText().toString());
        savedInstanceState.putString("cfvText", curFontVersionView.getText().toString());
        savedInstanceState.putString("cfcText", curFontCreatedView.getText().toString());
        savedInstanceState.putString("cfmText", curFontModifiedView.getText().toString());
        savedInstanceState.putString("cfvenText", curFontVendorView.getText().toString());
        
        savedInstanceState.putBoolean("alreadyOpened", alreadyOpened);
        savedInstanceState.putBoolean("forceDefaultStyle", forceDefaultStyle);
        savedInstanceState.putBoolean("running", running);
        savedInstanceState.putInt("fontSize", fontSizeSeekBar.getProgress());
        savedInstanceState.putString("moreInfo", moreInfoView.getText().toString());
        savedInstanceState.putBoolean("moreInfoIsShown", moreInfoView.isShown());
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
     }

     @Override
     public void onRestoreInstanceState(Bundle savedInstanceState) 
     {
           super.onRestoreInstanceState(savedInstanceState);
           // Restoring running as true stops the next onResume from resetting the size or
           // reloading custom_text over the restored state.
           filePath = savedInstanceState.getString("filePath");          
           alreadyOpened = savedInstanceState.getBoolean("alreadyOpened");
           forceDefaultStyle = savedInstanceState.getBoolean("forceDefaultStyle");
           running = savedInstanceState.getBoolean("running");
           int fontSize = savedInstanceState.getInt("fontSize"); 
           // getInt gives 0 for a missing key, and 0 would shrink the text to nothing, so only
           // positive sizes are applied.
           if(fontSize > 0)
           {
        	   fontSizeSeekBar.setProgress(fontSize);
        	   editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
           }           
           // Set TextViews text:
           fontSizeLabel.setText(savedInstanceState.getString("cTextFontSize"));
           curFontNameView.setText(savedInstanceState.getString("cfnText"));
           curFontSubnameView.setText(savedInstanceState.getString("cfsText"));
           curFontVersionView.setText(savedInstanceState.getString("cfvText"));
           curFontCreatedView.setText(savedInstanceState.getString("cfcText"));
           curFontModifiedView.setText(savedInstanceState.getString("cfmText"));
           curFontVendorView.setText(savedInstanceState.getString("cfvenText"));
           
           moreInfoView.setText(savedInstanceState.getString("moreInfo"));
           // Uses the visibility captured by isShown at save time.
           moreInfoView.setVisibility(savedInstanceState.getBoolean("moreInfoIsShown") ? View.VISIBLE : View.GONE);
     }
        
    protected final void prevFile()
    {
    	fileIndex--;
    	// Stepping back from the first file stays on it.
    	if(fileIndex < 0)
		{
			fileIndex = 0; 
	  	}
		alreadyOpened = false;
		// The running task is cancelled only when the new index is above 0. cancel(false) does not
		// interrupt the parse, but a cancelled AsyncTask calls onCancelled instead of
		// onPostExecute, so the progress bar is hidden here.
		if(fontLoadTask != null)
		{
			if(fileIndex > 0)
			{
				fontLoadTask.cancel(false);
				setProgressVisible(false);
			}
		}
		// filePath is still the directory; applyFont picks list[fileIndex] from it.
		requestFontLoad(filePath);
		resultCanceled = false;
    }
    
    
    protected final void nextFile()
    {
    	// No upper clamp here: applyFont pulls the index back to fileCount - 1. For example, with
    	// 3 files, moving from 2 to 3 skips the cancel, applyFont resets the index to 2, finds
    	// that font already shown and starts no new task.
    	fileIndex++;
		alreadyOpened = false;
		if(fontLoadTask != null)
		{
			if(fileIndex < fileCount)
			{
				fontLoadTask.cancel(false);
				setProgressVisible(false);
			}
		}
		requestFontLoad(filePath);
		resultCanceled = false;
    }
    
    
    /**
     * Returns an empty string when the URI is null or UriUtils finds no path; callers pass that
     * result on to requestFontLoad unchanged.
     */
    private String resolveUriPath(Uri data)
	{
		final String errStr = "";
		if(data != null)
		{
			String realPath = UriUtils.getPath(this, data);
			if(realPath != null)
			{
				return realPath;
			}
		}
		return errStr;
	}


	/**
	 * Clears filePath and sets forceDefaultStyle, so neither branch of onResume brings a font
	 * back.
	 */
	private void resetToDefaultFont()
	{
		curFontView.setText(R.string.defaultfont);
		curFontNameView.setText(R.string.defaultfont);
		curFontSubnameView.setText(R.string.defaultfont);
		curFontVersionView.setText(R.string.defaultfont);
		curFontCreatedView.setText(R.string.defaultfont);
		curFontModifiedView.setText(R.string.defaultfont);
		curFontVendorView.setText(R.string.defaultfont);
		moreInfoView.setText("");
		moreInfoView.setVisibility(View.GONE);
        editText.setTypeface(Typeface.DEFAULT);
        filePath = null;
        alreadyOpened = false;
        forceDefaultStyle = true;
        getActionBar().setTitle(R.string.app_name);
	}


	/**
	 * commit writes the preferences synchronously; its success result is ignored.
	 */
	private void savePreferenceBoolean(String preferenceName, Boolean value)
    {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(preferenceName, value);
    	editor.commit();
    }

	
	private void savePreferenceString(String preferenceName, String value)
    {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(preferenceName, value);
    	editor.commit();
    }
   
	
	@SuppressLint("NewApi")
	private void requestFontLoad(CharSequence newFontPath) 
	{
		// Any explicit font request undoes an earlier reset to the default font.
		forceDefaultStyle = false;
		// From Android M, reading external storage needs a runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) 
			{
				// Should we show an explanation?
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) 
				{
					// Tell the user that the permission is denied.
					Toast.makeText(this, getString(R.string.permission_read_denined), Toast.LENGTH_SHORT).show(); ;
				} 
				else 
				{
					// Saved first because the permission callback loads filePath rather than a
					// parameter.
					filePath = (String) newFontPath;
					// No explanation needed, we can request the permission.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							1  // An app-defined int constant. The callback method gets the result of the request.
							);
				}
			}
			else
			{
				applyFont(newFontPath);
			}
		} 
		else 
		{
			applyFont(newFontPath);
		}
	}
	
	
	
	/**
	 * A null path resets to the default font. A directory is narrowed to one font file, and a path
	 * already shown keeps alreadyOpened true so its metadata is not parsed again.
	 */
	private void applyFont(CharSequence newFontPath)
	{		
	    if((newFontPath != null))
	    {
	    	CharSequence font = newFontPath;
	    	File checkFile = new File((String) newFontPath);
	    	if(checkFile.exists() && checkFile.isDirectory())
	    	{
	    		FilenameFilter fileFilter = new FontFileFilter(this);

	    		// File.list gives no guaranteed order, so fileIndex selects by position in
	    		// whatever order the system returns.
	    		String[] list = checkFile.list(fileFilter);
	    		if(list != null)
	    		{
	    			fileCount = list.length;
		    		// Clamps an index that ran past the end. In an empty directory fileCount is 0,
		    		// so the index becomes -1 and the toast is shown.
		    		if(fileIndex > fileCount - 1)
					{
						fileIndex = fileCount - 1; 
				  	}
					if(fileIndex == -1)
					{
						Toast.makeText(getApplicationContext(), R.string.no_ttf_in_dir, Toast.LENGTH_SHORT).show();
						return;
					}
		    		// Joins the directory held in filePath with the chosen name; every caller
		    		// passes filePath as newFontPath.
		    		font = filePath + "/" + list[fileIndex];
		    		// Shows the position, for example "(2/5)" for fileIndex 1 among 5 fonts.
		    		getActionBar().setTitle(getString(R.string.app_name) + " (" + (fileIndex + 1) + "/" + list.length + ")");
		    	}
	    		else
	    		{
	    			// A null list means the directory could not be read; nothing changes.
	    			return; 
	    		}
	    	}
	    	else
	    	{
	    		getActionBar().setTitle(R.string.app_name);
	    	}	    	
	    	// Same path as the one shown: the metadata already on screen is kept.
	    	if(curFontView.getText().equals(font))
	    	{
	    		alreadyOpened = true;
	    	}
	        try 
	        {
	        	curFontView.setText(font);
	        	editText.setTypeface(TypefaceLoader.load(font.toString()));
	        	// Parses when the font is new, or again when the name view still holds the
	        	// default-font text.
	        	if((alreadyOpened == false) || curFontNameView.getText().toString().equals(getString(R.string.defaultfont)))
	        	{
	        		fontLoadTask = new FontLoadTask(this);
	        		fontLoadTask.execute(new String[]{(String)font});
	        	}	        	
	        	alreadyOpened = true;
	        } 
	        catch (Exception ex) 
	        {	        	
	        	// Any failure while setting the typeface or starting the task is shown as a toast
	        	// with the exception text.
	        	Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
	            Log.e("MainActivity", "ChangeFont exception: " + ex.getMessage());
	        }	              
	    }
	    else 
	    {
	    	resetToDefaultFont();	            	
	    }
	}
	    
	
	private void setKeyboardVisible(boolean visible)
	{
		// Switching focusability is what shows or hides the input; focus is requested only when
		// turning it on.
		editText.setCursorVisible(visible);
        editText.setFocusable(visible);
        editText.setFocusableInTouchMode(visible);
        if(visible)
        {
        	editText.requestFocus();
        }
        String defaultText = getString(R.string.default_text);
        // Any text that differs from the default marks the box as modified; this method never
        // clears the flag.
        if(!editText.getText().toString().equals(defaultText))
        {
        	textModified = true;
        }
	}
	
	
	@SuppressLint("NewApi")
	private void requestTextFileLoad(final String textFilePath) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) 
			{
				// Should we show an explanation?
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) 
				{
					// Tell the user that the permission is denied.
					Toast.makeText(this, getString(R.string.permission_read_denined), Toast.LENGTH_SHORT).show(); ;
				} 
				else 
				{
					// Held for the permission callback with code 2.
					pendingPath = textFilePath;
					// No explanation needed, we can request the permission.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);  // An app-defined int constant. The callback method gets the result of the request.
				}
			}
			else
			{
				loadTextFile(textFilePath);
			}
		}
		else
		{
			loadTextFile(textFilePath);
		}
	}	


	private void loadTextFile(final String textFilePath)
	{
		// Locked before the size check; AsyncTaskTextFileLoad.onPostExecute unlocks it.
		new UiLock(this).lock();
		File checkFile = new File(textFilePath);				
		// The limit is in bytes: a 20000-byte file asks for confirmation first, and the confirm
		// listener receives the path to load.
		if(checkFile.exists() && (checkFile.length() > 10240))
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.too_large_title)
	    	.setMessage(getString(R.string.to_large_msg))
	    	.setNegativeButton(getString(R.string.negative_button), new LargeFileCancelListener(this))
	    	.setPositiveButton(getString(R.string.positive_button), new LargeFileConfirmListener(this, textFilePath))
	    	.show();
		}
		else if(checkFile.exists())
		{				
			new AsyncTaskTextFileLoad(this, textFilePath).execute();				
		}
	}

	
	private void setProgressVisible(Boolean visible)
	{
		// INVISIBLE keeps the bar's space in the layout, so the views around it do not shift.
		progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	//============================================================================
	// Inner class FontLoadTask
	//============================================================================
	private final class FontLoadTask extends AsyncTask<Object, Object, Object> 
	{
	    /**
	     * Passed to UiLock so the screen can be locked and unlocked around the parse.
	     */
	    private Activity ownerActivity;
	    private TTFParser fontLoader;
	    private TrueTypeFont fontFile;
	    private String fontName;
	    private String subfamilyName;
	    private String createdDate;
	    private String modifiedDate;
	    private String vendorName;
	    private String versionString;


	    public FontLoadTask(Activity ownerActivity) 
	    {
	        this.ownerActivity = ownerActivity;
	    }

	    
	    @Override
	    protected void onPreExecute() 
	    {
	    	super.onPreExecute();
	    	// The parser is created on the UI thread before doInBackground uses it.
	    	fontLoader = new TTFParser();
	    	setProgressVisible(true);
	    	// Placeholders until onProgressUpdate fills in the result; because of them, applyFont
	    	// does not start a second parse while this one runs.
	    	curFontNameView.setText(R.string.dots);
			curFontSubnameView.setText(R.string.dots);
			curFontVersionView.setText(R.string.dots);
			curFontCreatedView.setText(R.string.dots);
			curFontModifiedView.setText(R.string.dots);
			curFontVendorView.setText(R.string.dots);
			new UiLock(ownerActivity).lock();
	    }

	    @Override
	    protected Object doInBackground(Object... params) 
	    {	    	
	    	// applyFont passes a String[], so the varargs array is that String[] and the cast
	    	// holds.
	    	return readFontInfo((String[]) params);	        
	    }
	    
	    
		@SuppressLint("SimpleDateFormat")
		private Void readFontInfo(String... path) 
	    {
	    	try
	    	{
	    		fontFile = fontLoader.parse(path[0]);
	        	fontName = fontFile.getNaming().getFontFamily();
	        	subfamilyName = fontFile.getNaming().getFontSubFamily();
	        	// The font revision from the head table is shown as its float text.
	        	versionString = String.valueOf(fontFile.getHeader().getFontRevision());
	        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	        	createdDate = formatter.format(fontFile.getHeader().getCreated().getTime());
	        	formatter = new SimpleDateFormat("yyyy-MM-dd");
	        	modifiedDate = formatter.format(fontFile.getHeader().getModified().getTime());    		
	        	vendorName = fontFile.getOS2Windows().getAchVendId();	    	
	    	   	// Results are handed to the UI thread through publishProgress with a success flag;
	    	   	// the task's result itself is null.
	    	   	publishProgress(new Boolean[]{Boolean.TRUE});
	    	}
	    	catch(IOException | NullPointerException ex)
	    	{
	    		ex.printStackTrace();
	    		publishProgress(new Boolean[]{Boolean.FALSE});
	    	}	    	        
	        return null;
	    }
	    
	    
	    @Override
	    protected void onProgressUpdate(Object... values) 
	    {
	    	Boolean success = ((Boolean[]) values)[0];	    			    		
    		// Success needs both the flag and a parsed font.
    		if(fontFile != null && success)
    		{
    			curFontNameView.setText(fontName);
    			curFontSubnameView.setText(subfamilyName);
    			curFontVersionView.setText(versionString);
    			curFontCreatedView.setText(createdDate);
    			curFontModifiedView.setText(modifiedDate);
    			curFontVendorView.setText(vendorName);

    			// These head and naming getters can throw IOException; if they do, moreInfoView
    			// keeps its previous text.
    			try
    			{
    				String moreInfoText = "PSName = " + fontFile.getNaming().getPostScriptName() + "\n";
    				// Shifted by 2 so hints -2 to 2 fall on entries 0 to 4.
    				moreInfoText += "FontDirectionHint = \'" + fontDirectionHints[fontFile.getHeader().getFontDirectionHint() + 2] + "\'\n";
    				moreInfoText += "LowestRecPPEM = " + fontFile.getHeader().getLowestRecPPEM() + " px \n";
    				moreInfoText += "UnitsPerEm = " + fontFile.getHeader().getUnitsPerEm() + "\n";
    				moreInfoText += "GlyphDataFormat = " + fontFile.getHeader().getGlyphDataFormat() + "\n";
    				moreInfoText += "XMax = " + fontFile.getHeader().getXMax() + "\n";
    				moreInfoText += "XMin = " + fontFile.getHeader().getXMin() + "\n";
    				moreInfoText += "YMax = " + fontFile.getHeader().getYMax() + "\n";
    				moreInfoText += "YMin = " + fontFile.getHeader().getYMin() + "\n";
    				moreInfoText += "MagicNumber = " + fontFile.getHeader().getMagicNumber() + "\n";
    				moreInfoView.setText(moreInfoText);
    			}
    			catch(IOException ex)
    			{
    				ex.printStackTrace();
    			}
    		}
    		else
    		{
    			curFontNameView.setText(R.string.cannot_get_font_name);
    			curFontSubnameView.setText(R.string.hyphen);
    			curFontVersionView.setText(R.string.hyphen);
    			curFontCreatedView.setText(R.string.hyphen);
    			curFontModifiedView.setText(R.string.hyphen);
    			curFontVendorView.setText(R.string.hyphen);    			
    		}
    		super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPostExecute(Object result) 
	    {
	    	// Unlocks the screen locked in onPreExecute and hides the progress bar.
	    	new UiLock(ownerActivity).unlock();
    		setProgressVisible(false);
	        super.onPostExecute(result);
	    }
	}
	
	
	//============================================================================
	// Inner class AsyncTaskTextFileLoad
	//============================================================================
	final class AsyncTaskTextFileLoad extends AsyncTask<Object, Object, Object>
	{
		private String filePath;
		private AlertDialog progressDialog;
		private TextView progressLabel;
		/**
		 * Prefix shown before the running line count in the progress dialog.
		 */
		private String lineCountLabel;
		private int lineCount;
		private ScrollView scrollView;
		/**
		 * Set by any exception during the read; onPostExecute then neither saves the text nor
		 * marks it modified.
		 */
		private boolean readFailed;
		Activity activity;
		
		
		public AsyncTaskTextFileLoad(Activity activity, String filePath)
		{
			this.activity = activity;
			this.filePath = filePath;
			scrollView = (ScrollView) this.activity.findViewById(R.id.scrollView);
			lineCountLabel = activity.getString(R.string.line_count);
		}
		
		
		@Override
		protected void onPreExecute() 
	    {
			super.onPreExecute(); 
			LayoutInflater inflater = (LayoutInflater) getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
	    	View layout = inflater.inflate(R.layout.progress_bar, null, false);
	    	progressLabel = (TextView) layout.findViewById(R.id.progressLable);
	    	progressLabel.setText(filePath);	    		    	   	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);	    	
	    	builder.setTitle(R.string.getting);
	    	builder.setView(layout);
	    	// The dialog cannot be dismissed by back or outside taps; its cancel button hands this
	    	// task to LoadCancelListener.
	    	builder.setCancelable(false);
	    	builder.setNegativeButton(getString(R.string.negative_button), new LoadCancelListener(this));
	    	progressDialog = builder.create();
	    	progressDialog.show();
	    	
	    	// Cleared first, because the lines are then appended one by one.
	    	editText.setText("");
	    }
		
		
	    @Override
	    protected Object doInBackground(Object... params) 
	    {
	    	return readFileLines();
	    }

	    
	    private Void readFileLines()
	    {	    	
	    	FileReader fileReader = null;
	    	BufferedReader bufferedReader = null;
	    	String line;
	    	try
	    	{
	    		// FileReader decodes with the platform default charset.
	    		fileReader = new FileReader(filePath); 
	    		bufferedReader = new BufferedReader(fileReader);
	    		int totalCharCount = 0;
	    		lineCount = 1;
	    		while((line = bufferedReader.readLine()) != null)
	    		{
	    			// Limit to about 10240 characters
	    			if(totalCharCount > 1024 * 10 || isCancelled())
	    			{
	    				break;
	    			}
	    			
	    			// Each line gets its own "\n", so the text always ends with a line break, even
	    			// if the file did not.
	    			publishProgress(new String[]{line + "\n"});
	    			totalCharCount += line.length();
	    			lineCount++;
	    			
	    			// Checked again so a cancel during publishing stops before the next read.
	    			if(isCancelled())
	    			{
	    				break;
	    			}
	    		}	    		
	    	}	    	
	    	catch(Exception ex)
	    	{
	    		readFailed = true;
	    		ex.printStackTrace();
	    	}	    	
	    	finally
	    	{
	    		try 
	    		{
	    			if(bufferedReader != null)
	    			{
	    				bufferedReader.close();
	    			}
	    			if(fileReader != null)
	    			{
	    				fileReader.close();
	    			}
				} 
	    		catch (IOException e) 
	    		{
					e.printStackTrace();
				}
	    	}
			return null;
	    }
	    
	    
	    @Override
	    protected void onProgressUpdate(Object... values) 
	    {
	    	String[] progress = (String[])values;
	    	// lineCount is advanced on the worker thread and may already be past the line being
	    	// appended.
	    	progressLabel.setText(filePath + '\n' + lineCountLabel + lineCount);
	    	for(String line : progress)
	    	{
	    		editText.append(line);
	    	}
	    	// scroll content    
	    	scrollView.post(new ScrollRunnable(this));
	    }
	    
	    
		@Override
		protected void onPostExecute(Object result) 
	    {	
	    	// The dialog is dismissed whether the read finished, stopped at the limit or failed.
	    	if(progressDialog != null)
	    	{
	    		progressDialog.dismiss();
	    	}
		    // Loaded text counts as modified, so onPause writes it to custom_text and it comes
		    // back on the next start. A failed read leaves the text box empty; that is not saved.
		    textModified = !readFailed;
		    if(!readFailed)
		    {
		    	MainActivity.this.savePreferenceBoolean("custom_text", true);
		    }
		    new UiLock(activity).unlock();
	    }
	}
}
