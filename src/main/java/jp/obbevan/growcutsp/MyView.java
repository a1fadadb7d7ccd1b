/*
 * Shows a bitmap that the user can pan and zoom, and records finger strokes drawn over it as paths
 * in bitmap pixel coordinates. onTouchEvent maps each touch from screen to bitmap coordinates and
 * runs a small state machine: one moving finger becomes a stroke, a second finger hands events to
 * the gesture and scale detectors, and a tap goes to the double-tap handler. Pan and zoom live in
 * a shared scroll offset and zoom factor that scaleView and scrollView change and clampView
 * bounds, and onDraw applies them when painting the bitmap and strokes. Nothing is drawn or
 * handled until setBitmap is called, and getLabel renders the strokes alone onto a bitmap-sized
 * image.
 */
package jp.obbevan.growcutsp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

public class MyView extends View {

    /**
     * How long a finger may rest after ACTION_DOWN without moving before the pending touch is
     * dropped back to STATE_NON.
     */
    private static final int CHECK_TIMEOUT = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout();

    private Bitmap mBitmap = null;
    private int width  = -1;
    private int height = -1;

    private Path path = null;
    private Paint paint = null;
    /**
     * Parallel lists: the paint at index i styles the path at index i, so both must always be
     * added and removed together.
     */
    private ArrayList<Path> pathList	= new ArrayList<Path>();
    private ArrayList<Paint> paintList	= new ArrayList<Paint>();
    private int paintColor = Color.BLUE;
    private float mX, mY, x0, y0;
    /**
     * Minimum movement, in bitmap pixels, before touch_move adds a segment.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private int paintWidth = 20;
    private int x1, x2, y1, y2;
    private Runnable mWaitImageReset;

    private Rect mRawScreenDimensions;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Scale that fits the whole bitmap on screen, set by computeInitialMatrix.
     */
    private float mInitialScaleFactor = 1f;
    /**
     * User zoom on top of the fit scale, kept between 1 and 16 by scaleView.
     */
    private float mZoomFactor         = 1f;
    private Matrix mTransform         = new Matrix();
    /**
     * Pan offset in bitmap pixels of the bitmap centre from the screen centre, bounded by
     * clampView.
     */
    private PointF mScrollOffset      = new PointF(0f, 0f);

    private int mState = STATE_NON;
    private static final int STATE_NON	= 0, STATE_WAITING = 1, STATE_DRAGGING_SINGLE = 2, STATE_DRAGGING_MULTI = 3;

