/*
 * Drives GameActivity under Robolectric by sending touch events to its GameView and pumping the
 * main looper, so tests work on the screen as a player does. Layout coordinates from the 800 × 600
 * design are turned into screen pixels using the view's scale and its centring offset. Dialogs are
 * found through OriginalDialog.current, pressed by button label or list row, and logged once each
 * as they appear. Each action ends by running pending looper work, so the state read next reflects
 * the tap.
 */
package com.drarario.offline;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the real GameActivity by touches in screen pixels, as a player would. */
final class Driver {
    ActivityController<GameActivity> controller;
    GameActivity activity;
    /**
     * An identity set, so each dialog instance is reported once even if two dialogs would compare
     * equal.
     */
    final Set<OriginalDialog> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    final StringBuilder log = new StringBuilder();

    Driver start() {
        // Clears any dialog left over from an earlier activity, so dialog() cannot return a stale
        // one.
        OriginalDialog.current = null;
        // setup() takes the activity through create, start and resume and makes it visible;
        // frames() then runs the posted work.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        frames();
        return this;
    }

    GameActivity.GameView game() { return activity.game; }

    void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /** Screen pixels of a layout point of the 800 x 600 screens drawn at scale 1.2. */
    float screenX(float x) { return (game().logicalWidth - 960) / 2f * game().scale + 1.2f * x * game().scale; }
    /**
     * No horizontal centring offset applies to y; for example, layout y 20 at scale 1 is screen y
     * 24.
     */
    float screenY(float y) { return 1.2f * y * game().scale; }

    void tapLayout(float x, float y) { tap(screenX(x), screenY(y)); }

    /**
     * Down and up go out at the same point with no looper run between them; the frames run
     * afterwards.
     */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames();
    }

    /** Finger down at the first point, moved to the second, held for ms of game time, lifted. */
    void drag(float x1, float y1, float x2, float y2, long ms) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        // The finger stays down while the looper clock advances, so a hold lasts game time, not
        // wall time.
        waitMs(ms);
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both the current uptime, and the pointer meta
        // state is 0; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game().dispatchTouchEvent(event);
        event.recycle();
    }

    void waitMs(long ms) {
        // Advances the shadow looper's clock by ms and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        report();
    }

    void frames() {
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    OriginalDialog dialog() {
        OriginalDialog dialog = OriginalDialog.current;
        // Returns a dialog only while it is showing, so a closed dialog reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses the button or list row of the dialog on top whose label is, or else holds, text. */
    void dialog(String text) {
        OriginalDialog dialog = dialog();
        if (dialog == null) throw new AssertionError("no dialog for " + text);
        String[] rows = dialog.spec.items;
        // The first pass looks for an exact label; the second accepts a substring. In each pass,
        // buttons are tried before list rows, so an exact row beats a button whose label only
        // contains the text.
        for (int pass = 0; pass < 2; pass++) {
            for (View view : views(dialog.getWindow().getDecorView())) {
                // Only SkinButton views count, and their label is read from the content
                // description rather than from any text.
                CharSequence label = view instanceof OriginalDialog.SkinButton ? view.getContentDescription() : null;
                if (label != null && (pass == 0 ? label.toString().equals(text) : label.toString().contains(text))) {
                    view.performClick();
                    frames();
                    return;
                }
            }
            for (int row = 0; rows != null && row < rows.length; row++) {
                if (pass == 0 ? rows[row].equals(text) : rows[row].contains(text)) {
                    // Clicks the row through the list, with a null view and the row index as its
                    // id.
                    dialog.getListView().performItemClick(null, row, row);
                    frames();
                    return;
                }
            }
        }
        throw new AssertionError("no button or row " + text + " in " + describe(dialog));
    }

    void type(String text) {
        // Fills the first EditText found in breadth-first order; it needs a showing dialog, since
        // dialog() can be null.
        for (View view : views(dialog().getWindow().getDecorView())) {
            if (view instanceof EditText) { ((EditText) view).setText(text); return; }
        }
        throw new AssertionError("no text field");
    }

    /** The screen as a PNG, with the dialog on top drawn over it. */
    void shot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        OriginalDialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // A translucent black wash dims the screen behind the dialog.
            canvas.drawColor(0x6b000000);
            canvas.save();
            // The dialog's window is centred on the activity's window, since each decor is drawn
            // in its own coordinates.
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        // The path is made absolute so that getParentFile is not null for a bare file name.
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** Prints each dialog once when it opens. */
    void report() {
        OriginalDialog dialog = dialog();
        // add returns false for a dialog already logged, so each one is printed once even though
        // report runs after every action.
        if (dialog != null && seen.add(dialog)) {
            String text = describe(dialog);
            log.append(text).append('\n');
            System.out.println(text);
        }
    }

    static String describe(OriginalDialog dialog) {
        OriginalDialog.Builder spec = dialog.spec;
        // A dialog with no title is labelled 提示信息.
        StringBuilder text = new StringBuilder("[dialog] ").append(spec.title == null ? "提示信息" : spec.title);
        // The message is shown only for dialogs without rows, with line breaks flattened to keep
        // the log on one line.
        if (spec.message != null && spec.items == null) text.append(" | ").append(spec.message.replace('\n', ' '));
        if (spec.items != null) for (String row : spec.items) text.append(" | row: ").append(row);
        if (spec.positive != null) text.append(" | button: ").append(spec.positive);
        if (spec.negative != null) text.append(" | button: ").append(spec.negative);
        return text.toString();
    }

    static ArrayList<View> views(View root) {
        ArrayList<View> result = new ArrayList<>();
        result.add(root);
        // Breadth-first walk that uses the growing list as its queue, so the root comes first and
        // children follow their parents.
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) result.get(i);
                for (int child = 0; child < group.getChildCount(); child++) result.add(group.getChildAt(child));
            }
        }
        return result;
    }
}
