package nu.draranor.inbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.EventHandler;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the program in Robolectric as Android does and reads what the user would see. */
public final class Browser {

    private Browser() {
    }

    public static Inbrowser start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static Inbrowser start(Intent intent) {
        Inbrowser activity = controller(intent).get();
        idle();
        return activity;
    }

    /** Creates, starts and resumes the browser, and hands back its controller for the rest of its life. */
    public static ActivityController<Inbrowser> controller(Intent intent) {
        // No test reaches the hosts the code names: without a config of the test's own, the
        // program is pointed at the stand-in server.
        if (!RuntimeEnvironment.getApplication().getFileStreamPath("main.properties").exists()) {
            try {
                useStub(new StubServer(0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Robolectric.buildActivity(Inbrowser.class, intent).setup();
    }

    /** Points the program at the stand-in server through its own main.properties; call before start(). */
    public static void useStub(StubServer stub) throws IOException {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("main.properties", Context.MODE_PRIVATE)) {
            out.write(stub.properties().getBytes("UTF-8"));
        }
    }

    /** The default preferences the settings screen writes; commit before start(). */
    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 5 s (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Collects the text of every snackbar the program shows from now on. */
    public static List<String> snacks() {
        List<String> texts = new ArrayList<>();
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class,
                (EventHandler.EventListener<EventHandler.SnackEvent>) event -> texts.add(event.getSnackText()));
        return texts;
    }

    /** Lets a second of animations run; drawers settle only as the window is drawn. */
    public static void settle(Inbrowser activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            window.draw(canvas);
        }
    }

    /**
     * Runs the action with System.exit trapped, as the program ends its process on exit: returns
     * the status it exited with, or null when it did not exit.
     */
    public static Integer exitStatus(Runnable action) {
        final Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            if (status[0] == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    /** The dialog the program showed last. */
    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the dialog the program showed last. */
    public static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The screen the program shows over the pages, in main_ui. */
    public static Fragment screen(Inbrowser activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_ui);
    }

    public static TabController tabs(Inbrowser activity) {
        return ReflectionHelpers.getField(activity, "tabController");
    }

    /** The URL the focused tab's WebView was last asked to load. */
    public static String loadedUrl(Inbrowser activity) {
        return shadowOf(tabs(activity).getCurrentFocusedTabWebview()).getLastLoadedUrl();
    }
}
