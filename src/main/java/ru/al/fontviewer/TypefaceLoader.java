/*
 * A single static call that wraps the path in a File and passes it to Typeface.createFromFile.
 */
package ru.al.fontviewer;

import android.graphics.Typeface;

import java.io.File;

/**
 * Makes the typeface of a font file.
 */
public class TypefaceLoader
{
    public static Typeface load(String path)
    {
        return Typeface.createFromFile(new File(path));
    }
}
