/*
 * Robolectric tests of the cut workflow on MainActivity: painting foreground and background
 * strokes, running the cut, undo and clear, and passing the result to ResultActivity for saving.
 * Before each test, openPhoto starts from the shared photo, finds the blue square and the white
 * photo area on screen, and picks two probe pixels. assertShown reads only those probes. The
 * square must stay blue, and the ground's red channel shows whether a cut has darkened the
 * background.
 */
package jp.obbevan.growcutsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CutTest extends PhotoTestSupport {
    private MainActivity activity;
    private MyView myView;
    private Rect square;
    private Rect ground;
    private int groundX;
    private int groundY;
    private int squareX;
    private int squareY;

    @Before
    public void openPhoto() throws Exception {
        activity = startWithPhoto();
        myView = (MyView) activity.findViewById(R.id.myView);
        Bitmap screen = render(myView);
        square = bounds(screen, Color.BLUE);
        Rect photo = bounds(screen, Color.WHITE);
        // The ground strip runs the photo's full width from its top down to the square's top, so a
        // background stroke across it stays above the square.
        ground = new Rect(photo.left, photo.top, photo.right, square.top);
        // a pixel of each part that no stroke covers
        groundX = photo.left + 4;
        groundY = photo.bottom - 4;
        // squareY sits a quarter of the way down the square, above the centre line that the
        // foreground stroke follows.
        squareX = square.centerX();
        squareY = square.top + square.height() / 4;
    }

    /**
     * Selects the brush with the given radio button, then strokes across the middle of rect.
     */
    private void paint(int radioButton, Rect rect) {
        activity.findViewById(radioButton).performClick();
        stroke(myView, rect);
    }

    private void cut() throws InterruptedException {
        cut(activity.findViewById(R.id.buttonCut));
    }

    /**
     * Passing false expects the untouched white ground, whose red is 255; true expects a cut to
     * have dimmed it below 128.
     */
    private void assertShown(boolean groundDark) {
        Bitmap screen = render(myView);
        assertEquals(Color.BLUE, screen.getPixel(squareX, squareY));
        assertEquals(groundDark, Color.red(screen.getPixel(groundX, groundY)) < 128);
    }

    @Test
    public void cutDarkensBackgroundAndLeavesSquareClear() throws Exception {
        paint(R.id.buttonFg, square);
        paint(R.id.buttonBg, ground);
        assertShown(false);
        cut();
        assertShown(true);
    }

    @Test
    public void cutNeedsPhotoAndStrokes() throws Exception {
        // The photo is loaded but nothing is painted, so cut must neither show a progress dialog
        // nor change the view.
        activity.findViewById(R.id.buttonCut).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertShown(false);

        // Built with no intent, so this activity has no photo and cut answers with the no-image
        // toast.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        empty.findViewById(R.id.buttonCut).performClick();
        assertEquals(empty.getString(R.string.msg_no_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreStrokesAndCutAgainRefineTheResult() throws Exception {
        paint(R.id.buttonFg, square);
        cut();
        // With only foreground labels the ground is expected to stay bright; adding the background
        // stroke lets the second cut darken it.
        assertShown(false);
        paint(R.id.buttonBg, ground);
        cut();
        assertShown(true);
    }

    @Test
    public void undoRemovesLastStrokeAndClearAll() throws Exception {
        paint(R.id.buttonFg, square);
        paint(R.id.buttonBg, ground);
        cut();
        // The first undo drops the red background stroke but keeps the blue foreground one, and
        // the cut result stays shown. The second undo leaves no label bitmap, and the uncut photo
        // returns.
        activity.findViewById(R.id.buttonUndo).performClick();
        assertNull(bounds(myView.getLabel(), Color.RED));
        assertNotNull(bounds(myView.getLabel(), Color.BLUE));
        assertShown(true);
        activity.findViewById(R.id.buttonUndo).performClick();
        assertNull(myView.getLabel());
        assertShown(false);

        paint(R.id.buttonFg, square);
        paint(R.id.buttonBg, ground);
        cut();
        activity.findViewById(R.id.buttonClear).performClick();
        assertNull(myView.getLabel());
        assertShown(false);
    }

    @Test
    public void doneShowsCutOutAndSaveWritesIt() throws Exception {
        // Done before any cut has nothing to hand over, so it only toasts.
        activity.findViewById(R.id.buttonDone).performClick();
        assertEquals(activity.getString(R.string.msg_no_result), ShadowToast.getTextOfLatestToast());

        paint(R.id.buttonFg, square);
        paint(R.id.buttonBg, ground);
        cut();
        activity.findViewById(R.id.buttonDone).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The cut-out is in photo coordinates, not screen coordinates.
        Bitmap cutOut = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageViewResult)).getDrawable()).getBitmap();
        // the photo is 320 wide, its square from 80 to 240
        assertEquals(Color.BLUE, cutOut.getPixel(160, 100));
        // (10, 300) lies in the ground below the square, which the cut-out leaves fully
        // transparent.
        assertEquals(0, Color.alpha(cutOut.getPixel(10, 300)));

        shadowOf(result).clickMenuItem(R.id.action_save);
        // Formatting the saved message with an empty path and stripping that text from the toast
        // leaves the written file's path.
        String saved = ShadowToast.getTextOfLatestToast().replace(result.getString(R.string.msg_saved, ""), "");
        assertTrue(cutOut.sameAs(BitmapFactory.decodeFile(saved)));

        // recreated after the process was killed: nothing to save
        ((MyApplication) result.getApplication()).setBitmap(null);
        ResultActivity restored = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        shadowOf(restored).clickMenuItem(R.id.action_save);
        assertEquals(result.getString(R.string.msg_save_failure), ShadowToast.getTextOfLatestToast());
    }
}
