package com.selsatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens: menus, taps, typing, list rows, dialogs, swipes. */
abstract class Steps extends AppTest {
    /** Taps More on the unit list, picks the item of that title and opens the screen it asks for. */
    Activity openMenu(Activity list, String title) throws Exception {
        list.findViewById(R.id.more_tv).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the CharSequence title, so a styled title still
            // matches its plain text.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        return next();
    }

    /** Comes back to a screen that another one covered. */
    void returnTo(Activity activity) {
        // Runs start and resume by hand, so a screen that reloads there shows what the covering
        // screen changed.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The shown row of the list that holds the text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Searches only the children laid out now, not every adapter position.
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps, or long-presses, the row of the list that holds the text. */
    static void tapRow(ListView list, String text, boolean longPress) {
        View row = row(list, text);
        // Child index plus first visible position gives the adapter position.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        // Calls the long-click listener directly, and passes the position as the id too.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
    }

    /** The shown dialog of that title. */
    static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Taps the positive button of the dialog shown last. */
    void confirm() {
        // Throws if no alert dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags a finger from the right of the view to its left edge. */
    static void swipeLeft(View view) {
        // For a view 720 wide, the finger goes from x = 540 to 270 and then to 1, at mid-height.
        int y = view.getHeight() / 2, x = view.getWidth() * 3 / 4;
        int[][] moves = {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x / 2}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}};
        for (int i = 0; i < moves.length; i++) {
            // Down time 0 on every event makes them one gesture, 40 ms apart.
            MotionEvent event = MotionEvent.obtain(0, i * 40, moves[i][0], moves[i][1], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
