/*
 * Shows a picture fitted and centred inside the view and lets the user lay a text string over it
 * in a bordered box, with a corner handle that scales and rotates the box and a second handle that
 * deletes it. setImgUris scales the decoded file against the size recorded by onMeasure, so it has
 * to run after the view is measured; getCropBitmap later draws the text onto a copy of that scaled
 * image. onDraw builds the box (rectF) and rotate handle (remoteDst) around textCenterX/Y whenever
 * they are null, and clear() nulls them so the next draw rebuilds them at default size.
 * onTouchEvent reads and replaces that same shared state: a touch-down picks rotate, delete or
 * move, and each move event updates the box and asks for a redraw.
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

import java.util.ArrayList;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import unnamed.DensityUtil;

public class EditView extends View {

    /**
     * 画布的大小
     */
    public int width = 0;
    /**
     * Set from the measure specs in onMeasure; setImgUris and every centring step in onDraw and
     * getCropBitmap read them.
     */
    public int height = 0;

    /**
     * 原始图片对象
     * 原始大小
     */
    public Bitmap bp;

    /**
     * 缩放到当前 view 大小的图片
     */
    public Bitmap bitmap;

    /**
     * 画图片和图片外区域的画笔
     */
    public Paint rectPaint;

    /**
     * 文本框边框的 Paint
     */
    public Paint rectFPaint;
    /**
     * 文本的 Paint
     */
    public Paint textPaint;

    /**
     * 缩放后的图片在画布中居中时的边界
     */
    public int l;
    public int t;
    public int b;
    public int r;

    /**
     * 文本中心坐标
     */
    public int textCenterX = 0;
    /**
     * Both zero is read by setImgUris as not yet placed, so the first image load puts the text at
     * the image centre and later loads keep wherever the user moved it.
     */
    public int textCenterY = 0;

    /**
     * 图片在画布中的水平和垂直的 margin
     */
    public int margin;

    /**
     * 文字大小与文本框高度
     */
    public int defSize;
    public int defHeight;
    /**
     * Text size at rotate touch-down; each rotate move scales from this baseline rather than from
     * the previous move's size, so scaling does not compound.
     */
    public int tempSize;
    /**
     * 旋转角度
     */
    public int degrees = 0;

    public ArrayList<Bitmap> bitmaps;

    /**
     * 文本框的矩形
     */
    public RectF rectF;
    /**
     * Box as it was at rotate touch-down. Every move assigns a new RectF to rectF, so this
     * reference keeps the original box for the whole gesture.
     */
    public RectF tempRectF;
    /**
     * Handle bounds in unrotated view coordinates; remoteDst persists across draws, while
     * deleteDst is recomputed on every draw from remoteDst.
     */
    public Rect remoteDst;
    public Rect deleteDst;

    /**
     * 资源图像
     * 的 bitmap
     */

    public Bitmap deleteBitmap;
    public Bitmap remoteBitmap;
    public Bitmap bitmap1;
    /**
     * Half the side of the rotate handle square, which is re-centred on the finger during a rotate
     * drag.
     */
    public int dp10 = 0;
    public int startX;
    public int startY;

    /**
     * location 0 代表 没有移动
     * location 1 代表 旋转
     * location 2 代表 删除
     * location 3 代表 移动
     */
    public int location = 0;
    /**
     * Distance from the box centre to a box corner at rotate touch-down; the finger's current
     * distance divided by this gives the scale factor.
     */
    public double startRadio = 0;

    public int editType = 1;

    /**
     * 文字的内容
     */
    public String content = "";
    public String colorStr = "#ffffff";

    public EditView(final Context context) {
        this(context, null);
    }

    public EditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Resets size and rotation and drops the box and rotate handle so onDraw rebuilds both around
     * the current text centre; the text centre and content are left as they are.
     */
    private void clear() {
        defHeight = DensityUtil.dp2px(50);
        defSize = defHeight / 2;
        rectF = null;
        remoteDst = null;
        degrees = 0;
    }

    /**
     * rectPaint both draws the image and paints the background bands outside it; textPaint is
     * centre-aligned, so the x passed to drawText is the middle of the text.
     */
    private void initPaint() {
        this.rectPaint = new Paint();
        this.rectPaint.setColor(Color.parseColor("#f5f5f5"));
        this.rectPaint.setAntiAlias(true);
        this.rectPaint.setStyle(Paint.Style.FILL);

        this.rectFPaint = new Paint();
        this.rectFPaint.setColor(Color.parseColor("#FFFFFF"));
        this.rectFPaint.setStrokeWidth(DensityUtil.dp2px(2));
        this.rectFPaint.setAntiAlias(true);
        this.rectFPaint.setStyle(Paint.Style.STROKE);

        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        this.margin = DensityUtil.dp2px(10);
        this.defHeight = DensityUtil.dp2px(50);
        this.defSize = defHeight / 2;
        this.dp10 = DensityUtil.dp2px(10);

        this.deleteBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.iv_edit_delect);
        this.remoteBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.iv_edit_remote);

    }

    public void clearAll() {
        content = "";
        clear();
        invalidate();
    }

    @NonNull
    public Bitmap getCropBitmap() {
        // Drawing goes into a mutable copy of the scaled bitmap, so the image this view shows keeps
        // no text and repeated calls do not stack the text again.
        final Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(out);
        canvas.save();
        // left and top are the image's offset in the view, so subtracting them moves the text
        // centre into bitmap coordinates. Only the text is drawn, not its border or handles.
        int left = width / 2 - bitmap.getWidth() / 2;
        int top = height / 2 - bitmap.getHeight() / 2;
        canvas.rotate(degrees, textCenterX - left, textCenterY - top);


        textPaint.setTextSize(defSize);
        final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // top is negative and bottom positive, so subtracting half their sum moves the baseline
        // down until the glyphs sit centred; with top -30 and bottom 8 the baseline lands 11 px
        // below the centre.
        final float fontTotalHeight = fontMetrics.top + fontMetrics.bottom;
        final int y = (int) ((textCenterY - top) - fontTotalHeight / 2);
        canvas.drawText(content, textCenterX - left, y, textPaint);

        canvas.restore();
        return out;
    }

    public String getText() {
        return content;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, width / 2 - bitmap.getWidth() / 2, height / 2 - bitmap.getHeight() / 2, rectPaint);
        }

        if (content != null && !content.isEmpty()) {

            canvas.save();
            // Only the box and text are rotated; the handles are drawn after restore, upright at
            // unrotated positions, which is also where onTouchEvent hit-tests them.
            canvas.rotate(degrees, textCenterX, textCenterY);

            textPaint.setTextSize(defSize);
            Rect rect1 = new Rect();
            textPaint.getTextBounds(content, 0, content.length(), rect1);
            int textWidth = rect1.width();
            int textHeight = rect1.height();

            // Built only when null: text width plus 25 dp padding on each side, defHeight tall,
            // centred on the text centre. Once built it is not refitted, so moves and rotations
            // keep its size.
            if (rectF == null) {
                rectF = new RectF(textCenterX - textWidth / 2 - DensityUtil.dp2px(25), textCenterY - defHeight / 2, textCenterX + textWidth / 2 + DensityUtil.dp2px(25), textCenterY + defHeight / 2);
            }

            canvas.drawRoundRect(rectF, DensityUtil.dp2px(4), DensityUtil.dp2px(4), rectFPaint);

            final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            final float fontTotalHeight = fontMetrics.top + fontMetrics.bottom;
            // Same baseline centring as getCropBitmap; rectF stays symmetric about the text
            // centre, so the view and the exported bitmap place the text alike.
            final int y = (int) ((rectF.centerY()) - fontTotalHeight / 2);
            canvas.drawText(content, rectF.centerX(), y, textPaint);
            canvas.restore();

            int scaleWidth = remoteBitmap.getWidth();
            int scaleHeight = remoteBitmap.getHeight();
            Rect src1 = new Rect(0, 0, scaleWidth, scaleHeight);
            // Rotate handle: a 20 dp square centred on the box's unrotated bottom-right corner.
            if (remoteDst == null) {
                remoteDst = new Rect((int) (rectF.right - DensityUtil.dp2px(10)), (int) (rectF.bottom - DensityUtil.dp2px(10)), (int) (rectF.right + DensityUtil.dp2px(10)), (int) (rectF.bottom + DensityUtil.dp2px(10)));
            }

            canvas.drawBitmap(remoteBitmap, src1, remoteDst, rectPaint);

            final double sqy = Math.sqrt((rectF.right / 2 - rectF.left / 2) * (rectF.right / 2 - rectF.left / 2) + (rectF.bottom / 2 - rectF.top / 2) * (rectF.bottom / 2 - rectF.top / 2));

            int deleteWidth = deleteBitmap.getWidth();
            int deleteHeight = deleteBitmap.getHeight();
            Rect src = new Rect(0, 0, deleteWidth, deleteHeight);
            // The delete handle sits at the rotate handle's centre mirrored through the text
            // centre, that is, at the opposite corner.
            int deleX = getdeleX(rectF, remoteDst);
            int deleY = getdeleY(rectF, remoteDst);
            deleteDst = new Rect(deleX - DensityUtil.dp2px(10), deleY - DensityUtil.dp2px(10), deleX + DensityUtil.dp2px(10), deleY + DensityUtil.dp2px(10));

            canvas.drawBitmap(deleteBitmap, src, deleteDst, rectPaint);

            // 盖住图片以外的区域
            if (this.bitmap == null) {
                // With no image there is nothing to mask, and this is the last step of the draw.
                return;
            }
            // These four bands repaint everything outside the centred image in the background
            // colour, hiding any part of the box, text or handles that strays off the picture;
            // they are painted only while text is shown.
            final Rect rect1top = new Rect(0, 0, width, (height / 2 - this.bitmap.getHeight() / 2));
            final Rect rect1left = new Rect(0, 0, width / 2 - this.bitmap.getWidth() / 2, height);
            final Rect rect1right = new Rect(width / 2 + this.bitmap.getWidth() / 2, 0, width, height);
            final Rect rect1bottom = new Rect(0, height / 2 + this.bitmap.getHeight() / 2, width, height);
            canvas.drawRect(rect1top, rectPaint);
            canvas.drawRect(rect1left, rectPaint);
            canvas.drawRect(rect1right, rectPaint);
            canvas.drawRect(rect1bottom, rectPaint);
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are stored whatever measure mode they carry.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int curX = (int) event.getX();
        int curY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Both exist only after a draw with non-empty text, so before that a touch does
                // nothing yet is still consumed by the final return.
                if (remoteDst == null || rectF == null) {
                    break;
                }

                // Hit tests below use a 20 px slop around each handle and ignore rotation; rotate
                // is tested first, so it wins where areas overlap, and location stays 0 when
                // nothing matches.
                startX = curX;
                startY = curY;
                location = 0;

                // 旋转按钮
                if (startX > remoteDst.left - 20 && startX < remoteDst.right + 20 && startY > remoteDst.top - 20 && startY < remoteDst.bottom + 20) {
                    location = 1;
                    // Half-diagonal of the box: a 300x150 box gives sqrt(150² + 75²) ≈ 167.7.
                    startRadio = Math.sqrt((rectF.right / 2 - rectF.left / 2) * (rectF.right / 2 - rectF.left / 2) + (rectF.bottom / 2 - rectF.top / 2) * (rectF.bottom / 2 - rectF.top / 2));

                    tempRectF = rectF;
                    tempSize = defSize;

                    return true;
                }

                // 删除按钮
                if (startX > deleteDst.left - 20 && startX < deleteDst.right + 20 && startY > deleteDst.top - 20 && startY < deleteDst.bottom + 20) {
                    // Deleting empties the text and resets the box, so the next setText starts
                    // from default size at the same centre.
                    location = 2;
                    content = "";
                    clear();
                    invalidate();
                    return true;
                }

                // Move is grabbed only inside a square as wide as the box is tall, centred on the
                // text, not across the full box width.
                if (startY > rectF.top && startY < rectF.bottom) {
                    if (startX > textCenterX - (rectF.bottom - rectF.top) / 2 && startX < textCenterX + (rectF.bottom - rectF.top) / 2) {
                        location = 3;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (location == 1) {
                    // The scale factor is this distance over startRadio: startRadio 100 and a
                    // finger at 150 give 1.5, so a 300x150 box becomes 450x225 and size 60 becomes
                    // 90.
                    final double sqy = Math.sqrt((curX - textCenterX) * (curX - textCenterX) + (curY - textCenterY) * (curY - textCenterY));

                    int dRight = (int) ((tempRectF.right - textCenterX) * sqy / startRadio);
                    int dBottom = (int) ((tempRectF.bottom - textCenterY) * sqy / startRadio);

                    // Angle at the text centre between the scaled, unrotated bottom-right corner
                    // and the finger.
                    int rotate = (int) getRotate(textCenterX + dRight, textCenterY + dBottom, curX, curY);

                    int newSize = (int) (tempSize * sqy / startRadio);
                    // Below 8 dp the whole event is ignored, leaving box, handle and angle at
                    // their last accepted values.
                    if (newSize < DensityUtil.dp2px(8)) {
                        return true;
                    }
                    defSize = newSize;

                    remoteDst = new Rect(curX - dp10, curY - dp10, curX + dp10, curY + dp10);
                    rectF = new RectF(textCenterX - dRight, textCenterY - dBottom, textCenterX + dRight, textCenterY + dBottom);
                    // acos only yields 0 to 180 degrees, so the side of the box the finger is on
                    // supplies the sign passed to canvas.rotate.
                    if (curY < rectF.top || curX > rectF.right) {
                        this.degrees = -rotate;
                    } else {
                        this.degrees = rotate;
                    }

                    Log.e("123:", "degrees:" + degrees);

                    invalidate();
                } else if (location == 3) {
                    int tempX = (int) event.getX();
                    int tempY = (int) event.getY();
                    // The text centre jumps to the finger rather than keeping the offset from
                    // touch-down; box and rotate handle shift by the same delta, so a centre at
                    // 500 and a finger at 520 moves all three by 20.
                    int dX = tempX - textCenterX;
                    int dY = tempY - textCenterY;

                    textCenterX = textCenterX + dX;
                    textCenterY = textCenterY + dY;

                    rectF = new RectF(rectF.left + dX, rectF.top + dY, rectF.right + dX, rectF.bottom + dY);
                    remoteDst = new Rect(remoteDst.left + dX, remoteDst.top + dY, remoteDst.right + dX, remoteDst.bottom + dY);

                    invalidate();
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * 以文本中心为顶点，用余弦定理求点 p 与点 q 之间的夹角（角度）
     */
    private double getRotate(double px, double py, double qx, double qy) {
        // c, b and a are the triangle's sides: centre to p, centre to q, and p to q.
        double c = Math.hypot(textCenterX - px, textCenterY - py);
        Log.e("TAG", "c == " + c);
        double b = Math.hypot(textCenterX - qx, textCenterY - qy);
        Log.e("TAG", "b == " + b);
        double a = Math.hypot(qx - px, qy - py);
        Log.e("TAG", "a == " + a);
        // 余弦定理求夹角的余弦
        double cos = (b * b + c * c - a * a) / (2 * b * c);
        Log.e("TAG", "cos == " + cos);
        // Rounding can push cos just above 1 when the two points lie in the same direction;
        // capping it at 1 keeps acos from returning NaN.
        double aCos = Math.acos(cos >= 1 ? 1 : cos);
        return Math.toDegrees(aCos);
    }

    /**
     * 删除按钮中心的 X 坐标，与旋转按钮关于文本中心对称
     */
    private int getdeleX(RectF rect1, Rect rect) {
        // remoteDst is 20 dp wide, so left plus 10 dp is its centre; whichever branch runs, the
        // result is 2·textCenterX minus that centre, so centre 500 and handle centre 600 give 400.
        int dX = 0;
        if (rect.left > textCenterX) {
            int dx1 = rect.left + DensityUtil.dp2px(10) - textCenterX;
            dX = textCenterX - dx1;
        } else {
            int dx1 = DensityUtil.dp2px(10) + rect.left - textCenterX;
            dX = textCenterX - dx1;
        }
        return dX;
    }

    /**
     * 删除按钮中心的 Y 坐标，与旋转按钮关于文本中心对称
     */
    private int getdeleY(RectF rect1, Rect rect) {
        // Same mirroring on the vertical axis, using the handle's top plus 10 dp as its centre.
        int dY = 0;
        if (rect.top > textCenterY) {
            int dy1 = rect.top + DensityUtil.dp2px(10) - textCenterY;
            dY = textCenterY - dy1;
        } else {
            int dy1 = DensityUtil.dp2px(10) + rect.top - textCenterY;
            dY = textCenterY - dy1;
        }
        return dY;
    }

    /**
     * Recycle the bitmap to save system resources
     */
    public void recycle() {
        // Afterwards bitmap is null, so onDraw skips the image and getCropBitmap needs setImgUris
        // to run again first.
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


        if (this.bitmaps != null) {
            bitmaps.clear();
            bitmaps = null;
        }
    }

    public void setEditType(final int editType) {
        this.editType = editType;
    }

    public void setImgUris(@Nullable String uri1) {
        Log.e("123:。。。", "width:" + width + "===height:" + height);

        // A null or empty path, or a file that fails to decode, leaves the current image as it
        // was.
        if (null != uri1 && uri1.length() != 0) {
            this.bp = BitmapFactory.decodeFile(uri1);

            if (bp != null && bp.getWidth() > 0 && bp.getHeight() > 0) {
                int bpWidth = bp.getWidth();
                int bpHeight = bp.getHeight();
                // Fit inside the view minus a margin on each side: a 1080x1920 view with a 30 px
                // margin and a 2000x3000 image gives 0.51 and 0.62, so 0.51 and a 1020x1530
                // bitmap.
                double ratioW = 1.0 * (width - margin * 2) / bpWidth;
                double ratioH = 1.0 * (height - margin * 2) / bpHeight;
                double ratio = Math.min(ratioW, ratioH);
                this.bitmap = Bitmap.createScaledBitmap(bp, (int) (bpWidth * ratio), (int) (bpHeight * ratio), true).copy(Bitmap.Config.ARGB_8888, true);

                // The same centred offsets onDraw uses when drawing the image.
                this.t = height / 2 - bitmap.getHeight() / 2;
                this.b = height / 2 + bitmap.getHeight() / 2;
                this.l = width / 2 - bitmap.getWidth() / 2;
                this.r = width / 2 + bitmap.getWidth() / 2;

                if (this.textCenterX == 0 && this.textCenterY == 0) {
                    textCenterX = (r - l) / 2 + l;
                    textCenterY = (b - t) / 2 + t;
                }
                invalidate();
            }
        }
    }

    public void setText(@NonNull final String text) {
        // The stored colour is reapplied, and clear() drops the old box so the next draw fits a
        // new one to this text's width.
        this.textPaint.setColor(Color.parseColor(colorStr));
        this.content = text;
        clear();
        invalidate();
    }

    public void setTextColor(@Nullable final String currentColorStr) {
        // parseColor throws on an unrecognised string before colorStr is overwritten, so colorStr
        // always holds a value that parsed. A null colour keeps the previous one.
        if (currentColorStr == null) {
            return;
        }
        this.textPaint.setColor(Color.parseColor(currentColorStr));
        this.colorStr = currentColorStr;
        invalidate();
    }
}
