/*
 * Draws a book-cover thumbnail: a bitmap, or the generic bitmap of its image type when none is
 * given, inset by THUMB_PADDING_XY on each side, with an optional shelf shadow or nine-patch frame
 * drawn behind it. The factories lead to the private constructor, which runs BadgeResources.init
 * and then setBitmap. setBitmap can scale the bitmap to fit the requested size and crop one that
 * is too tall, then sets the bounds to the bitmap plus padding. setBounds keeps mWidth and mHeight
 * equal to the bounds size, and draw places the bitmap from the bottom-right of that size. Alpha
 * and color filters use copy-on-write paints, and sub-stack copies share the source's bitmap.
 */
package com.bn.nook.drawable;

import static com.bn.nook.drawable.BadgeResources.THUMB_PADDING_XY;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import com.bn.nook.widget.ProductView;

public class ThumbDrawable extends Drawable {

    private static final String TAG = ThumbDrawable.class.getSimpleName();

    private static final boolean LOCAL_DEBUG = false;
    
    /**
     * Maximum height-to-width ratios; resized thumbnails taller than this are cropped
     * at the bottom.
     */
    
    private static final float MAX_RATIO_NEWSPAPER = 1.3f;
    /**
     * Example: a 100x200 product cover has a ratio of 2.0, which is over 1.5, so it is cut to its
     * top 150 rows. A newspaper of the same size would be cut to 130 rows.
     */
    private static final float MAX_RATIO_PRODUCT = 1.5f;

    /**
     * Shared by every instance. setAlpha and setColorFilter copy it before changing anything, so
     * the static paint itself never changes.
     */
    private static final Paint sUnmodifiablePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Paint mCurrentPaint = sUnmodifiablePaint;
    private Bitmap mBitmap;
    /**
     * Bounds size including padding, not bitmap size; both intrinsic size getters return these.
     */
    private int mWidth;
    private int mHeight;
    private int mShadowType;
    /**
     * Scratch rect reused by draw; it first holds the nine-patch padding, then the shelf shadow's
     * target rect.
     */
    private Rect tempDrawingRect = new Rect();
    private boolean mIsGeneric;
    private boolean mSubStack;

    public static ThumbDrawable createResized(Context context, Bitmap bitmap, int width, int height, BadgeInfo.ImageType imageType) {
        return new ThumbDrawable(context, bitmap, width, height, imageType, true);
    }
    
    public static ThumbDrawable createUnaltered(Context context, Bitmap bitmap, int width, int height, BadgeInfo.ImageType imageType) {
        return new ThumbDrawable(context, bitmap, width, height, imageType, false);
    }
    
    /**
     * The null bitmap makes the constructor take imageType's generic bitmap and mark the thumb
     * generic.
     */
    public static ThumbDrawable createResizedGeneric(Context context, int width, int height, BadgeInfo.ImageType imageType) {
        return new ThumbDrawable(context, null, width, height, imageType, true);
    }
    
    /**
     * Marks the thumb generic even when a real bitmap is passed.
     */
    public static ThumbDrawable createUnalteredGeneric(Context context, Bitmap bitmap, int width, int height, BadgeInfo.ImageType imageType){
        ThumbDrawable thumb = createUnaltered(context, bitmap, width, height, imageType);
        thumb.mIsGeneric = true;
        return thumb;
    }
    
    /**
     * The copy is shifted up and left in draw and darkened through sDarkenFilter.
     */
    public static ThumbDrawable createSubStackCopy(ThumbDrawable thumbDrawable){
        ThumbDrawable thumb = new ThumbDrawable(thumbDrawable);
        thumb.mSubStack = true;
        thumb.setColorFilter(BadgeResources.sDarkenFilter);
        return thumb;
    }
    
    private ThumbDrawable(Context context, Bitmap bitmap, int width, int height, BadgeInfo.ImageType imageType, boolean sizeToFit) {
        super();
        // Runs before setBitmap so the shared resources, including the generic bitmaps that init
        // loads, exist before setBitmap and draw read them.
        BadgeResources.init(context);
        if (bitmap == null) {
            mIsGeneric = true;
        }
        setBitmap(bitmap, width, height, imageType, sizeToFit);
    }
    
    /**
     * Shares the source's bitmap object and its current Paint object; mSubStack is not copied, so
     * a copy starts unshifted.
     */
    private ThumbDrawable(ThumbDrawable copy){
        super();
        mBitmap = copy.mBitmap;
        mWidth = copy.mWidth;
        mHeight = copy.mHeight;
        mShadowType = copy.mShadowType;
        mCurrentPaint = copy.mCurrentPaint;
        mIsGeneric = copy.mIsGeneric;
    }

