/*
 * Decides by the ending of the name alone and never opens the file. The directory argument is not
 * consulted.
 */
package ru.al.fontviewer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts the font files the viewer opens: .ttf and .otf, in any case.
 */
public class FontFileFilter implements FilenameFilter
{
    public FontFileFilter(MainActivity activity)
    {
    }

    @Override
    public boolean accept(File dir, String name)
    {
        // Locale.ROOT makes the lowercasing independent of the device language, so "X.TTF" becomes
        // "x.ttf" everywhere.
        String lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".ttf") || lowerName.endsWith(".otf");
    }
}
