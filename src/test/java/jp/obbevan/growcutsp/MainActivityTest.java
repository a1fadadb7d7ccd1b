/*
 * Robolectric tests of MainActivity's entry points and editing controls: launching, opening a
 * picture through a content picker, receiving a shared picture, brush width and colour, double-tap
 * zoom, and pinch and pan. They use PhotoTestSupport's generated photo of a blue square on white,
 * find it on screen by its exact blue pixels, and drive the view with synthetic touches. Label
 * bitmaps from getLabel are checked in photo coordinates, and screen renders in view coordinates.
 */
package jp.obbevan.growcutsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PhotoTestSupport {

    @Test
    public void launcherStartsMainActivityWithToolbarAndHelp() {
        // The launch intent comes from the manifest's launcher entry, so this checks the manifest
        // as well as the activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.obbevan.growcutsp");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Photo Cutter", toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_help));
    }

    @Test
    public void openPicksPhotoFromGalleryScaledToDisplayWidth() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyView myView = (MyView) activity.findViewById(R.id.myView);
        activity.findViewById(R.id.buttonOpen).performClick();
        // Robolectric records the picker intent instead of starting another app; receiveResult
        // later hands back a Uri as that app would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photoUri()));
        Rect square = bounds(render(myView), Color.BLUE);
        stroke(myView, square);
        // The label bitmap is as wide as the display, so the 200-pixel-wide photo was scaled to
        // the display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, myView.getLabel().getWidth());
        cut(activity.findViewById(R.id.buttonCut));

        // a Uri that cannot be read, or a file that is not a picture: a toast, and the photo shown is still cut
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "not a photo".getBytes());
        // Two failures are tried: a path that does not exist, and a readable file that does not
        // decode as an image; each should only show the read-failure toast.
        for (Uri unreadable : new Uri[] {Uri.fromFile(new File("/no/such.png")), Uri.fromFile(text)}) {
            // Resetting clears the toast from the previous pass, so each assertion sees only this
            // Uri's own toast.
            ShadowToast.reset();
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unreadable));
            assertEquals(activity.getString(R.string.msg_read_failure), ShadowToast.getTextOfLatestToast());
        }
        // The photo opened earlier must still be loaded and cuttable after both failures.
        stroke(myView, square);
        cut(activity.findViewById(R.id.buttonCut));
        assertNotNull(bounds(render(myView), Color.BLUE));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedPhotoResolvesToMainActivityAndIsShown() throws Exception {
        Intent send = sharePhoto();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertNotNull(bounds(render(activity.findViewById(R.id.myView)), Color.BLUE));
    }

    @Test
    public void brushWidthAndColourApplyToNextStroke() throws Exception {
        MainActivity activity = startWithPhoto();
        MyView myView = (MyView) activity.findViewById(R.id.myView);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        TextView label = (TextView) activity.findViewById(R.id.textViewSeekBar);
        RadioButton fg = (RadioButton) activity.findViewById(R.id.buttonFg);
        RadioButton bg = (RadioButton) activity.findViewById(R.id.buttonBg);
        Rect square = bounds(render(myView), Color.BLUE);

        // Progress 0 is shown as 1, so the displayed width is never zero; 40 is shown unchanged.
        seekBar.setProgress(0);
        assertEquals("1", label.getText().toString());
        seekBar.setProgress(40);
        assertEquals("40", label.getText().toString());
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // to mimic the user lifting the finger.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        bg.performClick();
        assertTrue(bg.isChecked() && !fg.isChecked());
        // The checked brush button is drawn bold and the other one plain.
        assertEquals(Typeface.DEFAULT_BOLD, bg.getTypeface());
        assertEquals(Typeface.DEFAULT, fg.getTypeface());
        stroke(myView, square);
        Bitmap strokes = myView.getLabel();
        // Background strokes are red in the label bitmap and foreground strokes blue; a horizontal
        // stroke with a 40-wide brush is about 40 tall, within 2 pixels.
        assertNull(bounds(strokes, Color.BLUE));
        assertEquals(40, bounds(strokes, Color.RED).height(), 2);

        fg.performClick();
        assertEquals(Typeface.DEFAULT_BOLD, fg.getTypeface());
        stroke(myView, square);
        assertNotNull(bounds(myView.getLabel(), Color.BLUE));
    }

    @Test
    public void doubleTapZoomsIn() throws Exception {
        MyView myView = (MyView) startWithPhoto().findViewById(R.id.myView);
        Rect square = bounds(render(myView), Color.BLUE);
        float[] at = {square.exactCenterX(), square.exactCenterY()};
        for (int i = 0; i < 4; i++) {
            // The events alternate down, up, down, up at 0, 60, 120 and 180 ms, all at the
            // square's centre, which makes two quick taps.
            myView.dispatchTouchEvent(event(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, at, 1, i * 60));
        }
        // A square more than one and a half times wider means the view zoomed in.
        assertTrue(bounds(render(myView), Color.BLUE).width() > square.width() * 3 / 2);
    }

    @Test
    public void strokeAfterPinchAndPanLandsUnderTheFinger() throws Exception {
        MainActivity activity = startWithPhoto();
        MyView myView = (MyView) activity.findViewById(R.id.myView);
        Rect square = bounds(render(myView), Color.BLUE);

        // a touch off the photo paints nothing
        touch(myView, new float[] {1, 1}, new float[] {40, 1});
        assertNull(myView.getLabel());

        float x = myView.getWidth() / 2f, y = myView.getHeight() / 2f;
        // Two fingers move apart from 180 to 300 pixels across the centre, a pinch out by a factor
        // of about 1.67.
        touch(myView, new float[] {x - 90, y, x + 90, y}, new float[] {x - 150, y, x + 150, y});
        Rect zoomed = bounds(render(myView), Color.BLUE);
        assertTrue(zoomed.width() > square.width() * 5 / 4);

        // Both fingers move 40 right and 30 down and keep their 180-pixel gap, so the scale stays
        // the same and only the offset changes.
        touch(myView, new float[] {x - 90, y, x + 90, y}, new float[] {x - 50, y + 30, x + 130, y + 30});
        Rect panned = bounds(render(myView), Color.BLUE);
        // A pan right and down moves the square's top-left corner right and down.
        assertTrue(panned.left > zoomed.left && panned.top > zoomed.top);

        // the photo's square is 80 to 240 of 320; the stroke, drawn 20 wide, stays in it
        stroke(myView, new Rect(panned.left, panned.top, panned.left + panned.width() / 3, panned.bottom));
        Rect painted = bounds(myView.getLabel(), Color.BLUE);
        // The label is in photo coordinates, so only a correct screen-to-photo mapping after zoom
        // and pan puts the paint inside the square.
        assertTrue(painted.toString(), new Rect(80, 80, 240, 240).contains(painted));
        // The stroke covers half of a third of the square, about 27 of its 160 photo pixels, and
        // the 20-wide brush adds to that, which keeps the total under 80.
        assertTrue(painted.toString(), painted.width() < 80);
    }
}
