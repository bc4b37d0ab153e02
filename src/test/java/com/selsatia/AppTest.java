package com.selsatia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the app as the phone does (launcher intent, real Application) against the stand-in
 * server, which runs in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    /**
     * Static: one server serves every test in the run and is never stopped.
     */
    protected static StandInServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = StandInServer.start(0, 0);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest's launcher intent names. */
    protected Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        // The intent must name a component; without one this throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the app asked for last, as the system would. */
    protected Activity next() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // fail throws, so start never gets a null intent.
        if (intent == null) fail("no activity was started");
        return start(intent);
    }

    /** Fills the login form of the launcher screen and taps LOGIN. */
    protected void submitLogin(Activity login, String user, String password, String domain, String url) {
        ((EditText) login.findViewById(R.id.http_url)).setText(url);
        ((EditText) login.findViewById(R.id.email_et)).setText(user);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        ((EditText) login.findViewById(R.id.domain_et)).setText(domain);
        login.findViewById(R.id.Login_button).performClick();
    }

    /** Logs in from the app's start and returns the screen that the login opens (the unit list). */
    protected Activity loginAs(String user, String password, String domain) throws Exception {
        Activity login = launch();
        submitLogin(login, user, password, domain, server.url());
        // The login answer comes on another thread; peek leaves the intent for next() to take.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 seconds at most, checking every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A step of a test, which may throw. */
    protected interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the server's URL at a port nothing listens on, then points it back at the stand-in. */
    protected static void offline(Step step) throws Exception {
        String url = com.dornelor.server.Config.SERVICE_URL;
        // The port is free once the socket closes, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            com.dornelor.server.Config.SERVICE_URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        try {
            step.run();
        } finally {
            // Restored even when the step throws, so later tests reach the server again.
            com.dornelor.server.Config.SERVICE_URL = url;
        }
    }

    /** A finger pulls the list down; the spinner's settle animation, which no frames run here, ends in onRefresh. */
    protected static void pull(SwipeRefreshLayout pull) {
        drag(pull, 600);
        assertTrue(pull.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
    }

    /** A finger moved dy pixels from the top row of the view. */
    protected static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The press lands 10 px below the view's top, inside it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves 10 ms apart, each dy/10 further: dy 600 moves 60 px a step to y 610.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10 + dy, 0));
    }

    /** The texts of the shown text views, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text views with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected static void screenshot(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
