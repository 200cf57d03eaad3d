/*
 * A finger-drawn signature pad: touches build a smoothed Path, and each finished stroke is painted
 * into an offscreen bitmap that getBitmap returns. Layout allocates that bitmap at the view's size
 * with a white fill and a thin black frame, and copies earlier strokes onto it. onDraw shows the
 * bitmap with the stroke still in progress on top. Touch handling depends on layout having run
 * first, because strokes are committed to the canvas that layout creates.
 */
package com.belmerel.module.daouvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DrawSign extends View {

    //drawing path
    private Path drawPath;
    //drawing and canvas paint
    private Paint drawPaint, canvasPaint;
    //initial color
    private int paintColor = Color.BLACK;
    /**
     * Holds the committed strokes plus the white fill and frame; it stays null until the first
     * layout with a non-zero size.
     */
    private Bitmap mBitmap;
    private Paint   mPaint;
    private Paint   mBitmapPaint;
    /**
     * Draws into mBitmap and is recreated along with it on each layout.
     */
    private Canvas mCanvas;
    /**
     * The stroke currently being drawn; it is emptied once the finger lifts.
     */
    private Path mPath;


    /**
     * Inflation constructor; its black 20 px paint, like the other constructor's blue one, lasts
     * only until onLayout resets the paint to black at 7 px.
     */
    public DrawSign(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPath  = new Path();

        // When the border image decodes, it becomes the view's background, which onDraw's white
        // fill then covers.
        Bitmap backbmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.border);
        if( backbmp != null) {
            this.setBackgroundDrawable(new BitmapDrawable(backbmp));
        }
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(20);
    }

    /**
     * The constructor the sign pad dialog uses.
     */
    public DrawSign(Context context) {
        super(context);
        mPaint = new Paint();
        mPath = new Path();
        
        Bitmap backbmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.border);
        if( backbmp != null) {
            Log.i("DaouVP.Wharf", "DrawSign()_1");
            this.setBackgroundDrawable(new BitmapDrawable(backbmp));
        }
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(20);
        Log.i("DaouVP.Wharf", "DrawSign()_2");
    }

    /**
     * Resets the stroke in progress and the committed strokes: with mBitmap dropped, onLayout makes
     * a blank one.
     */
    public void clear() {
        mPath.reset();
        mBitmap = null;
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        invalidate();
    }

    private float mX;
    private float mY;
    /**
     * A move shorter than 4 px on both axes is ignored, which keeps jitter out of the curve.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * With the last point at (10,10), a move to (20,12) passes (dx 10) and curves to the midpoint
     * (15,11) with (10,10) as control; a move to (12,11) then fails both checks and the last point
     * stays.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // Ends the stroke at the last accepted point, which the quadratic segments stopped short
        // of.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);

            Log.i("DaouVP.Wharf", "onDraw()");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = getWidth();
        int h = getHeight();
        // Skips when either side is 0, which leaves any earlier bitmap in place.
        if (w * h == 0)
            return;

        // Every layout pass allocates a fresh white bitmap and path; the strokes committed so far
        // are carried over onto it.
        Bitmap signed = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mCanvas.drawColor(Color.WHITE);
        if (signed != null)
            mCanvas.drawBitmap(signed, 0, 0, null);
        // These settings replace the constructors' stroke style, so strokes drawn after layout are
        // black and 7 px wide.
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(7);
        mPaint.setAntiAlias(true);

        // The 7 px stroke is centred on edges set 2 px outside the bitmap, so about 1.5 px of
        // frame shows on each side; the left edge, for example, covers x -5.5 to 1.5.
        Rect bound = new Rect(-2, -2, mCanvas.getWidth() + 2,
                mCanvas.getHeight() + 2);
        mCanvas.drawRect(bound, mPaint);

        Log.i("DaouVP.Wharf", "onLayout()");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Down only starts the path, while move and up also redraw; returning true keeps the
        // gesture coming to this view, and any other action returns false and is not drawn.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
            default:
                return false;
        }
        return true;
    }

    public Bitmap getBitmap()
    {
        // Returns the live bitmap, not a copy, so later strokes or a layout change alter or
        // replace it.
        return mBitmap;
    }


    private void setupDrawing(){

        //prepare for drawing and setup paint stroke properties
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(50);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

}
