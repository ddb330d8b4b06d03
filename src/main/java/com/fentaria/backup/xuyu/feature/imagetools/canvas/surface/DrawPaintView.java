/*
 * Shows a decoded image scaled to fit within a margin and centred, and lets the user paint or
 * erase strokes on a transparent layer of the same size laid over it. Touch moves become
 * one-segment paths that onDraw draws into that layer before compositing both bitmaps, and
 * getCropBitmap merges them. setImgUris must run after onMeasure, because its scaling and centring
 * read the measured size.
 */
package com.fentaria.backup.xuyu.feature.imagetools.canvas.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import unnamed.DensityUtil;

public class DrawPaintView extends View {
    public Paint rectPaint, pathPaint;
    /**
     * Draws into bitmap1; it exists only once an image is loaded, and onDraw draws nothing until
     * then.
     */
    public Canvas pathCanvas;
    public int width, height; // 自定义控件尺寸
    /**
     * Holds only the latest touch segment, in stroke-layer coordinates; earlier segments survive
     * only as pixels in bitmap1.
     */
    public Path mPath;        // 涂抹轨迹
    public int startX, startY; // 起始坐标点
    public int margin;        // 留空边界
    public Bitmap bitmap;     // 当前要绘制的图片
    public Bitmap bitmap1;    // 当前要绘制的路径
    public int t, b, l, r;    // 图片在控件中的上下左右边界

    public Bitmap bp;
    public int dp10 = 0;
    /**
     * Kept apart from pathPaint so that setUnEraser can restore the colour after erasing.
     */
    public String colorStr = "#ffffff";

    public DrawPaintView(Context context) {
        this(context, null);
    }

    public DrawPaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawPaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        rectPaint = new Paint();
        rectPaint.setColor(Color.parseColor("#f5f5f5"));
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        // 初始化白色画笔
        pathPaint = new Paint();
        pathPaint.setColor(Color.parseColor(colorStr));
        pathPaint.setStrokeWidth(DensityUtil.dp2px(1.0F));
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.MITER);

        // 初始化边距及其他数据
        margin = DensityUtil.dp2px(10.0F);
        dp10 = DensityUtil.dp2px(10.0F);
    }


    @NonNull
    public Bitmap getCropBitmap() {
        // This draws the strokes into a mutable copy, so the displayed bitmap keeps none and the
        // eraser still works on them. It needs an image already loaded.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        // The stroke layer has the scaled image's size, so it lines up at the origin.
        canvas.drawBitmap(bitmap1, 0, 0, rectPaint);
        return out;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && pathCanvas != null) {
            if (mPath == null) {
                mPath = new Path();
            }
            // Draws the current segment into the stroke layer before it is shown; redraws of the
            // same segment land on the same pixels.
            pathCanvas.drawPath(mPath, pathPaint);
            // Both bitmaps sit at the centred offset that touch handling subtracts; a 1080x1920
            // view with a 1020x680 image gives (30, 620).
            canvas.drawBitmap(bitmap, width / 2 - bitmap.getWidth() / 2, height / 2 - bitmap.getHeight() / 2, rectPaint);
            canvas.drawBitmap(bitmap1, width / 2 - bitmap.getWidth() / 2, height / 2 - bitmap.getHeight() / 2, rectPaint);

            // Covers the top, left, right and bottom bands around the image; in that example they
            // are (0,0,1080,620), (0,0,30,1920), (1050,0,1080,1920) and (0,1300,1080,1920).
            Rect r1 = new Rect(0, 0, width, height / 2 - bitmap.getHeight() / 2);
            Rect r2 = new Rect(0, 0, width / 2 - bitmap.getWidth() / 2, height);
            Rect r3 = new Rect(width / 2 + bitmap.getWidth() / 2, 0, width, height);
            Rect r4 = new Rect(0, height / 2 + bitmap.getHeight() / 2, width, height);

            canvas.drawRect(r1, rectPaint);
            canvas.drawRect(r2, rectPaint);
            canvas.drawRect(r3, rectPaint);
            canvas.drawRect(r4, rectPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * 绘制涂抹轨迹
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press only records the anchor point; nothing is drawn until the finger moves.
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (bitmap == null) {
                    break;
                }
                // Each move replaces the path with one segment from the previous point, shifted
                // into layer coordinates; touching (100, 700) with the image at (30, 620) gives
                // (70, 80).
                mPath = new Path();
                mPath.moveTo(startX - (width / 2 - bitmap.getWidth() / 2), startY - (height / 2 - bitmap.getHeight() / 2));
                mPath.lineTo(x - (width / 2 - bitmap.getWidth() / 2), y - (height / 2 - bitmap.getHeight() / 2));
                startX = x;
                startY = y;
                invalidate();
                break;
        }
        // Returning true claims the gesture, which keeps the move events coming after the press.
        return true;
    }

    public void recycle() {
        // Afterwards onDraw draws nothing, because bitmap is null until setImgUris loads another
        // image.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (bitmap1 != null) {
            bitmap1.recycle();
            bitmap1 = null;
        }
        if(bp != null) {
            bp.recycle();
            bp = null;
        }
    }

    public void setEraser() {
        // DST_OUT removes the layer's alpha wherever the stroke lands, so erasing clears painted
        // strokes while the separate image stays intact.
        pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void setImgUris(@Nullable String imageSrc) {
        Log.e("123:。。。", new StringBuilder("width:").append(width).append("===height:").append(height).toString());
        if(imageSrc == null || imageSrc.length() == 0){
            return;
        }
        // A file that cannot be decoded yields null and leaves the current image and strokes
        // unchanged.
        bp = BitmapFactory.decodeFile(imageSrc);
        if(bp != null && bp.getWidth() > 0 && bp.getHeight() > 0){
            int bw = bp.getWidth();
            int bh = bp.getHeight();
            // The smaller ratio makes both sides fit; a 3000x2000 file in a 1080x1920 view with a
            // 30-pixel margin gives min(0.34, 0.93) = 0.34, so a 1020x680 image.
            double min = Math.min((width - margin * 2) * 1.0 / bw, (height - margin * 2) * 1.0 / bh);
            bitmap = Bitmap.createScaledBitmap(bp, (int) (bw * min), (int) (bh * min), true);
            // An ARGB_8888 copy; getCropBitmap draws the strokes on a further copy of it.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            t = height / 2 - bitmap.getHeight() / 2;
            b = height / 2 + bitmap.getHeight() / 2;
            l = width / 2 - bitmap.getWidth() / 2;
            r = width / 2 + bitmap.getWidth() / 2;
            pathCanvas = new Canvas();
            // A fresh transparent layer of the image's size, so strokes from the previous image
            // are dropped.
            bitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            pathCanvas.setBitmap(bitmap1);
            // The last segment drawn on the previous image must not reach the new stroke layer.
            mPath = null;

            invalidate();
        }
    }

    public void setStrokeWidth(@Nullable int width) {
        pathPaint.setStrokeWidth(DensityUtil.dp2px(width * 1.0f));
    }

    public void setTextColor(@Nullable String value) {
        // A null colour keeps the previous one.
        if (value == null) {
            return;
        }
        colorStr = value;
        pathPaint.setColor(Color.parseColor(value));
    }

    public void setUnEraser() {
        // Restores the stored colour and drops DST_OUT, returning to normal painting.
        pathPaint.setColor(Color.parseColor(colorStr));
        pathPaint.setXfermode(null);
    }

}
