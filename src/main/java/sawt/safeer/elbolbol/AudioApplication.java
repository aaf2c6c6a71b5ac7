/*
 * Stores the application context in a static field when the app starts, for code that has no
 * Context of its own.
 */
package sawt.safeer.elbolbol;

import android.app.Application;
import android.content.Context;

/**
 * Application that keeps the application context for the classes that have none of their own.
 */
public class AudioApplication extends Application
{
    /**
     * Application context
     */
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context=getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    static Context getContext()
    {
        return context;
    }
}