    public MyView(Context context) {
        super(context);
        init(context);
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Refits the bitmap whenever the view size changes, which also resets zoom and pan.
        mRawScreenDimensions = new Rect(0, 0, w, h);
        computeInitialMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            computeTransform();

            canvas.save();
            // dx places the bitmap centre at the screen centre shifted by the pan offset, before
            // scaling about the screen centre.
            float dx = -mBitmap.getWidth() / 2 + mScrollOffset.x + mRawScreenDimensions.width() / 2;
            float dy = -mBitmap.getHeight() / 2 + mScrollOffset.y + mRawScreenDimensions.height() / 2;
            float scaleFactor = mInitialScaleFactor * mZoomFactor;

            canvas.scale(scaleFactor, scaleFactor, mRawScreenDimensions.width() / 2, mRawScreenDimensions.height() / 2);
            canvas.translate(dx, dy);

            canvas.drawBitmap(mBitmap, 0f, 0f, null);

            for (int i = 0; i < pathList.size(); i++) {
                Path p = pathList.get(i);
                Paint q = paintList.get(i);
                canvas.drawPath(p, q);
            }

            canvas.restore();
        }
    }

    public void initView(int width, int height) {
        this.width  = width;
        this.height = height;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    public void setPaintWidth(int w) {
        paintWidth = w;
    }

    public void clearView() {
        x1 = y1 = x2 = y2 = -1;

        // Before the first layout there are no screen dimensions, so the refit is skipped.
        if (mRawScreenDimensions != null) {
            computeInitialMatrix();
            invalidate();
        }

        if (pathList.size() > 0) {
            pathList.clear();
            paintList.clear();
            invalidate();
        }
    }

    /**
     * Removes the newest stroke, if any, and returns how many remain; on an empty list it returns
     * 0.
     */
    public int undo() {
        if (pathList.size() >= 1) {
            pathList.remove(pathList.size() - 1);
            paintList.remove(paintList.size() - 1);
        }

        invalidate();
        return pathList.size();
    }

    public Bitmap getLabel() {
        Bitmap bm;

        // Returns null when there are no strokes; otherwise a transparent image sized like the
        // bitmap with every stroke drawn at its bitmap coordinates.
        if (pathList.size() == 0) {
            bm = null;
        } else {
            bm = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            Canvas bmpCanvas = new Canvas(bm);

            for (int i = 0; i < pathList.size(); i++) {
                Path p = pathList.get(i);
                Paint q = paintList.get(i);
                bmpCanvas.drawPath(p, q);
            }
        }

        return bm;
    }

    private void computeTransform() {
        mTransform.reset();
        // Builds the same bitmap-to-screen mapping onDraw applies to the canvas: centre the
        // bitmap, pan, scale by fit then zoom, move to the screen centre.
        mTransform.postTranslate(-mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2);
        mTransform.postTranslate(mScrollOffset.x, mScrollOffset.y);
        mTransform.postScale(mInitialScaleFactor, mInitialScaleFactor);
        mTransform.postScale(mZoomFactor, mZoomFactor);
        mTransform.postTranslate(mRawScreenDimensions.width() / 2, mRawScreenDimensions.height() / 2);
    }

    private void touch_start(float x, float y) {
        x1 = width  - 1;
        y1 = height - 1;
        x2 = 0;
        y2 = 0;
        // Each stroke gets its own Paint so later colour or width changes leave earlier strokes
        // unchanged.
        path = new Path();
        paint = new Paint();
        pathList.add(path);
        paintList.add(paint);

        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(paintWidth);

        path.moveTo(x, y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves through the previous point to the midpoint of the new one, smoothing the
            // line.
            path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    private void touch_up() {
        // Ends the stroke at the last accepted point, which the midpoint curves have not yet
        // reached.
        path.lineTo(mX, mY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap the screen dimensions and scale may be unset, so touches are refused.
        if (mBitmap == null) {
            return false;
        }

        int action = event.getActionMasked();
        float dx = -mBitmap.getWidth() / 2 + mScrollOffset.x + mRawScreenDimensions.width() / 2;
        float dy = -mBitmap.getHeight() / 2 + mScrollOffset.y + mRawScreenDimensions.height() / 2;
        float px = mRawScreenDimensions.width() / 2;
        float py = mRawScreenDimensions.height() / 2;
        float scaleFactor = mInitialScaleFactor * mZoomFactor;
        float eventX = event.getX();
        float eventY = event.getY();

        // map screen coordinates to bitmap coordinates
        eventX = (eventX - px) / scaleFactor;
        eventY = (eventY - py) / scaleFactor;
        // Inverts onDraw: screen = centre + scale * (bitmap + dx - centre), so bitmap = (screen -
        // centre) / scale - dx + centre.
        eventX = eventX - dx + mRawScreenDimensions.width() / 2;
        eventY = eventY - dy + mRawScreenDimensions.height() / 2;

        // While drawing, points off the bitmap are pinned to its edge so strokes stay within the
        // label area.
        if (mState == STATE_DRAGGING_SINGLE) {
            if (eventX < 0) {
                eventX = 0;
            }
            if (eventX > this.width - 1) {
                eventX = this.width - 1;
            }
            if (eventY < 0) {
                eventY = 0;
            }
            if (eventY > this.height - 1) {
                eventY = this.height - 1;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A touch that starts outside the bitmap is not claimed, so no later events of
                // that gesture arrive.
                if (eventX < 0 || eventX > this.width - 1 || eventY < 0 || eventY > this.height - 1) {
                    return false;
                }

                x0 = eventX;
                y0 = eventY;

                mGestureDetector.onTouchEvent(event);
                // The finger is now pending: a move turns it into a stroke, while staying still
                // past CHECK_TIMEOUT resets it.
                startWaiting(event);

                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                switch (mState) {
                    case STATE_WAITING:
                        // A second finger cancels the pending reset so the two-finger gesture is
                        // not cut off.
                        removeCallbacks(mWaitImageReset);
                        break;
                    default:
                        break;
                }
                setState(STATE_DRAGGING_MULTI);
                callGestureDetector(event);

                return true;

            case MotionEvent.ACTION_MOVE:
                switch (mState) {
                    case STATE_DRAGGING_MULTI:
                        callGestureDetector(event);

                        return true;

                    case STATE_DRAGGING_SINGLE:
                        touch_move(eventX, eventY);
                        invalidate();

                        return true;

                    // The first move after a pending down starts the stroke at the down point and
                    // then extends it to the current point.
                    case STATE_WAITING:
                        removeCallbacks(mWaitImageReset);
                        setState(STATE_DRAGGING_SINGLE);
                        touch_start(x0, y0);
                        touch_move(eventX, eventY);
                        invalidate();

                        return true;

                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger, including one of two, ends the gesture; initOnTouch below
                // returns to STATE_NON, so further moves are ignored until a new down.
                if (mState == STATE_DRAGGING_MULTI) {
                    callGestureDetector(event);
                } else if (mState == STATE_DRAGGING_SINGLE) {
                    touch_up();
                    invalidate();
                } else if (mState == STATE_WAITING) {
                    // Lets the gesture detector see the up of a tap so it can recognise a double
                    // tap.
                    mGestureDetector.onTouchEvent(event);
                }
                break;

            default:
                return true;
        }

        initOnTouch();

        return true;
    }

    private void callGestureDetector(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
    }

    private final void startWaiting(MotionEvent event) {
        // The runnable is created once and reused, so removeCallbacks can cancel the same
        // instance.
        if (mWaitImageReset == null) {
            mWaitImageReset = new WaitImageReset();
        }

        postDelayed(mWaitImageReset, CHECK_TIMEOUT);
        setState(STATE_WAITING);
    }

    private final class WaitImageReset implements Runnable {
        @Override
        public void run() {
            initOnTouch();
        }
    }

    private final void initOnTouch() {
        if (mWaitImageReset != null) {
            removeCallbacks(mWaitImageReset);
        }

        setState(STATE_NON);
    }

    private final void setState(int state) {
        if (mState != state) {
            mState = state;
        }
    }

    /**
     * Double tap zooms in on the tapped point; scroll pans the image.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ZoomInOnPoint(e);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollView(distanceX, distanceY);
            return true;
        }
    };

    /**
     * Pinch scaling multiplies the zoom by each step's factor.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleView(detector.getScaleFactor());
            return true;
        }
    };

    /**
     * After doubling the scale, scrolling by twice the tap's screen distance from centre moves the
     * offset by that distance in bitmap pixels at the old scale, bringing the tapped point to the
     * centre unless the zoom or pan limits intervene.
     */
    private void ZoomInOnPoint(MotionEvent e) {
        scaleView(2f);
        float dx = (e.getX() - mRawScreenDimensions.width()  / 2) * 2f;
        float dy = (e.getY() - mRawScreenDimensions.height() / 2) * 2f;
        scrollView(dx, dy);
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        mBitmap = bitmap;
        // Label size follows the bitmap, so getLabel output matches it pixel for pixel.
        this.width  = bitmap.getWidth();
        this.height = bitmap.getHeight();
        invalidate();
    }

    private float calcAspectRatio(float width, float height) {
        return width / height;
    }

    private void computeInitialMatrix() {
        if (mBitmap == null || mRawScreenDimensions == null) {
            return;
        }
        float bitmapAspectRatio = calcAspectRatio(mBitmap.getWidth(), mBitmap.getHeight());
        float surfaceAspectRatio = calcAspectRatio(mRawScreenDimensions.width(), mRawScreenDimensions.height());

        float heightScaleRatio = (float) mRawScreenDimensions.height() / mBitmap.getHeight();
        float widthScaleRatio  = (float) mRawScreenDimensions.width() / mBitmap.getWidth();

        // Fits the side that limits: bitmap 800x600 on a 1080x1920 screen has ratio 1.33, not
        // below 0.56, so scale is 1080/800 = 1.35 and the 810 pixel high image fits.
        if (bitmapAspectRatio < surfaceAspectRatio) {
            mInitialScaleFactor = heightScaleRatio;
        } else {
            mInitialScaleFactor = widthScaleRatio;
        }

        // Refitting always drops any user zoom and pan.
        mZoomFactor = 1f;
        mScrollOffset = new PointF(0f, 0f);
    }

    private void scaleView(float scaleFactor) {
        mZoomFactor *= scaleFactor;

        mZoomFactor = Math.max(1f, Math.min(mZoomFactor, 16f));

        clampView();
    }

    private void scrollView(float distanceX, float distanceY) {
        float correctedScaleFactor = mZoomFactor * mInitialScaleFactor;

        // Detector distances are old minus new screen position, so the sign flips to make the
        // image follow the finger: a 27 pixel drag right at scale 2.7 moves the offset by +10.
        distanceX /= -1 * correctedScaleFactor;
        distanceY /= -1 * correctedScaleFactor;

        mScrollOffset.offset(distanceX, distanceY);

        clampView();
    }

    private void clampView() {
        float scale = mZoomFactor * mInitialScaleFactor;

        float visibleWidth = mRawScreenDimensions.width()   / scale;
        float visibleHeight = mRawScreenDimensions.height() / scale;

        // Limits the pan so no gap opens at an edge: 800 wide at scale 2.7 on 1080 pixels shows
        // 400, allowing offsets from -200 to 200; a bitmap narrower than the view stays centred.
        float maxX = Math.max(0f, (mBitmap.getWidth()  - visibleWidth)  / 2);
        float maxY = Math.max(0f, (mBitmap.getHeight() - visibleHeight) / 2);
        float minX = -maxX;
        float minY = -maxY;

        if (maxX < mScrollOffset.x) {
            mScrollOffset.x = maxX;
        }
        if (mScrollOffset.x < minX) {
            mScrollOffset.x = minX;
        }
        if (maxY < mScrollOffset.y) {
            mScrollOffset.y = maxY;
        }
        if (mScrollOffset.y < minY) {
            mScrollOffset.y = minY;
        }

        // Every zoom and pan path ends here, so this repaints the view.
        invalidate();
    }

}