    /**
     * Needs a non-null bitmap from either the argument or imageType.getGenericBitmap(). With
     * sizeToFit false, width and height are ignored and the bitmap keeps its own size.
     */
    private void setBitmap(Bitmap bitmap, int width, int height, BadgeInfo.ImageType imageType, boolean sizeToFit) {
        mBitmap = bitmap != null ? bitmap : imageType.getGenericBitmap();
        if (sizeToFit) {
            // Scale to fit, then crop covers that are too tall
            mBitmap = scaleBitmap(mBitmap, width, height);
            // Screenshots are scaled but never cropped.
            if (imageType != BadgeInfo.ImageType.SCREENSHOT){
                int h = mBitmap.getHeight();
                int w = mBitmap.getWidth();
                float maxRatio = imageType == BadgeInfo.ImageType.ENEWSPAPER ? MAX_RATIO_NEWSPAPER : MAX_RATIO_PRODUCT;
                if (h / (float) w > maxRatio){
                    h = (int)Math.floor(w * maxRatio);
                    mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h);
                }
            }
        }
        // These interim values are overwritten by the setBounds override just below, which leaves
        // them equal to the bitmap size plus 2 * THUMB_PADDING_XY.
        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
        setBounds(0, 0, mWidth + 2 * THUMB_PADDING_XY, mHeight + 2 * THUMB_PADDING_XY);
    }

    public ThumbDrawable setShadowType(int shadowType) {
        if (shadowType != mShadowType) {
            mShadowType = shadowType;
            invalidateSelf();
        }
        return this;
    }

    /**
     * Uniform scale into the box left after removing the padding, so the image can shrink or grow.
     * Example: width 130 and height 230 leave 100x200; a 200x300 bitmap gets min(0.5, 0.667) = 0.5
     * and becomes 100x150.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float scale = Math.min((float) (width - 2 * THUMB_PADDING_XY) / bitmapWidth, 
                (float) (height - 2 * THUMB_PADDING_XY) / bitmapHeight);
        // Clamped to 1 because a box of THUMB_PADDING_XY * 2 or less gives a scale of zero or
        // less, and createScaledBitmap needs positive sizes.
        int scaledWidth = Math.max(1, (int)(bitmapWidth * scale));
        int scaledHeight = Math.max(1, (int)(bitmapHeight * scale));
        
        // When the size does not change, the same bitmap is returned and no copy is made.
        return (scaledWidth == bitmapWidth && scaledHeight == bitmapHeight) ? bitmap
                : Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true /*filter*/);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // Keeps the intrinsic size in step with whatever bounds a container assigns.
        mWidth = right - left;
        mHeight = bottom - top;
    }
    
    public boolean isGeneric(){
        return mIsGeneric;
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so nothing is drawn at all, not even the shadow.
        if (mBitmap.isRecycled()) {
            Log.w(TAG, "Bitmap has already been recycled!!!!!!!!!!!");
        } else {
            canvas.save();
            // Shifts the whole sub-stack copy up and left by THUMB_PADDING_XY and half of it.
            if (mSubStack){
                canvas.translate(-THUMB_PADDING_XY, -THUMB_PADDING_XY / 2f);
            }
            // Stretches the shared shadow bitmap under the cover. Example: mWidth 130 gives w2 =
            // (115 * 1.25) = 143, x = (143 - 130 - 15) / 2 = -1, so the rect spans -14 to 114
            // horizontally, starting at mHeight.
            if (mShadowType == ProductView.SHADOW_TYPE_SHELF) {
                int w = BadgeResources.sShadowBitmap.getWidth();
                int h = BadgeResources.sShadowBitmap.getHeight();
                int x = THUMB_PADDING_XY;
                int y = mHeight;
                int w2 = Float.valueOf((mWidth - THUMB_PADDING_XY) * 1.25f).intValue();
                x = (w2 - mWidth - THUMB_PADDING_XY) / 2;
                
                tempDrawingRect.set(-x - THUMB_PADDING_XY, y, mWidth + x - THUMB_PADDING_XY, y + h);
                canvas.save();
                // Fixed offset applied to the shadow only; the nested save and restore keep it off
                // the cover bitmap.
                canvas.translate(15, -19);
                canvas.drawBitmap(BadgeResources.sShadowBitmap, null, tempDrawingRect, mCurrentPaint);
                canvas.restore();
            } else {
                NinePatchDrawable shadow = null;
                switch(mShadowType){
                    case ProductView.SHADOW_TYPE_BOX:
                        shadow = BadgeResources.sDropShadowBoxNinePatch;
                        break;
                    case ProductView.SHADOW_TYPE_STACK:
                        shadow = BadgeResources.sStackNinePatch;
                        break;
                    case ProductView.SHADOW_TYPE_BORDER:
                        shadow = BadgeResources.sBorderNinePatch;
                        break;
                    case ProductView.SHADOW_TYPE_GRAYFRAME:
                        shadow = BadgeResources.sGrayFrameNinePatch;
                        break;
                    case ProductView.SHADOW_TYPE_LARGE_GRAYFRAME:
                        shadow = BadgeResources.sLargeGrayFrameNinePatch;
                        break;
                    default:
                }
                // Grows the frame by its own padding around the bitmap area at (THUMB_PADDING_XY,
                // THUMB_PADDING_XY), so the frame's content area lines up with the image. The
                // frame is drawn with its own paint, so this thumb's alpha and color filter do not
                // reach it. Unknown shadow types draw no frame.
                if (shadow != null) {
                    shadow.getPadding(tempDrawingRect);
                    shadow.setBounds(THUMB_PADDING_XY - tempDrawingRect.left, THUMB_PADDING_XY
                            - tempDrawingRect.top, mBitmap.getWidth() + THUMB_PADDING_XY
                            + tempDrawingRect.right, mBitmap.getHeight() + THUMB_PADDING_XY
                            + tempDrawingRect.bottom);
                    shadow.draw(canvas);
                }
            }
            // Anchors the bitmap THUMB_PADDING_XY in from the right and bottom of mWidth x
            // mHeight, measured from the canvas origin. Space added to the bounds beyond the
            // initial size therefore goes to the left and top.
            canvas.drawBitmap(mBitmap, mWidth - (mBitmap.getWidth() + THUMB_PADDING_XY), mHeight
                    - (mBitmap.getHeight() + THUMB_PADDING_XY), mCurrentPaint);
            canvas.restore();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        // The first change gives this instance its own Paint; later calls change that Paint in
        // place.
        if (mCurrentPaint == sUnmodifiablePaint) {
            mCurrentPaint = new Paint(sUnmodifiablePaint);
        }

        mCurrentPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mCurrentPaint == sUnmodifiablePaint) {
            mCurrentPaint = new Paint(sUnmodifiablePaint);
        }

        mCurrentPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }
}
