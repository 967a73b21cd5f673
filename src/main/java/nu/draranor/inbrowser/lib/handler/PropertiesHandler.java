/*
 * Holds app-wide string settings. Built-in defaults are set first. Values from a local
 * main.properties file are layered on top if that file exists, then an asynchronous download is
 * started from the configured config path, and the local file is read again after it succeeds.
 * Lookups go through getProperty, which never returns null.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nu.draranor.inbrowser.lib.async.DownloadPropertiesAsyncTask;
import nu.draranor.inbrowser.util.Callback;

public class PropertiesHandler {
    private static Properties properties;

    /**
     * The local file is loaded before the download starts, so a stored ib.config.path replaces the
     * built-in download address.
     */
    public static void init(Context context){
        properties = new Properties();

        properties.setProperty("ib.config.path", "https://app-config.example/config_v2");
        properties.setProperty("ib.suggestions.endpoint", "https://www.google.com/complete/search?hl=en&client=android&q=%s");
        properties.setProperty("ib.search.yahoo", "http://app-config.example/?engine=yahoo");

        // Properties.load adds and overwrites keys but never removes any, so defaults missing from
        // the file stay in place.
        if(doesLocalFileExist(context)){
            initProperties(context);
        }

        loadAndInitRemoteProperties(context);

    }

    public static String getProperty(String key){
        // Gives an empty string both before init and for unknown keys.
        if(properties == null){
            return "";
        }
        String value = properties.getProperty(key);
        if(value == null)
            return "";
        return value;
    }

    private static void loadAndInitRemoteProperties(final Context context){
        new DownloadPropertiesAsyncTask(context, new Callback<Boolean>() {
            @Override
            public void call(Boolean isSuccess) {
                // main.properties is read again only on success; on failure the values already
                // loaded remain.
                if(isSuccess){
                    initProperties(context);
                }
            }
        }).execute(properties.getProperty("ib.config.path"));
    }

    private static void initProperties(Context context){
        try{
            InputStream in = context.openFileInput("main.properties");
            properties.load(in);
            in.close();
        }catch (IOException ioException){
            Log.e(PropertiesHandler.class.getName(), "Error init properties");
        }
    }

    private static boolean doesLocalFileExist(Context context){
        try{
            // Opening and closing is the whole test: a missing file throws FileNotFoundException,
            // an IOException, which gives false.
            context.openFileInput("main.properties").close();
            return true;
        }catch (IOException ioException){
            return false;
        }
    }
}
