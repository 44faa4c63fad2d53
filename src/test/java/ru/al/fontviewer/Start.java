/*
 * Runs MainActivity under Robolectric from a plain main method and reports what its screen shows.
 * main hands an optional font path to the test through the start.font system property, and start
 * reads it back to choose between a launcher intent and a view intent for that file. The test then
 * drives the main looper until the current font's name replaces the placeholder dots. After that
 * it prints the title, the font fields and the sample text, and renders the decor view to a PNG.
 */
package ru.al.fontviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, standing in for the phone, starts MainActivity as the launcher does
 * or, given a font file, as another app's ACTION_VIEW with the file's file: URI does. Prints what
 * the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args)
    {
        if(args.length > 0)
        {
            // Stored as an absolute path so the file no longer depends on the working directory
            // when the test reads it.
            System.setProperty("start.font", new File(args[0]).getAbsolutePath());
        }
        // JUnitCore creates the Start instance itself and passes no arguments, so the font can
        // only travel as a system property; failures are collected in the result, not thrown.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        // Null when main got no argument, which gives a plain launcher start.
        String font = System.getProperty("start.font");
        Intent intent = font == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(font)));
        // The user has let the app read the storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        TextView name = screen.findViewById(R.id.textViewCurFontName);
        // Waits at most 500 rounds of a 10 ms sleep plus an idle, about 5 s, and stops early once
        // the name differs from the dots string; on timeout it goes on and prints the dots.
        for(int i = 0; i < 500 && name.getText().toString().equals(activity.getString(R.string.dots)); i++)
        {
            Thread.sleep(10);
            // Runs the tasks queued on the main looper, so results posted to the main thread reach
            // the views.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Title: " + activity.getActionBar().getTitle());
        int[] fields = {R.id.textViewCurFont, R.id.textViewCurFontName, R.id.textViewCurFontSubname, R.id.textViewCurFontVersion,
                R.id.textViewCurFontCreated, R.id.textViewCurFontModified, R.id.textViewCurFontVendor, R.id.textViewFontSize};
        for(int id : fields)
        {
            // The id's entry name, such as textViewCurFontName, serves as the label for each
            // value.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) screen.findViewById(id)).getText());
        }
        EditText text = screen.findViewById(R.id.editText);
        // Only the first line is printed; empty text splits to one empty string, so nothing fails.
        // The size is in pixels.
        System.out.println("Text: " + text.getText().toString().split("\n")[0] + " (" + text.getTextSize() + " px)");
        // createBitmap throws on a zero width or height, so this needs the decor view laid out by
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try(FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
