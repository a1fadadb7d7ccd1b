/*
 * Drives the photo cutter: it loads an image from the picker or a shared stream, lets the user
 * paint blue keep strokes and red remove strokes on MyView, and runs GrowCut on a background
 * thread. Cut scales the image and strokes to half size. The first Cut after a new image, undo or
 * clear builds a fresh GrowCut, and later Cuts refine it through setLabel and update mode. The
 * worker thread posts to a Handler that shows the darkened mask over the image on the main thread,
 * and Done hands the cutout bitmap to ResultActivity through MyApplication.
 */
package jp.obbevan.growcutsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements Runnable {

    private static final int REQUEST_IMG = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    private MyView myView = null;

    private int viewWidth;
    private int viewHeight;
    private int maxWidth;
    private int maxHeight;
    /**
     * Image at display size as returned by readImg; setView copies viewWidth and viewHeight from
     * it.
     */
    private Bitmap bitmap = null;

    private Bitmap bitmapResult = null;
    private Bitmap bitmapResultDisplay = null;
    private Bitmap bitmapMask = null;

    private GrowCut growCut = null;
    /**
     * true means the next Cut must build a new GrowCut; setView, undo and clear set it, and the
     * first Cut that finds seeds clears it.
     */
    private boolean newImg = true;
    /**
     * Written by the worker thread in run and read by showResult after the handler message.
     */
    private boolean success = false;
    /**
     * Passed to growCut: false for a fresh segmentation, true when refining with new strokes.
     */
    private boolean updateFlag = false;

    ProgressDialog progressDialog;
    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showResult();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menu) {
                if (menu.getItemId() == R.id.action_help) {
                    help();
                }
                return true;
            }
        });

        final SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        final TextView textView = (TextView)findViewById(R.id.textViewSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is shown and applied as 1, so the stroke width is never 0; the width
                // only changes when the user lets go of the bar.
                int i = (progress == 0)?1:progress;
                textView.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int i = seekBar.getProgress();
                if (i == 0) i = 1;
                myView.setPaintWidth(i);
            }
        });

        // Must run before readImg below, which sizes the image from maxWidth.
        getMaxSize();

        myView = (MyView)findViewById(R.id.myView);

        RadioButton radioButtonFg = (RadioButton) findViewById(R.id.buttonFg);
        RadioButton radioButtonBg = (RadioButton) findViewById(R.id.buttonBg);
        // Starts in foreground mode with blue strokes, which GrowCut seeds as label 1 and keeps in
        // the result.
        myView.setPaintColor(Color.BLUE);
        radioButtonFg.setTypeface(Typeface.DEFAULT_BOLD);
        radioButtonBg.setTypeface(Typeface.DEFAULT);

        Uri uri = null;
        // A launch without extras or without EXTRA_STREAM throws here; the exception is swallowed
        // and uri stays null.
        try {
            uri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
        } catch (Exception e) {}
        if (uri != null) {
            bitmap = readImg(uri);
            setView();
        }
    }

    private void help() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default: break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onRadioButtonClicked(View view) {
        RadioButton radioButtonFg = (RadioButton) findViewById(R.id.buttonFg);
        RadioButton radioButtonBg = (RadioButton) findViewById(R.id.buttonBg);

        RadioButton radioButton = (RadioButton) view;

        switch (radioButton.getId()) {
            case R.id.buttonFg:
                // Blue marks the kept region and red the removed one (GrowCut labels 1 and 0).
                myView.setPaintColor(Color.BLUE);
                radioButtonFg.setTypeface(Typeface.DEFAULT_BOLD);
                radioButtonBg.setTypeface(Typeface.DEFAULT);
                break;
            case R.id.buttonBg:
                myView.setPaintColor(Color.RED);
                radioButtonBg.setTypeface(Typeface.DEFAULT_BOLD);
                radioButtonFg.setTypeface(Typeface.DEFAULT);
                break;
            default:
                break;
        }
    }

    public void btnCollections_OnClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMG);
    }

    public void btnCut_OnClick(View view) {
        // reduce size;
        double ratio = 2;
        // Example: a 1080 x 720 view gives a 540 x 360 image and stroke bitmap. Both must share
        // one size because GrowCut reads them with one width and height.
        int w = (int)(viewWidth / ratio);
        int h = (int)(viewHeight / ratio);
        Bitmap bitmapLabel;
        Bitmap b;
        Bitmap l;

        if (newImg == true) {
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.msg_no_image, Toast.LENGTH_SHORT).show();
                return;
            }
            bitmapLabel = myView.getLabel();
            if (bitmapLabel == null) return;

            b = Bitmap.createScaledBitmap(bitmap, w, h, true);
            l = Bitmap.createScaledBitmap(bitmapLabel, w, h, true);
            growCut = new GrowCut(b, l);
            // Without any red or blue stroke pixel there is no seed, so nothing runs and newImg
            // stays true.
            if (growCut.initializeHeap() == false) return;

            newImg = false;
            updateFlag = false;

        } else {
            bitmapLabel = myView.getLabel();
            if (bitmapLabel == null) {
                Toast.makeText(getApplicationContext(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            l = Bitmap.createScaledBitmap(bitmapLabel, w, h, true);
            // Refinement keeps the existing GrowCut and its previous result; only strokes that
            // change a label seed this pass, and if there are none nothing runs.
            growCut.setLabel(l);
            if (growCut.initializeHeap() == false) return;

            updateFlag = true;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Working...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        // The activity itself is the Runnable; run executes off the main thread while the
        // non-cancellable dialog blocks input.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        success = false;

        try {
            // Waits 500 ms before computing; an interrupt skips growCut and leaves success false.
            Thread.sleep(500);
            success = growCut.growCut(updateFlag);
        } catch (InterruptedException e) {

        }

        progressDialog.dismiss();
        // showResult must run on the main thread, so the worker only sends an empty message.
        handler.sendEmptyMessage(0);
    }

    private void showResult() {
        // On failure the strokes are cleared and the user is asked to try again.
        if (!success) {
            myView.clearView();
            Toast.makeText(getApplicationContext(), R.string.msg_retry, Toast.LENGTH_SHORT).show();
        } else {
            Bitmap r = growCut.getMask();

            if (bitmapMask != null) {
                bitmapMask.recycle();
                bitmapMask = null;
            }
            // The half-size mask is scaled back to the view size and drawn over the full image
            // into a fresh bitmap.
            bitmapMask = Bitmap.createScaledBitmap(r, viewWidth, viewHeight, true);

            bitmapResultDisplay = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapResultDisplay);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(bitmapMask, 0, 0, null);
            myView.setBitmap(bitmapResultDisplay);
        }
    }

    public void btnUndo_OnClick(View view) {
        newImg = true;
        // Any undo forces a rebuild on the next Cut; when no strokes remain, the view is reset to
        // the plain image.
        int strokesLeft = myView.undo();
        if (strokesLeft == 0) {
            myView.clearView();
            setView();
        }
    }

    public void btnClear_OnClick(View view) {
        newImg = true;
        myView.clearView();
        setView();
    }

    public void btnDone_OnClick(View view) {
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_image, Toast.LENGTH_SHORT).show();
            return;
        }

        if(growCut == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_result, Toast.LENGTH_SHORT).show();
            return;
        }

        // The cutout is at half size, so it is scaled up to the view size before being handed over
        // through the application object.
        bitmapResult = growCut.getResult();
        if (bitmapResult == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_result, Toast.LENGTH_SHORT).show();
        } else {
            bitmapResultDisplay = Bitmap.createScaledBitmap(bitmapResult, viewWidth, viewHeight, true);
            MyApplication MyApp = (MyApplication)this.getApplication();
            MyApp.setBitmap(bitmapResultDisplay);

            Intent intent = new Intent(this, ResultActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMG && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            Bitmap b = readImg(uri);
            // A failed read leaves the current image untouched.
            if (b == null) return;
            bitmap = b;
            setView();
        }
    }

    /**
     * Resets MyView to the current bitmap and its size, and forces the next Cut to start a new
     * GrowCut.
     */
    private void setView() {
        if (bitmap != null) {
            newImg = true;

            viewWidth = bitmap.getWidth();
            viewHeight = bitmap.getHeight();

            myView.setBitmap(bitmap);
            myView.initView(viewWidth, viewHeight);
            myView.clearView();
        }
    }

    private void getMaxSize() {
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        maxWidth = dm.widthPixels;
        maxHeight = dm.heightPixels;
        maxHeight -= 32;

    }

    /**
     * Returns the largest power of two not above the smaller of the width and height ratios, for
     * BitmapFactory's inSampleSize. Example: 4000 x 3000 to 1080 x 810 gives ratios of about 3.7,
     * so n goes from 1 to 2 and stops because 4 > 3.7; the result is 2. A ratio below 2, including
     * upscaling, gives 1.
     */
    static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    private Bitmap readImg(Uri uri) {
        Bitmap Bmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions; the stream is opened again because this
            // decode consumes it.
            options.inJustDecodeBounds = true;
            InputStream imageFile = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(imageFile, null, options);
            imageFile.close();

            // Scales the longer side to the screen width: a 4000 x 3000 photo on a 1080-pixel-wide
            // screen gives 1080 x 810.
            double ratio = (double)maxWidth / Math.max(options.outWidth, options.outHeight);
            int w = (int)(options.outWidth * ratio);
            int h = (int)(options.outHeight * ratio);
            options.inJustDecodeBounds = false;
            options.inSampleSize = findBestSampleSize(options.outWidth, options.outHeight, w, h);

            imageFile = getContentResolver().openInputStream(uri);
            Bitmap bitmapTmp =  BitmapFactory.decodeStream(imageFile, null, options);
            imageFile.close();
            // A stream that does not decode becomes an IOException, so it is reported like a read
            // failure and null is returned.
            if (bitmapTmp == null) throw new IOException("not an image");

            // Sampling only gets within a power of two of the target, so an exact scale follows.
            Bmap = Bitmap.createScaledBitmap(bitmapTmp, w, h, true);

        } catch (IOException exception) {
            Toast.makeText(this, R.string.msg_read_failure, Toast.LENGTH_SHORT).show();
        }

        return Bmap;
    }
}
