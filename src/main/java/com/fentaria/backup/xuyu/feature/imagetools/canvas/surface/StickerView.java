/*
 * Shows a picture scaled to fit the view, centred and inset by a margin, lets the user place up to
 * ten stickers over it, and renders the result to a bitmap. onMeasure stores the view size in
 * width and height. setImgUris and addResouceId position everything from that size, so both must
 * run after measuring. Touches select, drag, resize-and-rotate or delete the selected sticker by
 * replacing its StickerBean in lists and redrawing. onDraw paints the stickers and their handles
 * and stores each delete handle's box for later hit tests. getCropBitmap maps every sticker from
 * view coordinates into the picture's own coordinates.
 */
package com.fentaria.backup.xuyu.feature.imagetools.canvas.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fentaria.backup.xuyu.R;
import com.fentaria.backup.xuyu.feature.imagetools.canvas.model.StickerBean;

import java.util.ArrayList;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import unnamed.DensityUtil;

public class StickerView extends View {

    /**
     * Fill in the light background colour, used for every bitmap draw and for the bands that mask
     * the area around the picture.
     */
    public Paint rectPaint;
    /**
     * White 2dp stroke that outlines the selected sticker.
     */
    public Paint rectFPaint;

    /**
     * margin and dp10 are both 10dp: margin is the space kept around the picture, and dp10 is half
     * the side of the resize/rotate handle box.
     */
    public int margin;
    public int dp10 = 0;

    /**
     * Part of the selected sticker grabbed by the current gesture: 0 nothing, 1 the resize/rotate
     * handle, 2 the delete handle, 3 the sticker body.
     */
    public int location = 0;
    /**
     * Touch-down point; move events measure their offset from here, not from the previous move.
     */
    public int startX, startY;

    /**
     * Handle images, decoded once in initPaint and drawn on every onDraw.
     */
    public Bitmap deleteBitmap;
    public Bitmap remoteBitmap;

    /**
     * Stickers in draw order, so later entries are painted over earlier ones.
     */
    public ArrayList<StickerBean> lists = new ArrayList<>();

    /**
     * Index of tempSticker in lists, where move events put the replacement bean so that draw order
     * stays the same.
     */
    public int position = -1;
    /**
     * Sticker grabbed at touch-down. Moves read its geometry and write new beans into lists, so
     * every move is computed from the state at touch-down.
     */
    public StickerBean tempSticker;

    /**
     * Full-size decoded picture, kept until recycle.
     */
    public Bitmap bp;

    /**
     * bitmap is the scaled picture that is both drawn and exported.
     */
    public Bitmap bitmap, bitmap1;

    /**
     * Edges of the scaled picture in view coordinates, set by setImgUris.
     */
    public int l;
    public int r;
    public int t;
    public int b;
    /**
     * Size from the last onMeasure; zero before the first measure.
     */
    public int width;
    public int height;


    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        rectPaint = new Paint();
        rectPaint.setColor(Color.parseColor("#f5f5f5"));
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        rectFPaint = new Paint();
        rectFPaint.setColor(Color.parseColor("#FFFFFF"));
        rectFPaint.setStrokeWidth(DensityUtil.dp2px(2));
        rectFPaint.setAntiAlias(true);
        rectFPaint.setStyle(Paint.Style.STROKE);

