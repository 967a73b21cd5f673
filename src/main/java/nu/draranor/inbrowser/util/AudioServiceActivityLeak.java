package nu.draranor.inbrowser.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A context wrapper that hands out the audio service of the application context, so the audio
 * manager does not keep a reference to the activity after it is gone.
 */
public class AudioServiceActivityLeak extends ContextWrapper {

    private AudioServiceActivityLeak(Context base) {
        super(base);
    }

    public static ContextWrapper preventLeakOf(Context base) {
        return new AudioServiceActivityLeak(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
