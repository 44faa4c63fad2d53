/*
 * Drives MainActivity under Robolectric with real font files copied into emulated external
 * storage, and checks what the user sees after each step. AsyncTask work is queued instead of run,
 * and settle drains that queue together with the main looper. This lets tests look at prompts and
 * orientation locks between starting a load and finishing it. Picks go either through a real
 * FileDialog, built from the intent the activity started and whose result is handed back, or
 * through a made-up RESULT_OK reply. The preferences are read and seeded directly to check what
 * carries over between starts.
 */
package ru.al.fontviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fileexplorer.FileDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the font viewer, run through MainActivity as Robolectric starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Real font files read from the machine that runs the tests, not from the emulated device.
     * setUp copies them, and some tests open them where they are.
     */
    private static final String SANS = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final String SERIF = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf";

    /** The loads' background work, run by settle(). */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Kept so that restart and rotationKeepsFontState can drive the lifecycle of the current
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The last intent the activity started for a result. answer replies to it, and some checks
     * read its extras.
     */
    private Intent pickerIntent;
    private File storage;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException
    {
        // Every AsyncTask started from here on is queued instead of run. Each test then decides
        // when background work happens and can check the state in between, such as a locked
        // orientation.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        storage = Environment.getExternalStorageDirectory();
        File fonts = new File(storage, "fonts");
        fonts.mkdirs();
        // Files.copy without a replace option throws if the target exists, so this relies on the
        // storage folder starting each test without these files.
        Files.copy(new File(SANS).toPath(), new File(fonts, "DejaVuSans.ttf").toPath());
        // The serif copy gets an upper-case extension, so both the filter and the picker must
        // accept it in any case.
        Files.copy(new File(SERIF).toPath(), new File(fonts, "DejaVuSerif.TTF").toPath());
        // A two-line text file beside the fonts. The font picker leaves it out, the text picker
        // lists it, and paging skips it, so the folder counts two fonts.
        Files.write(new File(fonts, "notes.txt").toPath(), "first line\nsecond line\n".getBytes());
        // The same file that FontViewerApplication opens, so tests can seed and read "lang" and
        // "custom_text".
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ru.al.fontviewer_preferences", 0);
    }

    private void start(Intent intent)
    {
        // setup() runs create, start, post-create, resume and visible, so the activity is fully
        // running when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // settle then finishes any load the start began, such as a font named in the intent.
        settle();
    }

    /** Runs the started loads and what they hand to the UI thread. */
    private void settle()
    {
        // A background job may post work to the main looper that queues another task. Draining
        // both therefore repeats until nothing is queued after the looper goes idle.
        do
        {
            while(!background.isEmpty())
            {
                // Jobs run in the order they were queued, on the test thread.
                background.remove(0).run();
            }
            // Idling the main looper runs onPostExecute and anything else posted to the UI thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while(!background.isEmpty());
    }

    private String shown(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private EditText textBox()
    {
        return activity.findViewById(R.id.editText);
    }

    /**
     * Builds the ACTION_VIEW intent another app would send for a font file, with a file: URI.
     */
    private static Intent view(String path)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
    }

    private static void grant()
    {
        // Called before start so the activity reads at once instead of asking.
        // deniedPermissionIsToldAndGrantedOneLoads starts without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private FileDialog openPicker(int menuItem)
    {
        // The click makes the activity start the picker for a result. Its intent is kept so that
        // answer can reply to it, and a real FileDialog is built from it.
        shadowOf(activity).clickMenuItem(menuItem);
        pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileDialog.class, pickerIntent).setup().get();
    }

    private static List<String> listed(FileDialog picker)
    {
        ListView list = picker.getListView();
        List<String> names = new ArrayList<>();
        for(int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Items are the display names, with a trailing slash on folders, and the tests look
            // them up by that text.
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private static void tap(FileDialog picker, String name)
    {
        int position = listed(picker).indexOf(name);
        // Fails with the name instead of clicking position -1 when the name is missing.
        if(position < 0)
        {
            fail(name + " is not listed");
        }
        // A null view is enough, because performItemClick runs the list's click listener just as a
        // tap would.
        picker.getListView().performItemClick(null, position, position);
    }

    /** Hands the picker's answer back to the activity. */
    private void answer(FileDialog picker)
    {
        // Passes the result code and intent the picker set before finishing, whether it ended by a
        // tap or by back.
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** Hands the text picker's answer for a file back to the activity. */
    private void pickText(File file)
    {
        shadowOf(activity).clickMenuItem(R.id.action_open_file);
        pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replies as the picker would, with RESULT_OK and a "RESULT_PATH" extra. Unlike answer,
        // this does not settle, so tests can see the prompt and the locked orientation first.
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
    }

    private static void touch(View view, float fromX, float toX)
    {
        // A down and then an up 100 ms later, both at y 4, so only the x distance decides the
        // swipe. Equal x values make a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 4, 0));
    }

    /** The menu, as the action bar has the activity fill it. */
    private Menu optionsMenu()
    {
        // A fresh RoboMenu is filled by onCreateOptionsMenu itself, so item visibility comes
        // straight from that method.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void restart()
    {
        // The old activity goes through pause, stop and destroy first, so whatever it saves on
        // leaving is in place when the new one starts.
        controller.pause().stop().destroy();
        start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * With no font opened, the size label and the seek bar both show the starting size of the text
     * box, and both font labels show the default font string.
     */
    @Test
    public void startShowsSampleTextInDefaultFont()
    {
        start(new Intent(Intent.ACTION_MAIN));
        // The cast drops the fraction of the float size to match the whole number the label shows.
        int size = (int) textBox().getTextSize();
        assertEquals(activity.getString(R.string.default_text), textBox().getText().toString());
        assertEquals(activity.getString(R.string.font_size) + " " + size, shown(R.id.textViewFontSize));
        assertEquals(size, ((SeekBar) activity.findViewById(R.id.seekBarFontSize)).getProgress());
        assertEquals(activity.getString(R.string.defaultfont), shown(R.id.textViewCurFont));
        assertEquals(activity.getString(R.string.defaultfont), shown(R.id.textViewCurFontVendor));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void fontPickedInPickerIsShownWithItsNames() throws IOException
    {
        // Walks the font picker: the listing shows both fonts in any case but not the text file,
        // and picking one fills every name field from the font.
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        FileDialog picker = openPicker(R.id.action_open_font_file);
        tap(picker, "fonts/");
        assertEquals(Arrays.asList(".", "..", "DejaVuSans.ttf", "DejaVuSerif.TTF"), listed(picker));
        tap(picker, "DejaVuSans.ttf");
        answer(picker);
        assertEquals(new File(storage, "fonts/DejaVuSans.ttf").getAbsolutePath(), shown(R.id.textViewCurFont));
        assertEquals("DejaVu Sans", shown(R.id.textViewCurFontName));
        assertEquals("Book", shown(R.id.textViewCurFontSubname));
        // Version and dates are checked by shape only, so the test does not depend on which
        // release of the font the machine has.
        assertTrue(shown(R.id.textViewCurFontVersion).matches("\\d+\\.\\d+"));
        assertTrue(shown(R.id.textViewCurFontCreated).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(shown(R.id.textViewCurFontModified).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("PfEd", shown(R.id.textViewCurFontVendor));
        assertNotEquals(Typeface.DEFAULT, textBox().getTypeface());

        // A file that is not a font still opens. The name shows the fallback string and the vendor
        // a hyphen, with no exception.
        File broken = new File(storage, "broken.ttf");
        Files.write(broken.toPath(), "no font".getBytes());
        picker = openPicker(R.id.action_open_font_file);
        tap(picker, "broken.ttf");
        answer(picker);
        assertEquals(activity.getString(R.string.cannot_get_font_name), shown(R.id.textViewCurFontName));
        assertEquals(activity.getString(R.string.hyphen), shown(R.id.textViewCurFontVendor));
    }

    @Test
    public void folderOfFontsIsPagedBySwipes()
    {
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        FileDialog picker = openPicker(R.id.action_open_font_file);
        tap(picker, "fonts/");
        // Tapping "." answers with the folder itself, so the activity pages through its fonts and
        // shows the position in the title.
        tap(picker, ".");
        answer(picker);
        String app = activity.getString(R.string.app_name);
        String first = shown(R.id.textViewCurFont);
        assertEquals(app + " (1/2)", activity.getActionBar().getTitle());
        View layout = activity.findViewById(R.id.layout);
        // From x 250 to 50 gives dx -200, which is past the slop and wider than the zero vertical
        // move, so it is a swipe left to the next file.
        touch(layout, 250, 50);
        // settle runs whatever load the swipe started before the title is checked.
        settle();
        assertEquals(app + " (2/2)", activity.getActionBar().getTitle());
        assertNotEquals(first, shown(R.id.textViewCurFont));
        // Either font may come second, so only the start of the name that both share is checked.
        assertTrue(shown(R.id.textViewCurFontName).startsWith("DejaVu S"));
        touch(layout, 50, 250);
        settle();
        assertEquals(app + " (1/2)", activity.getActionBar().getTitle());
        assertEquals(first, shown(R.id.textViewCurFont));

        // An empty folder picked the same way gives a toast instead of a page.
        new File(storage, "empty").mkdir();
        picker = openPicker(R.id.action_open_font_file);
        tap(picker, "empty/");
        tap(picker, ".");
        answer(picker);
        assertEquals(activity.getString(R.string.no_ttf_in_dir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreLinkShowsAndHidesFontDetails()
    {
        grant();
        start(view(SANS));
        TextView details = activity.findViewById(R.id.textViewMore);
        View link = activity.findViewById(R.id.textViewMoreLink);
        // A tap: down and up at the same spot, so only the up branch of the link's listener acts.
        touch(link, 5, 5);
        assertEquals(View.VISIBLE, details.getVisibility());
        // The details are "key = value" lines taken from the font, and these checks pick three
        // fixed values of this file.
        assertTrue(details.getText().toString().startsWith("PSName = DejaVuSans\n"));
        assertTrue(details.getText().toString().contains("UnitsPerEm = 2048\n"));
        assertTrue(details.getText().toString().contains("MagicNumber = 1594834165\n"));
        touch(link, 5, 5);
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void fontFromAnotherAppIsShown()
    {
        grant();
        start(view(SERIF));
        assertEquals("DejaVu Serif", shown(R.id.textViewCurFontName));

        // A content: URI whose fake cursor answers _data with the host font path, which
        // UriUtils.getPath reads back.
        Uri uri = Uri.parse("content://files/fonts/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor()
        {
            @Override
            public boolean moveToFirst()
            {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String column)
            {
                return "_data".equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column)
            {
                return SANS;
            }

            // close does nothing, so the try-with-resources in UriUtils can end without a real
            // cursor behind it.
            @Override
            public void close()
            {
            }
        });
        // ACTION_SEND carries the URI in EXTRA_STREAM rather than as the intent's data, and the
        // activity turns it into the path that is shown.
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(SANS, shown(R.id.textViewCurFont));
        assertEquals("DejaVu Sans", shown(R.id.textViewCurFontName));
    }

    @Test
    public void textFileIsLoadedIntoTextBox()
    {
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        FileDialog picker = openPicker(R.id.action_open_file);
        tap(picker, "fonts/");
        tap(picker, "notes.txt");
        answer(picker);
        // The progress dialog can still be reached after it closes, so its last label can be read:
        // the path, then the line count.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.getting), shadowOf(progress).getTitle().toString());
        assertEquals(new File(storage, "fonts/notes.txt").getAbsolutePath() + "\n" + activity.getString(R.string.line_count) + "3",
                ((TextView) progress.findViewById(R.id.progressLable)).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals("first line\nsecond line\n", textBox().getText().toString());
        // A loaded text sets "custom_text", which the next start reads.
        assertTrue(prefs.getBoolean("custom_text", false));
    }

    @Test
    public void largeTextFileIsLoadedOnlyWhenConfirmed() throws IOException
    {
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        File large = new File(storage, "large.txt");
        // 2000 lines of 11 characters, 22000 in all, which is enough for the activity to ask
        // before loading.
        Files.write(large.toPath(), "0123456789\n".repeat(2000).getBytes());
        pickText(large);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The orientation is already locked while the prompt shows, before any load has run.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Declining leaves the sample text in place.
        assertEquals(activity.getString(R.string.default_text), textBox().getText().toString());

        pickText(large);
        // Confirming runs the load, which takes only the head of the file and still ends with the
        // orientation released.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String loaded = textBox().getText().toString();
        // Lines are read until more than 10240 characters are in: 1025 lines of 10.
        assertEquals("0123456789\n".repeat(1025), loaded);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void cancelStopsTextLoad()
    {
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        pickText(new File(storage, "fonts/notes.txt"));
        // Here the negative button is the progress dialog's cancel, pressed before settle has run
        // the queued load.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is idled before the queued job runs. The box ends empty rather than
        // holding the sample, and "custom_text" stays unset, so a cancelled load writes neither
        // text nor flag.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals("", textBox().getText().toString());
        assertFalse(prefs.getBoolean("custom_text", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void ownTextIsKeptAcrossStarts()
    {
        // Setting "custom_text" with no text saved makes the start report a file that is too large
        // and then clear the flag.
        prefs.edit().putBoolean("custom_text", true).commit();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(activity.getString(R.string.too_large_file), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("custom_text", true));

        // The box is edited between two presses of the keyboard item, as a user would edit it.
        shadowOf(activity).clickMenuItem(R.id.action_hide_show_keyboard);
        // 10800 bytes in UTF-8, though 6000 characters: fewer than the loader takes.
        String own = "мой текст ".repeat(600);
        textBox().setText(own);
        shadowOf(activity).clickMenuItem(R.id.action_hide_show_keyboard);
        restart();
        // The text comes back with one newline added and stays the same after a second restart, so
        // saving again does not make it grow.
        assertEquals(own + "\n", textBox().getText().toString());
        restart();
        assertEquals(own + "\n", textBox().getText().toString());
    }

    @Test
    public void sizeBarSetsTextSizeAndMenuRestoresIt()
    {
        start(new Intent(Intent.ACTION_MAIN));
        float defaultSize = textBox().getTextSize();
        ((SeekBar) activity.findViewById(R.id.seekBarFontSize)).setProgress(40);
        // Progress 40 gives exactly 40 px.
        assertEquals(40f, textBox().getTextSize(), 0f);
        assertEquals(activity.getString(R.string.font_size) + " 40", shown(R.id.textViewFontSize));
        // The default size item sets the size back, and the label follows it.
        shadowOf(activity).clickMenuItem(R.id.action_default_font_size);
        assertEquals(defaultSize, textBox().getTextSize(), 0f);
        assertEquals(activity.getString(R.string.font_size) + " " + (int) defaultSize, shown(R.id.textViewFontSize));
    }

    @Test
    public void defaultStyleRestoresDefaultFont()
    {
        grant();
        start(view(SANS));
        // The details are opened first so that the reset can be seen hiding them.
        touch(activity.findViewById(R.id.textViewMoreLink), 5, 5);
        shadowOf(activity).clickMenuItem(R.id.action_default_style);
        assertEquals(activity.getString(R.string.defaultfont), shown(R.id.textViewCurFont));
        assertEquals(activity.getString(R.string.defaultfont), shown(R.id.textViewCurFontName));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewMore).getVisibility());
        assertEquals(Typeface.DEFAULT, textBox().getTypeface());
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
    }

    @Test
    public void defaultTextIsNotReloadedAtNextStart()
    {
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        pickText(new File(storage, "fonts/notes.txt"));
        settle();
        // Choosing the default text clears "custom_text", so the restart keeps the sample instead
        // of reading saved text.
        shadowOf(activity).clickMenuItem(R.id.action_default_text);
        assertEquals(activity.getString(R.string.default_text), textBox().getText().toString());
        restart();
        assertFalse(prefs.getBoolean("custom_text", false));
        assertEquals(activity.getString(R.string.default_text), textBox().getText().toString());
    }

    @Test
    public void keyboardMenuItemTogglesEditing()
    {
        start(new Intent(Intent.ACTION_MAIN));
        // The shadow records whether the soft input is shown, which EditTextFocusListener drives
        // from the focus.
        ShadowInputMethodManager keyboard = shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class));
        shadowOf(activity).clickMenuItem(R.id.action_hide_show_keyboard);
        // The first press makes the box focusable and focused, and the focus listener then shows
        // the keyboard.
        assertTrue(textBox().isFocusable() && textBox().hasFocus());
        assertTrue(keyboard.isSoftInputVisible());
        shadowOf(activity).clickMenuItem(R.id.action_hide_show_keyboard);
        // The second press takes focusability away, which drops the focus and hides the keyboard.
        assertFalse(textBox().isFocusable());
        assertFalse(keyboard.isSoftInputVisible());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceOffersEnglish()
    {
        // The device language here is Russian, so the strings come from the Russian resources and
        // the item for English shows.
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Шрифт по умолчанию", shown(R.id.textViewCurFont));
        assertTrue(optionsMenu().findItem(R.id.action_use_en).isVisible());

        // Setting "lang" to en makes FontViewerApplication switch the resources of the next
        // activity, its title included.
        prefs.edit().putString("lang", "en").commit();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Default font", shown(R.id.textViewCurFont));
        assertEquals("Font Viewer", activity.getTitle().toString());
    }

    @Test
    public void englishDeviceHidesLanguageItem()
    {
        start(new Intent(Intent.ACTION_MAIN));
        // When the device is already in English, the item for English is hidden.
        assertFalse(optionsMenu().findItem(R.id.action_use_en).isVisible());
    }

    @Test
    public void deniedPermissionIsToldAndGrantedOneLoads()
    {
        // Without the grant, opening a font asks for storage reading with request code 1.
        start(view(SANS));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The result is delivered by hand. A denial gives a toast and keeps the default font.
        activity.onRequestPermissionsResult(1, read, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_read_denined), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.defaultfont), shown(R.id.textViewCurFontName));

        grant();
        // A later grant for code 1 loads the font named in the intent.
        activity.onRequestPermissionsResult(1, read, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("DejaVu Sans", shown(R.id.textViewCurFontName));

        // With the permission taken away again, picking a text file asks with code 2, so the two
        // codes tell the font request and the text request apart.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        pickText(new File(storage, "fonts/notes.txt"));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant();
        activity.onRequestPermissionsResult(2, read, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("first line\nsecond line\n", textBox().getText().toString());
    }

    @Test
    public void rotationKeepsFontState()
    {
        grant();
        // Built without start, so the orientation lock taken while the font load is queued can be
        // seen before settle.
        controller = Robolectric.buildActivity(MainActivity.class, view(SANS)).setup();
        activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        ((SeekBar) activity.findViewById(R.id.seekBarFontSize)).setProgress(30);
        touch(activity.findViewById(R.id.textViewMoreLink), 5, 5);
        String details = shown(R.id.textViewMore);

        // recreate destroys and rebuilds the activity as a configuration change does. The font,
        // the size and the open details must all survive it.
        activity = controller.recreate().get();
        settle();
        assertEquals(SANS, shown(R.id.textViewCurFont));
        assertEquals("DejaVu Sans", shown(R.id.textViewCurFontName));
        assertEquals("PfEd", shown(R.id.textViewCurFontVendor));
        assertEquals(30f, textBox().getTextSize(), 0f);
        assertEquals(activity.getString(R.string.font_size) + " 30", shown(R.id.textViewFontSize));
        assertEquals(details, shown(R.id.textViewMore));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewMore).getVisibility());
    }

    @Test
    public void pickerListsAllFilesCancelsOnBackAndKeepsPosition() throws IOException
    {
        grant();
        start(new Intent(Intent.ACTION_MAIN));
        // Forty extra files make the list long enough to scroll.
        for(int i = 10; i < 50; i++)
        {
            Files.write(new File(storage, "file" + i + ".txt").toPath(), "text\n".getBytes());
        }
        FileDialog picker = openPicker(R.id.action_open_file);
        // Unlike the font picker, the text picker has no "." entry for answering with a folder.
        assertFalse(listed(picker).contains("."));
        tap(picker, "fonts/");
        // Inside a folder, text files and fonts are listed alike after "..".
        assertEquals(Arrays.asList("..", "DejaVuSans.ttf", "DejaVuSerif.TTF", "notes.txt"), listed(picker));
        // Back ends the picker with RESULT_CANCELED, and answering with that leaves the text box
        // as it was.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        answer(picker);
        assertEquals(activity.getString(R.string.default_text), textBox().getText().toString());

        picker = openPicker(R.id.action_open_file);
        // The list is moved to item 30 before the pick. The next open carries that position in
        // "LIST_INDEX", and the picker starts there.
        picker.getListView().setSelection(30);
        // Idling lets the selection take effect before the tap looks up names.
        shadowOf(Looper.getMainLooper()).idle();
        tap(picker, "file40.txt");
        answer(picker);
        assertEquals("text\n", textBox().getText().toString());
        picker = openPicker(R.id.action_open_file);
        assertEquals(30, pickerIntent.getIntExtra("LIST_INDEX", -1));
        assertEquals(30, picker.getListView().getFirstVisiblePosition());
    }
}
