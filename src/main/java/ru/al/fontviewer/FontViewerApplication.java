/*
 * onCreate opens the preferences file once, keeps it in a field and registers the application for
 * the callbacks of all its activities. Each activity's creation rereads "lang" from that field, so
 * a value written later applies to the next activity created. The other callbacks are empty and
 * exist only to complete the interface.
 */
package ru.al.fontviewer;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Runs at each start before any activity builds its views: records the device's own language
 * as "native_lang" and, where "lang" is set, gives each activity's resources that language.
 */
public class FontViewerApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    private SharedPreferences prefs;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The same file that MainActivity reads its preferences from.
        prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // Overwritten on every start with the language of the application's resources at that
        // moment. commit writes synchronously, before the first activity is created.
        prefs.edit().putString("native_lang", getResources().getConfiguration().locale.getLanguage()).commit();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // An empty "lang", which is also what an absent key gives, leaves the device language in
        // place.
        String lang = prefs.getString("lang", "");
        if(!lang.isEmpty())
        {
            Resources resources = activity.getResources();
            // A copy of the configuration is changed and then pushed back with
            // updateConfiguration, so later resource lookups in this activity use the new locale.
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(new Locale(lang));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            // The title was read from the label before the language changed.
            activity.setTitle(getApplicationInfo().labelRes);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
