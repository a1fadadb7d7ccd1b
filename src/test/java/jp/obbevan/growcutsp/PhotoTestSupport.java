package jp.obbevan.growcutsp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** A photo for the tests, and the touches and looks of a person using the app. */
abstract class PhotoTestSupport {

    /** A 200x200 PNG: a blue square from 50 to 150 on a white ground. */
    static Uri photoUri() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(photo);
        // drawColor fills only the clip, which gives the square.
        canvas.clipRect(50, 50, 150, 150);
        canvas.drawColor(Color.BLUE);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** What another app sends to share the photo. */
    static Intent sharePhoto() throws Exception {
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photoUri());
    }

    /** MainActivity as another app starts it with the photo shared to it. */
    static MainActivity startWithPhoto() throws Exception {
        return Robolectric.buildActivity(MainActivity.class, sharePhoto()).setup().get();
    }

    /** What the view shows, on black. */
    static Bitmap render(View view) {
        // Runs pending main-thread work so layout and posted updates land before drawing.
        shadowOf(getMainLooper()).idle();
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Black behind the view keeps empty area apart from the photo's white, which bounds(…,
        // WHITE) relies on.
        canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        return screen;
    }

    /** The bounds of the pixels of one colour, or null. */
    static Rect bounds(Bitmap bitmap, int color) {
        Rect rect = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only exact matches count, so blended edge pixels are left out.
                if (bitmap.getPixel(x, y) == color) {
                    // Seeded one pixel wide, so a lone matching pixel gives width 1.
                    if (rect == null) rect = new Rect(x, y, x + 1, y + 1);
                    rect.union(x, y);
                }
            }
        }
        return rect;
    }

    /** Fingers moving in a straight line from one set of points to another: {x0, y0, x1, y1, ...}. */
    static void touch(View view, float[] from, float[] to) {
        // Handles one or two fingers; from and to hold two numbers per finger.
        int n = from.length / 2;
        long t = 0;
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1, t));
        // The second finger goes down as pointer index 1, encoded in the action's pointer-index
        // bits.
        if (n == 2) view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2, t));
        float[] at = from.clone();
        for (int step = 1; step <= 10; step++) {
            // Ten even steps, so step 10 lands exactly on to.
            for (int i = 0; i < at.length; i++) at[i] = from[i] + (to[i] - from[i]) * step / 10;
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at, n, t += 10));
        }
        // The second finger lifts first, and the first lifts 10 ms later.
        if (n == 2) view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, 2, t += 10));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1, t + 10));
    }

    static MotionEvent event(int action, float[] points, int count, long time) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        // Down time is fixed at 0 and precision is 1, so the coordinates are used as given.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A one-finger stroke across the middle of a rectangle, from a quarter to three quarters. */
    static void stroke(View view, Rect rect) {
        float y = rect.exactCenterY();
        touch(view, new float[] {rect.left + rect.width() / 4f, y}, new float[] {rect.right - rect.width() / 4f, y});
    }

    /** Taps a view and waits for GrowCut's thread and the progress dialog to finish. */
    static void cut(View button) throws InterruptedException {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cut runs on another thread, so real sleeps are needed, and idling delivers what it
        // posts. The wait is capped at 200 × 50 ms = 10 s. The button must show a dialog, or this
        // line fails on null.
        for (int i = 0; i < 200 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // One more pause and idle for work posted after the dialog is dismissed.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }
}
