package nu.draranor.inbrowser.lib.wrapper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Wraps a context so that its resources use a given locale. The wrapped context stays the base,
 * so wrappers under it (such as the font wrapper) keep working.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    private final Resources resources;

    private ContextWrapper(Context base, Resources resources) {
        super(base);
        this.resources = resources;
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new ContextWrapper(context, context.createConfigurationContext(configuration).getResources());
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