        margin = DensityUtil.dp2px(10);
        dp10 = DensityUtil.dp2px(10);
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.iv_edit_delect);
        remoteBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.iv_edit_remote);
    }


    /**
     * Scales the picture up or down, keeping its aspect ratio, so it fits inside the view less the
     * margin on each side. An empty path or an undecodable file returns early and leaves the
     * previous picture in place. Example: a 1080x1920 view with a 30px margin and a 4000x3000
     * picture gives scale min(1020/4000, 1860/3000) = 0.255, so the picture becomes 1020x765 and t
     * = 960 - 382 = 578.
     */
    public void setImgUris(@Nullable String imgPath) {
        Log.e("123:。。。", "width:" + width + "===height:" + height);
        if (imgPath == null || imgPath.length() == 0) {
            return;
        }
        bp = BitmapFactory.decodeFile(imgPath);
        if (bp == null || bp.getWidth() <= 0 || bp.getHeight() <= 0){
            return;
        }
        int bw = bp.getWidth();
        int bh = bp.getHeight();
        //缩放比例
        double scale = Math.min(1.0 * (width - margin * 2) / bw, 1.0 * (height - margin * 2) / bh);
        //重新计算后的图片宽高
        int w = (int) (bw * scale);
        int h = (int) (bh * scale);
        // An ARGB_8888 copy; getCropBitmap paints the stickers on a further copy of it.
        bitmap = Bitmap.createScaledBitmap(bp, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        t = height / 2 - bitmap.getHeight() / 2;
        b = height / 2 + bitmap.getHeight() / 2;
        l = width / 2 - bitmap.getWidth() / 2;
        r = width / 2 + bitmap.getWidth() / 2;
        invalidate();
    }

    /**
     * Adds a resource sticker at its natural pixel size, centred in the view, and makes it the
     * only selected one. Once ten stickers exist it returns false and adds nothing.
     */
    public boolean addResouceId(int resId) {
        if (lists.size() >= 10) {
            return false;
        }
        for (StickerBean sticker : lists) {
            sticker.setSelect(false);
        }
        StickerBean sticker = new StickerBean();
        sticker.setResId(resId);
        Bitmap map = BitmapFactory.decodeResource(getContext().getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
        sticker.setBitmap(map);
        sticker.setCenterX(width / 2);
        sticker.setCenterY(height / 2);
        sticker.setDegrees(0);
        sticker.setRectF(new RectF(width / 2 - map.getWidth() / 2, height / 2 - map.getHeight() / 2,
                width / 2 + map.getWidth() / 2, height / 2 + map.getHeight() / 2));
        // The resize/rotate handle box is a 2*dp10 square centred on the sticker's bottom-right
        // corner.
        sticker.setRemoteDst(new Rect(width / 2 + map.getWidth() / 2 - dp10, height / 2 + map.getHeight() / 2 - dp10,
                width / 2 + map.getWidth() / 2 + dp10, height / 2 + map.getHeight() / 2 + dp10));
        sticker.setSelect(true);
        lists.add(sticker);
        invalidate();
        return true;
    }

    public void clearAll() {
        clear();
        invalidate();
    }

    private void clear() {
    }

    /**
     * Needs bitmap to have been set by setImgUris. Each sticker's rect and rotation centre are
     * shifted by the picture's top-left corner in the view, which turns view coordinates into
     * picture coordinates; parts outside the picture fall off the copy's edges.
     */
    @Keep
    public Bitmap getCropBitmap() {
        // out is a mutable copy of bitmap, so the on-screen base image keeps no stickers and
        // a second call does not paint them twice.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canva = new Canvas(out);
        if (lists != null && !lists.isEmpty()) {
            for (StickerBean sticker : lists) {
                canva.save();
                // Example: in a 1080-wide view with a 1020-wide picture the shift is 540 - 510 =
                // 30, so a sticker centred at view x 540 rotates about picture x 510.
                canva.rotate(sticker.getDegrees(), sticker.getCenterX() - (width / 2 - bitmap.getWidth() / 2), sticker.getCenterY() - (height / 2 - bitmap.getHeight() / 2));
                Rect dstRect = new Rect(0, 0, sticker.getBitmap().getWidth(), sticker.getBitmap().getHeight());
                canva.drawBitmap(sticker.getBitmap(), dstRect, new RectF(sticker.getRectF().left - (width / 2 - bitmap.getWidth() / 2),
                        sticker.getRectF().top - (height / 2 - bitmap.getHeight() / 2),
                        sticker.getRectF().right - (width / 2 - bitmap.getWidth() / 2),
                        sticker.getRectF().bottom - (height / 2 - bitmap.getHeight() / 2)), rectPaint);
                canva.restore();
            }
        }
        return out;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The picture sits at the same centred position that getCropBitmap subtracts, so the
        // preview and the export line up.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap,
                    width / 2 - bitmap.getWidth() / 2,
                    height / 2 - bitmap.getHeight() / 2, rectPaint);
        }
        if (lists != null && !lists.isEmpty()) {
            for (StickerBean sticker : lists) {
                canvas.save();
                // The rotation applies only to the sticker image and its outline. restore comes
                // before the handles, so they are drawn unrotated at their stored view positions.
                canvas.rotate(sticker.getDegrees(), sticker.getCenterX(), sticker.getCenterY());
                int mWidth = sticker.getBitmap().getWidth();
                int mHeight = sticker.getBitmap().getHeight();
                Rect dstRect = new Rect(0, 0, mWidth, mHeight);
                canvas.drawBitmap(sticker.getBitmap(), dstRect, sticker.getRectF(), rectPaint);
                if (sticker.getSelect()) {
                    canvas.drawRoundRect(sticker.getRectF(), DensityUtil.dp2px(4), DensityUtil.dp2px(4), rectFPaint);
                }
                canvas.restore();
                if (sticker.getSelect()) {
                    int dWidth = remoteBitmap.getWidth();
                    int dHeight = remoteBitmap.getHeight();
                    Rect dsRect = new Rect(0, 0, dWidth, dHeight);
                    canvas.drawBitmap(remoteBitmap, dsRect, sticker.getRemoteDst(), rectPaint);
                    dWidth = deleteBitmap.getWidth();
                    dHeight = deleteBitmap.getHeight();
                    dsRect = new Rect(0, 0, dWidth, dHeight);
                    // The delete handle is the resize handle's centre reflected through the
                    // sticker's centre. With centre x 500, remote left 620 and dp10 30, the handle
                    // centre 650 gives a delete x of 350.
                    int delX = getdeleX(sticker, sticker.getRectF(), sticker.getRemoteDst());
                    int delY = getdeleY(sticker, sticker.getRectF(), sticker.getRemoteDst());
                    int delleft = delX - DensityUtil.dp2px(10);
                    int deltop = delY - DensityUtil.dp2px(10);
                    int delright = delX + DensityUtil.dp2px(10);
                    int delbottom = delY + DensityUtil.dp2px(10);
                    Rect dstDRect = new Rect(delleft, deltop, delright, delbottom);
                    // deleteDst is only set here, so touch-down tests the box from the latest
                    // draw.
                    sticker.setDeleteDst(dstDRect);
                    canvas.drawBitmap(deleteBitmap, dsRect, dstDRect, rectPaint);
                }
            }
            // Covers everything outside the image with the background colour, so stickers dragged
            // off the image look clipped the same way as the exported bitmap. Without an image
            // there is nothing to frame.
            if (bitmap == null) {
                return;
            }
            // Bands above, left of, right of and below the picture; they are drawn only while at
            // least one sticker exists.
            Rect backRectTop = new Rect(0, 0, width, height/2 - bitmap.getHeight()/2);
            Rect backRectLeft = new Rect(0, 0, width/2 - bitmap.getWidth() /2, height);
            Rect backRectright = new Rect(width/2 + bitmap.getWidth() / 2, 0, width, height);
            Rect backRectbottom = new Rect(0, height/2+bitmap.getHeight()/2, width, height);
            canvas.drawRect(backRectTop, rectPaint);
            canvas.drawRect(backRectLeft, rectPaint);
            canvas.drawRect(backRectright, rectPaint);
            canvas.drawRect(backRectbottom, rectPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size straight from the specs, so width and height are the size the parent
        // offered.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (lists == null || lists.isEmpty()) {
                    return true;
                }
                startX = x;
                startY = y;
                StickerBean sticker = null;
                // There is no break, so the last selected sticker in list order wins.
                for (StickerBean s : lists) {
                    if (s.getSelect()) {
                        sticker = s;
                    }
                }
                if (sticker != null) {
                    this.location = 0;
                    // Handle hits allow 20 pixels of slop beyond each box. The handles are tested
                    // before the body, so a handle that overlaps the body takes priority.
                    if (startX > (sticker.getRemoteDst().left) - 20 && startX < (sticker.getRemoteDst().right +20) && (startY > (sticker.getRemoteDst().top - 20)) && (startY < (sticker.getRemoteDst().bottom + 20))) {
                        this.location = 1;
                        tempSticker = sticker;
                    } else if (startX > (sticker.getDeleteDst().left - 20) && startX < (sticker.getDeleteDst().right + 20) && (startY > sticker.getDeleteDst().top - 20) && (startY < sticker.getDeleteDst().bottom + 20)) {
                        this.location = 2;
                        // Deleting selects the topmost remaining sticker and returns before
                        // position is updated.
                        lists.remove(sticker);
                        if (lists.size() > 0) {
                            lists.get(lists.size() - 1).setSelect(true);
                        }
                        invalidate();
                        return true;

                    } else if (startY > sticker.getRectF().top && startY < sticker.getRectF().bottom && startX > sticker.getRectF().left && startX < sticker.getRectF().right) {
                        this.location = 3;
                        tempSticker = sticker;
                    }
                    // A touch off the selected sticker selects the first sticker in list order
                    // whose box contains the point, which is the bottom-most of any that overlap.
                    // If none matches, location stays 0 and moves do nothing.
                    if (this.location == 0) {
                        for (StickerBean tempSticker : lists) {
                            if (startY > tempSticker.getRectF().top && startY < tempSticker.getRectF().bottom && startX > tempSticker.getRectF().left && startX < tempSticker.getRectF().right) {
                                this.location = 3;
                                sticker.setSelect(false);
                                tempSticker.setSelect(true);
                                this.tempSticker = tempSticker;
                                invalidate();
                                Log.e("123:", "===============:");
                                break;
                            }
                        }
                    }
                    position = lists.indexOf(tempSticker);
                    Log.e("123:", "location:" + location);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (location) {
                    case 3:
                        int moveX = (int) event.getX();
                        int moveY = (int) event.getY();
                        // Offsets are the total since touch-down and are added to tempSticker's
                        // touch-down geometry. Dragging 40px right and then 10px back leaves the
                        // sticker 30px right.
                        int offsetX = moveX - startX;
                        int offsetY = moveY - startY;
                        int cX = tempSticker.getCenterX() + offsetX;
                        int cY = tempSticker.getCenterY() + offsetY;
                        RectF rectF = new RectF(tempSticker.getRectF().left + offsetX, tempSticker.getRectF().top + offsetY, tempSticker.getRectF().right + offsetX, tempSticker.getRectF().bottom + offsetY);
                        Rect rect = new Rect(tempSticker.getRemoteDst().left + offsetX, tempSticker.getRemoteDst().top + offsetY, tempSticker.getRemoteDst().right + offsetX, tempSticker.getRemoteDst().bottom + offsetY);
                        // A new bean replaces the one at position, keeping its draw order.
                        // deleteDst is copied unchanged and recomputed on the next draw.
                        StickerBean s = new StickerBean();
                        s.setSelect(tempSticker.getSelect());
                        s.setResId(tempSticker.getResId());
                        s.setCenterX(cX);
                        s.setCenterY(cY);
                        s.setDegrees(tempSticker.getDegrees());
                        s.setBitmap(tempSticker.getBitmap());
                        s.setDeleteDst(tempSticker.getDeleteDst());
                        s.setRemoteDst(rect);
                        s.setRectF(rectF);
                        lists.remove(position);
                        lists.add(position, s);
                        invalidate();

                        break;
                    case 1:
                        moveX = (int) event.getX();
                        moveY = (int) event.getY();
                        // c is the finger's distance from the centre and b is the half-diagonal of
                        // the touch-down box, so c/b scales both half-extents alike. Example: a
                        // 200x100 box has b = sqrt(100² + 50²) ≈ 111.8; a finger 223.6px away
                        // gives aX = 200 and aY = 100, a 400x200 box.
                        double c = Math.sqrt((moveX - tempSticker.getCenterX()) * (moveX - tempSticker.getCenterX()) +
                                (moveY - tempSticker.getCenterY()) * (moveY - tempSticker.getCenterY()));
                        double b = Math.sqrt((tempSticker.getRectF().right / 2 - tempSticker.getRectF().left / 2) * (tempSticker.getRectF().right / 2 - tempSticker.getRectF().left / 2)
                                + (tempSticker.getRectF().bottom / 2 - tempSticker.getRectF().top / 2) * (tempSticker.getRectF().bottom / 2 - tempSticker.getRectF().top / 2));
                        int aX = (int) ((tempSticker.getRectF().right - tempSticker.getCenterX()) * c / b);
                        int aY = (int) ((tempSticker.getRectF().bottom - tempSticker.getCenterY()) * c / b);


                        // mD is the unsigned angle between the line from the centre to the scaled
                        // corner and the line from the centre to the finger. It replaces the
                        // sticker's degrees rather than adding to them.
                        int mD = (int) getRotate(tempSticker, tempSticker.getCenterX() + aX, tempSticker.getCenterY() + aY, moveX, moveY);
                        // The handle box is re-centred on the finger, so the handle follows the
                        // drag.
                        Rect m = new Rect(moveX - dp10, moveY - dp10, moveX + dp10, moveY + dp10);

                        //实际旋转的角度
                        RectF r = new RectF(tempSticker.getCenterX() - aX, tempSticker.getCenterY() - aY, tempSticker.getCenterX() + aX, tempSticker.getCenterY() + aY);
                        // acos only yields 0 to 180, so the sign comes from the finger's position:
                        // above the box or to the right of it makes the angle negative.
                        if (moveY < r.top) {
                            mD = -mD;
                        } else if (moveX > r.right) {
                            mD = -mD;
                        }

                        StickerBean s1 = new StickerBean();
                        s1.setSelect(tempSticker.getSelect());
                        s1.setResId(tempSticker.getResId());
                        s1.setCenterX(tempSticker.getCenterX());
                        s1.setCenterY(tempSticker.getCenterY());
                        s1.setDegrees(mD);
                        s1.setBitmap(tempSticker.getBitmap());
                        s1.setDeleteDst(tempSticker.getDeleteDst());
                        s1.setRemoteDst(m);
                        s1.setRectF(r);
                        lists.remove(position);
                        lists.add(position, s1);
                        Log.e("123:", "degrees:" + mD);
                        invalidate();
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:

                break;
        }

        return true;
    }

    /**
     * Applies the law of cosines to the triangle formed by the centre, (x, y) and (x1, y1): cos =
     * (b² + c² - a²) / (2bc). Rounding can push the value just past 1, which is clamped because
     * acos returns NaN there.
     */
    private double getRotate(StickerBean sticker, double x, double y, double x1, double y1) {
        double temp_y1 = (sticker.getCenterY() - y);
        double temp_x1 = (sticker.getCenterX() - x);
        double temp_y2 = (sticker.getCenterY() - y1);
        double temp_x2 = (sticker.getCenterX() - x1);
        double c = Math.hypot(temp_x1, temp_y1);
        Log.e("TAG", "c == " + c);
        double b = Math.hypot(temp_x2, temp_y2);
        Log.e("TAG", "b == " + b);
        double a = Math.hypot(x1 - x, y1 - y);
        Log.e("TAG", "a == " + a);
        double temp = (b * b + c * c - a * a) / (2 * b * c);
        Log.e("TAG", "cos == " + temp);
        if (temp >= 1) {
            temp = 1;
        }
        return Math.toDegrees(Math.acos(temp));
    }

    /**
     * Both branches give 2 * centerX - (rect.left + 10dp), the reflection of the handle box's
     * centre x; the split only changes the sign of the intermediate offset.
     */
    private int getdeleX(StickerBean mSticker, RectF rectF, Rect rect) {
        int offset;
        if (rect.left > mSticker.getCenterX()) {

            offset = (rect.left) - mSticker.getCenterX() + DensityUtil.dp2px(10);
            return mSticker.getCenterX() - offset;
        } else {
            offset = mSticker.getCenterX() - (rect.left) - DensityUtil.dp2px(10);
            return mSticker.getCenterX() + offset;
        }
    }

    /**
     * Same reflection on the y axis: 2 * centerY - (rect.top + 10dp).
     */
    private int getdeleY(StickerBean mSticker, RectF rectF, Rect rect) {
        int offset;
        if (rect.top > mSticker.getCenterY()) {

            offset = (rect.top) - mSticker.getCenterY() + DensityUtil.dp2px(10);
            return mSticker.getCenterY() - offset;
        } else {
            offset = mSticker.getCenterY() - (rect.top) - DensityUtil.dp2px(10);
            return mSticker.getCenterY() + offset;
        }
    }

    /**
     * Frees the picture bitmaps and nulls them. Afterwards onDraw skips the picture, and
     * getCropBitmap cannot be used until setImgUris runs again.
     */
    public void recycle() {
        if (bitmap1 != null) {
            bitmap1.recycle();
            bitmap1 = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (bp != null) {
            bp.recycle();
            bp = null;
        }

    }
}
