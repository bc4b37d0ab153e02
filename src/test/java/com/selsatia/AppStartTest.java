package com.selsatia;

import android.app.Activity;
import android.widget.EditText;

import com.selsatia.login.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The README's start command: boots the app from its launcher against the stand-in server,
 * prints the texts on screen and saves a picture of it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // The launcher intent must lead to the login screen.
        assertTrue(activity instanceof LoginActivity);
        System.out.println("Stand-in server: " + server.url());
        System.out.println("On screen: " + texts(activity));
        // The path is relative to the directory the tests run in.
        screenshot(activity, "target/start.png");
    }

    @Test
    public void loginWithoutUsernameShowsMessage() throws Exception {
        Activity activity = launch();
        ((EditText) activity.findViewById(R.id.email_et)).setText("");
        // Only the main looper is run, so the message must come without any network answer.
        activity.findViewById(R.id.Login_button).performClick();
        idle();
        assertTrue(texts(activity).contains("Please enter username"));
    }
}
