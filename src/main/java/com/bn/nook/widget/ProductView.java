/*
 * Shows a product's cover thumbnail inside a FrameLayout and layers on top of it a badge overlay,
 * an optional status button, a subtitle, a download progress bar and a magnifier icon.
 * setBadgeInfo drives the view. It attaches or removes the progress bar, sets the subtitle, points
 * the shared purchase/download/install manager's callback at the product, then calls updateImage.
 * updateImage asks the shared ThumbCache for one thumb, or two for a stack, and setImageDrawable
 * installs the result and toggles the magnifier. The drawable dimensions choose the small or large
 * image URL and the requested size. onMeasure and onLayout shift the thumb up by
 * computeThumbOffset and place the other children relative to it. A click while the magnifier
 * shows opens a dialog holding a second ProductView with the full cover.
 */
package com.bn.nook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeDrawable;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.drawable.BadgeResources;
import com.bn.nook.drawable.ThumbDrawable;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallCallback;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ThumbCache;
import com.bn.nook.util.Usage;
import com.lorvoro.commonui.R;

/**
 * A unique view element that can be used in book lists and such to show a
 * product's thumb.
 */
public final class ProductView extends FrameLayout {
    private static final String TAG = ProductView.class.getSimpleName();
    private static final boolean LOCAL_DEBUG = false;

    /**
     * Height in pixels of the download progress bar, and also the inset onLayout applies on every
     * side when the bar sits over a large thumb.
     */
    private static final int DL_PROGRESS_HEIGHT = 20;

    /**
     * Shared by all instances; each view registers its own mPdiCallback with it from setBadgeInfo.
     */
    private static PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager.getInstance();

    /**
     * Static, so each constructor overwrites it with the status text size of its freshly inflated
     * layout; updateStatusAndSubtitle scales the status text from this base.
     */
    private static float sNormalStatusFontSize;

    /**
     * Drawable widths below this value get a smaller status button.
     */
    public static final int SMALL_LIMIT_DIMEN = 100;
    /**
     * Limits used by getBestUrlForSize: the large URL is chosen only when width is above 154 and
     * height is above 202, so a 160x200 drawable still gets the small URL.
     */
    private static final int THUMB_SIZE_LIMIT_WIDTH = 154;
    private static final int THUMB_SIZE_LIMIT_HEIGHT = 202;

    /**
     * Values stored in mShadowType and handed to ThumbDrawable.setShadowType as thumbs arrive;
     * init maps the XML shadowType strings onto them.
     */
    public static final int SHADOW_TYPE_NONE = 0;
    public static final int SHADOW_TYPE_BOX = 1;    // black border around thumb
    public static final int SHADOW_TYPE_SHELF = 2;  // under the thumb
    public static final int SHADOW_TYPE_STACK = 3;  // under and to the side
    public static final int SHADOW_TYPE_BORDER = 4; // thin line border around thumb
    public static final int SHADOW_TYPE_GRAYFRAME = 5;  // gray border around thumb
    public static final int SHADOW_TYPE_LARGE_GRAYFRAME = 6;  // large gray border around thumb

    /**
     * NONE also blanks the subtitle text in setBadgeInfo and drops the subtitle-height term from
     * computeThumbOffset.
     */
    public static final int SUBTITLE_STYLE_NONE = 0;    // no subtitle is shown
    public static final int SUBTITLE_STYLE_LIGHT = 1;   // dark text for bright backgrounds
    public static final int SUBTITLE_STYLE_DARK = 2;    // white text for dark backgrounds

    private BadgeInfo mBadgeInfo;
    private ImageThumbListener mImageThumbListener;
    /**
     * Field initializers run after the super constructor, so getContext() is already usable here.
     */
    private ThumbCache mThumbCache = ThumbCache.getInstance(getContext());
    /**
     * Callback of the most recent thumb request; updateImage cancels it before issuing a new one.
     */
    private ThumbCache.ThumbRequestCallback mThumbCallback;
    
    private int mSubtitlePadding;
    private int mDrawableWidth;
    private int mDrawableHeight;
    private int mDefaultShadowType = SHADOW_TYPE_NONE;
    /**
     * Both start at NONE; the default is what resetShadowType returns to.
     */
    private int mShadowType = mDefaultShadowType;
    private int mSubtitleStyle;

    /**
     * Kept so an open dialog can be dismissed when a new one is opened or when this view leaves
     * its window.
     */
    private Dialog mMagnifiedProductViewDialog;
    
    private final TextView mSubtitle;
    private final TextView mStatusButton;
    /**
     * Original status button padding, captured once, so every small-size pass halves the original
     * values rather than the already halved ones.
     */
    private Rect mStatusPadding;
    private final ImageView mBadgeView;
    private final ProportionalScalingImageView mThumbView;

    private final ProductDownloadProgressBar mDownloadProgress;
    private final PurchaseDownloadInstallCallback mPdiCallback;
    private ImageView mMagnifier;
    /**
     * True when the XML width or height is not a positive size; onMeasure then adds the thumb
     * offset to the measured height.
     */
    private boolean mWrapContent;
    /**
     * When true, a quick swap clears the thumb to nothing instead of the generic cover while the
     * real thumb loads.
     */
    private boolean blankWhileLoading;

    /**
     * A callback to be notified when the ProductView image is changed.  This
     * will be set and unset when the image drawable is set or cleared.  Note
     * that this only applies when a new image drawable is set or cleared.  An
     * update of the image resource will not cause this listener to be notified.
     */
    public interface ImageThumbListener {
        void onImageDrawableSet();
        void onImageDrawableCleared();
    }

    /**
     * Programmatic constructor: dimensions are set before init, and init with null attrs leaves
     * them alone. setBadgeInfo then starts the first image load.
     */
    public ProductView(Context context, BadgeInfo badge, int width, int height) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.product_view, this, true);

        mThumbView    = (ProportionalScalingImageView) findViewById(R.id.thumb);
        mBadgeView    = (ImageView) findViewById(R.id.badge);
        mSubtitle     = (TextView) findViewById(R.id.subtitle);
        mStatusButton = (TextView) findViewById(R.id.status);
        // Pixel size from the inflated layout, read before any small-size scaling can change it.
        sNormalStatusFontSize = mStatusButton.getTextSize();
                
        mDownloadProgress = new ProductDownloadProgressBar(getContext());
        // Ignores the arguments and re-reads the current status from mBadgeInfo, so any reported
        // change simply refreshes the button and subtitle.
        mPdiCallback = new PurchaseDownloadInstallCallback() {
            @Override
            public void onStateChanged(String ean, PdiState state) {
                updateStatusAndSubtitle();
            }
        };

        setDrawableDimensions(width, height);
        init(context, null);

        // explicitly set style before setting info so that we can apply styles
        // after updating data

        setBadgeInfo(badge);
    }

    /**
     * XML constructor: dimensions come from attributes in init, and with no BadgeInfo yet the
     * generic ebook thumb is shown.
     */
    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.product_view, this, true);

        mThumbView    = (ProportionalScalingImageView) findViewById(R.id.thumb);
        mBadgeView    = (ImageView) findViewById(R.id.badge);
        mSubtitle     = (TextView) findViewById(R.id.subtitle);
        mStatusButton = (TextView) findViewById(R.id.status);
        sNormalStatusFontSize = mStatusButton.getTextSize();
                
        mDownloadProgress = new ProductDownloadProgressBar(getContext());
        mPdiCallback = new PurchaseDownloadInstallCallback() {
            @Override
            public void onStateChanged(String ean, PdiState state) {
                updateStatusAndSubtitle();
            }
        };

        init(context, attrs);
        setImageDrawableToGeneric();
    }

    /**
     * Applies the styleable attributes. With null attrs obtainStyledAttributes yields only
     * defaults, so just subtitle style, shadow and gravity are applied.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProductView);

        if (attrs != null) {
            // only attempt to set dimensions on the view if width/height are
            // specified in the xml, otherwise it's possible to erase the
            // dimensions if someone has set them before setting a BadgeInfo
            int width = a.getLayoutDimension(R.styleable.ProductView_android_layout_width, "layout_width");
            int height = a.getLayoutDimension(R.styleable.ProductView_android_layout_height, "layout_height");
            // match_parent and wrap_content come back as the negative constants -1 and -2, so
            // either one switches to wrap mode and the drawableWidth/drawableHeight attributes,
            // defaulting to 0.
            if (width <= 0 || height <= 0) {
                // wrap_content: fall back to the thumb width/height attributes
                mWrapContent = true;
                width = a.getDimensionPixelSize(R.styleable.ProductView_drawableWidth, 0);
                height = a.getDimensionPixelSize(R.styleable.ProductView_drawableHeight, 0);
            }
            setDrawableDimensions(width, height);
        }

        // mSubtitleStyle starts at NONE, so a NONE attribute changes nothing and the layout's own
        // text colors stay.
        setSubtitleStyle(a.getInt(R.styleable.ProductView_subtitleStyle, SUBTITLE_STYLE_NONE));

        // defaultShadow="shelf|box|border|grayframe|large_grayframe"
        String defaultShadow = a.getString(R.styleable.ProductView_shadowType);
        // Matching ignores case; any other string is ignored and the default stays NONE.
        if (!TextUtils.isEmpty(defaultShadow)) {
            if (defaultShadow.equalsIgnoreCase("shelf")) {
                setDefaultShadowType(SHADOW_TYPE_SHELF);
            } else if (defaultShadow.equalsIgnoreCase("box")) {
                setDefaultShadowType(SHADOW_TYPE_BOX);
            } else if (defaultShadow.equalsIgnoreCase("border")) {
                setDefaultShadowType(SHADOW_TYPE_BORDER);
            } else if (defaultShadow.equalsIgnoreCase("grayframe")) {
                setDefaultShadowType(SHADOW_TYPE_GRAYFRAME);
            } else if (defaultShadow.equalsIgnoreCase("large_grayframe")) {
                setDefaultShadowType(SHADOW_TYPE_LARGE_GRAYFRAME);
            }
        }

        // respect gravity setting on thumb view
        int gravity = a.getInt(R.styleable.ProductView_android_gravity, -1);
        // -1 marks the attribute as absent; updateViewLayout is needed for the new gravity to take
        // effect on the thumb.
        if (gravity != -1) {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) mThumbView.getLayoutParams();
            fl.gravity = gravity;
            updateViewLayout(mThumbView, fl);
        }

        a.recycle();
    }

    /**
     * Acts only on a change. DARK gives white text with a 3 px black shadow; any other style gives
     * black text with a zero-radius shadow.
     */
    public void setSubtitleStyle(int style) {
        if (mSubtitleStyle != style) {
            mSubtitleStyle = style;
            boolean white = (mSubtitleStyle == SUBTITLE_STYLE_DARK);
            mSubtitle.setTextColor(white ? 0xFFFFFFFF : 0xFF000000);
            mSubtitle.setShadowLayer(white ? 3.0f : 0.0f, 0.5f, 0.5f, 0xFF000000);
        }
    }

    public void setImageThumbListener(ImageThumbListener listener) {
        mImageThumbListener = listener;
    }

    public void setBlankWhileLoading(boolean blank) {
        blankWhileLoading = blank;
    }

    /**
     * Only records the value; it is applied to thumbs as they arrive in updateImage or
     * setImageDrawableToGeneric, so a thumb already shown keeps its old shadow. App images are
     * always forced to NONE.
     */
    public void setShadowType(int shadowType) {
        if (mBadgeInfo != null && mBadgeInfo.getImageType() == BadgeInfo.ImageType.APP) {
            shadowType = SHADOW_TYPE_NONE; // app thumbnails get no shadow
        }

        if (shadowType != mShadowType) {
            mShadowType = shadowType;
        }
    }

    /**
     * Goes through setShadowType, so the app-image rule still overrides the new default.
     */
    public void setDefaultShadowType(int shadowType) {
        mDefaultShadowType = shadowType;
        resetShadowType();
    }

    public void resetShadowType() {
        setShadowType(mDefaultShadowType);
    }

    public void setSubtitlePadding(int amount) {
        mSubtitlePadding = amount;
        updateSubtitleWidth();
    }

    /**
     * A no-op when the size is unchanged. Otherwise it resizes the subtitle and the thumb's layout
     * params, but it does not reload the image; the new size is used by the next updateImage.
     */
    public void setDrawableDimensions(int width, int height) {
        if (mDrawableWidth != width || mDrawableHeight != height) {
            mDrawableWidth = width;
            mDrawableHeight = height;

            updateSubtitleWidth();

            ViewGroup.LayoutParams lp = mThumbView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            // The cast holds because the thumb was inflated with this FrameLayout as its parent.
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) lp;
            updateViewLayout(mThumbView, fl);
        }
    }

    private void updateSubtitleWidth() {
        // For example, width 120 with padding 10 gives 110, and a padding larger than the width
        // clamps to 0.
        int width = Math.max(0, mDrawableWidth - mSubtitlePadding);
        mSubtitle.setWidth(width);
    }

    /**
     * Scales the current size and truncates, so 0.5 on 155x203 gives 77x101, and repeated calls
     * compound.
     */
    public void setDrawableScale(float scale) {
        setDrawableDimensions(
                (int) (mDrawableWidth * scale),
                (int) (mDrawableHeight * scale));
        
    }

    public Drawable getDrawable() {
        return mThumbView.getDrawable();
    }

    /**
     * Sets the badge image url and reloads the image without first resetting
     * it to the generic cover.
     *
     * @param url The string to use for the image url.
     */
    public void setImageUrl(String url) {
        // Requires an earlier setBadgeInfo, since mBadgeInfo is dereferenced here. Quick swap is
        // off, so the current image stays until the new one arrives.
        mBadgeInfo.setImageUrl(url);
        updateImage(false);
    }

    /**
     * Set the info specifying what and how to show the badge.
     */
    public void setBadgeInfo(BadgeInfo badge) {
        // Null is rejected because every later step reads the badge.
        if (badge == null) throw new IllegalArgumentException();

        mBadgeInfo = badge;
        mDownloadProgress.updateBadgeInfo(badge);

        if (badge.showDownloadProgress()) {
            // The parent check avoids adding the bar twice; Android refuses to add a view that
            // already has a parent.
            if (mDownloadProgress.getParent() == null) {
                addView(mDownloadProgress);
            }
        } else {
            removeView(mDownloadProgress);
        }
       
        // Null text is set when the style is NONE, so the previous product's subtitle never
        // lingers.
        String subtitle = null;
        if (mSubtitleStyle != SUBTITLE_STYLE_NONE) {
            subtitle = badge.getProduct().getProductViewSubtitle();
        }
        mSubtitle.setText(subtitle);

        // Ribbon-only badges never track purchase state, even when the button flag is set.
        if (!badge.showRibbonOnly() && badge.showPurchaseDownloadInstallButton()) {
            mPdiCallback.setInterested(mBadgeInfo.getProduct().getEan());
            sPdiManager.registerCallback(getContext(), mPdiCallback);
        } else {
            mPdiCallback.clearInterested();
        }

        // App images are drawn at sAppScalePercent of the view size; for example, 80 gives a scale
        // of 0.8.
        float scaleFactor = mBadgeInfo.getImageType() == BadgeInfo.ImageType.APP
                ? BadgeResources.sAppScalePercent / 100f
                : 1f;
        mThumbView.setScale(scaleFactor);

        // Status is refreshed before the image, and the quick swap replaces the previous product's
        // cover at once with a generic or blank thumb.
        updateStatusAndSubtitle();
        updateImage(true);
    }

    /**
     * Sets a resource straight on the thumb, bypassing ThumbCache, the listener and the magnifier
     * update.
     */
    public void setImageDrawable(int drawable) {
        // set the resource directly on the thumb and clear the badge
        mThumbView.setImageResource(drawable);
        mBadgeView.setImageDrawable(null);
    }

    /**
     * Zero thumbs give a null image and fire onImageDrawableCleared. One thumb is used as is.
     * Several become a LayerDrawable drawn in array order, so the last one is on top.
     */
    private void setImageDrawable(BadgeDrawable badge, ThumbDrawable... thumb) {
        mBadgeView.setImageDrawable(badge);
        Drawable image = null;
        if (thumb != null && thumb.length != 0) {
            if (thumb.length > 1) {
                image = new LayerDrawable(thumb);
            } else {
                image = thumb[0];
            }
        }
        mThumbView.setImageDrawable(image);

        if (mImageThumbListener != null) {
            if (image == null) {
                mImageThumbListener.onImageDrawableCleared();
            } else {
                mImageThumbListener.onImageDrawableSet();
            }
        }

        // show magnifier only if the image is not the generic box
        updateMagnifierVisibility(badge);
    }

    /**
     * The magnifier is created once and reused. The whole view's click listener follows its
     * presence, so the view is clickable only while the magnifier shows.
     */
    private void updateMagnifierVisibility(BadgeDrawable badge) {
        // show magnifier only if the image is not the generic cover
        boolean genericCover = badge == null || badge.isGenericCover();
        boolean addMagnifier = !genericCover
                && mBadgeInfo != null
                && mBadgeInfo.showMagnificationBadge();
        if (addMagnifier) {
            if (null == mMagnifier) {
                mMagnifier = new ImageView(getContext());
                mMagnifier.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                mMagnifier.setImageResource(R.drawable.badge_magnify);
            }
            if (mMagnifier.getParent() == null) {
                addView(mMagnifier);
            }
            setOnClickListener(mMagnificationOnClickListener);
        } else if (mMagnifier != null) {
            // can't disable magnification if not set
            removeView(mMagnifier);
            setOnClickListener(null);
        }
    }

    /**
     * isQuickSwap is true from setBadgeInfo and false from setImageUrl.
     */
    private void updateImage(boolean isQuickSwap) {
        if (mThumbCallback != null) mThumbCallback.cancel();

        // is this a stack that we should try to render?
        final boolean isStack;
        // A stack of one is drawn as a single thumb.
        if (mBadgeInfo.showStackIfPresent()) {
            final Product product = mBadgeInfo.getProduct();
            isStack = product.isStack() && product.getStackCount() > 1;
        } else {
            isStack = false;
        }

        String url = getBestUrlForSize(mBadgeInfo, mDrawableWidth, mDrawableHeight);
        // A stack loads even without a primary URL; otherwise an empty URL falls through to the
        // generic cover.
        if (isStack || !TextUtils.isEmpty(url)) {
            if (isQuickSwap) {
                if (blankWhileLoading) {
                    setImageDrawable(null, new ThumbDrawable[0]);
                } else {
                    setImageDrawableToGeneric();
                }
            }
            final String stackSubImageUrl = isStack
                    ? mBadgeInfo.getProduct().getStackSubImageUrl()
                    : null;
            // A fresh callback per request, so firstThumb from an earlier request is never reused.
            mThumbCallback = new ThumbCache.ThumbRequestCallback() {
                ThumbDrawable firstThumb;

                @Override
                public void onThumbReady(ThumbDrawable thumb, String url_) {
                    // Both stack requests report to this callback, and the first arrival is held
                    // until the second arrives.
                    if (isStack) {
                        if (firstThumb == null) {
                            // wait for the second thumb before building the stack
                            firstThumb = thumb;
                        } else {
                            ThumbDrawable stackTop;
                            ThumbDrawable stackBottom;
                            // Arrival order isn't fixed, so the top is chosen by URL. If the main
                            // cover arrives first and the second URL equals stackSubImageUrl, the
                            // main cover is on top. If the sub-image arrives first, the main URL
                            // doesn't match, so the first (sub) becomes the bottom.
                            if (!firstThumb.isGeneric()
                                    && (TextUtils.isEmpty(url_) || url_.equals(stackSubImageUrl))) {
                                stackBottom = thumb;
                                stackTop = firstThumb;
                            } else {
                                stackBottom = firstThumb;
                                stackTop = thumb;
                            }
                            stackTop.setShadowType(mShadowType);

                            // the stack bottom should never have a border (i.e. mShadowType)
                            stackBottom.setShadowType(SHADOW_TYPE_NONE);

                            // The top thumb's generic flag decides whether the magnifier may
                            // appear.
                            BadgeDrawable badge = new BadgeDrawable(getContext(),
                                    mBadgeInfo).setIsGenericCover(stackTop.isGeneric());
                            setImageDrawable(badge, ThumbDrawable.createSubStackCopy(stackBottom), stackTop);
                        }
                    } else {
                        thumb.setShadowType(mShadowType);
                        BadgeDrawable badge = new BadgeDrawable(getContext(), mBadgeInfo);
                        setImageDrawable(badge, thumb);
                    }
                }
            };
            // Both requests use the current drawable size and image type and share one callback.
            mThumbCache.requestThumb(url, mDrawableWidth, mDrawableHeight, mBadgeInfo.getImageType(), mThumbCallback);
            if (isStack) mThumbCache.requestThumb(stackSubImageUrl, mDrawableWidth, mDrawableHeight, mBadgeInfo.getImageType(), mThumbCallback);
            
        } else {
            // no primary image, just show generic
            setImageDrawableToGeneric();
        }
    }

    /**
     * Without badge info it uses the ebook generic and a null badge, which also hides the
     * magnifier.
     */
    private void setImageDrawableToGeneric() {
        BadgeInfo.ImageType imageType = BadgeInfo.ImageType.EBOOK;
        BadgeDrawable badgeDrawable = null;
        if (mBadgeInfo != null) {
            imageType = mBadgeInfo.getImageType();
            badgeDrawable = new BadgeDrawable(getContext(), mBadgeInfo);
            badgeDrawable.setIsGenericCover(true);
        }
        ThumbDrawable generic = mThumbCache.getGenericThumb(mDrawableWidth, mDrawableHeight, imageType);
        generic.setShadowType(mShadowType);
        setImageDrawable(badgeDrawable, generic);
    }

    /**
     * Dismisses an open magnifier dialog so it doesn't stay on screen after the view is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mMagnifiedProductViewDialog != null) {
            mMagnifiedProductViewDialog.dismiss();
        }
    }

    private void updateStatusAndSubtitle() {
        boolean showStatus = false;
        // The button shows only when the badge allows it and the tag isn't TAG_NONE; the
        // background is cleared first before the new one is set.
        if (mBadgeInfo.showPurchaseDownloadInstallButton()) {
            int statusButtonTagToShow = mBadgeInfo.getStatusButtonTagToShow();
            if (statusButtonTagToShow != BadgeResources.TAG_NONE) {
                showStatus = true;
                mStatusButton.setBackgroundResource(0);
                // TAG_INSTALLING selects the installing background; every other non-zero tag uses the
                // download background. The tag also indexes the badge color and text tables.
                mStatusButton.setBackgroundResource(statusButtonTagToShow == BadgeResources.TAG_INSTALLING ? R.drawable.installing : R.drawable.download);
                mStatusButton.setTextColor(BadgeResources.sBadgeColor[statusButtonTagToShow]);
                mStatusButton.setText(BadgeResources.sBadgeText[statusButtonTagToShow]);
                // On a small view the padding is half of the button's original padding, which is
                // captured the first time it is scaled.
                if (mDrawableWidth < SMALL_LIMIT_DIMEN) {
                    // On a small view the text shrinks to 75%, so a 20 px base becomes 15 px. A
                    // width of 99 is small and 100 is normal.
                    final float textScale = 0.75f;
                    final float paddingScale = 0.5f;

                    mStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * sNormalStatusFontSize);
                    if (mStatusPadding == null) {
                        mStatusPadding = new Rect(mStatusButton.getPaddingLeft(),
                                mStatusButton.getPaddingTop(),
                                mStatusButton.getPaddingRight(),
                                mStatusButton.getPaddingBottom());
                    }
                    mStatusButton.setPadding(
                            (int)(mStatusPadding.left * paddingScale),
                            (int)(mStatusPadding.top * paddingScale),
                            (int)(mStatusPadding.right * paddingScale),
                            (int)(mStatusPadding.bottom * paddingScale));
                } else {
                    mStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sNormalStatusFontSize);
                }
            }
        }
        mStatusButton.setVisibility(showStatus ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the subtitle laid out, so its height still feeds
        // computeThumbOffset.
        if (showStatus || TextUtils.isEmpty(mSubtitle.getText())) {
            mSubtitle.setVisibility(View.INVISIBLE);
        } else {
            mSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The thumb measures first. The badge overlay is then measured to exactly the thumb's size,
     * with its padding scaled by the thumb's ratio; for example, a ratio of 0.5 halves
     * THUMB_PADDING_XY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // update drawable thumb padding based on current thumb scaling
        BadgeDrawable badge = (BadgeDrawable) mBadgeView.getDrawable();
        if (badge != null) {
            badge.setThumbPadding((int) (mThumbView.getMeasuredToIntrinsicRatio() * BadgeResources.THUMB_PADDING_XY));
        }

        // re-measure based on thumb view size
        int width = MeasureSpec.makeMeasureSpec(mThumbView.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(mThumbView.getMeasuredHeight(), MeasureSpec.EXACTLY);
        mBadgeView.measure(width, height);

        // with wrap_content, grow the measured height by the thumb offset
        if (mWrapContent) {
            int heightOffset = computeThumbOffset();
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + heightOffset);
        }
    }

    /**
     * Moves the thumb and status button up by the offset, then aligns the badge to the moved thumb
     * and places the progress bar and magnifier.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // outline scales from the bottom
        int heightOffset = computeThumbOffset();
        if (heightOffset != 0) {
            // push thumb up above subtitle
            mThumbView.layout(mThumbView.getLeft(),
                          mThumbView.getTop() - heightOffset,
                          mThumbView.getRight(),
                          mThumbView.getBottom() - heightOffset);

            // push status button up above subtitle
            mStatusButton.layout(mStatusButton.getLeft(),
                                 mStatusButton.getTop() - heightOffset,
                                 mStatusButton.getRight(),
                                 mStatusButton.getBottom() - heightOffset);
        }

        mBadgeView.layout(mThumbView.getLeft(),
                          mThumbView.getTop(),
                          mThumbView.getRight(),
                          mThumbView.getBottom());

        if (mDownloadProgress.getParent() != null
                && mDownloadProgress.getVisibility() != View.GONE) {
            int l, r, b, inset = 0;
            // A thumb under 100 on either side gets a bar across the whole view's bottom with no
            // inset; an 80x120 view gives 0,100,80,120. A large thumb at left 10, right 210,
            // bottom 300 gives 30,260,190,280.
            if (mThumbView.getWidth() < 100 || mThumbView.getHeight() < 100) {
                // set bounds to the whole view
                l = 0;
                r = right - left;
                b = bottom - top;
            } else {
                // set bounds at bottom of thumb
                l = mThumbView.getLeft();
                r = mThumbView.getRight();
                b = mThumbView.getBottom();
                inset = DL_PROGRESS_HEIGHT; // only inset the drawable when over the thumb
            }

            r -= inset;
            l += inset;
            b -= inset;
            int t = b - DL_PROGRESS_HEIGHT;

            mDownloadProgress.layout(l, t, r, b);
        }

        if (mMagnifier != null && mMagnifier.getParent() != null) {
            final int MAGNIFIER_EXCESS_PADDING = 15;
            // The magnifier is anchored 15 px inside the thumb's bottom-right corner, plus the
            // offset; a 40x40 icon on a thumb with right 200 and bottom 300 and offset 0 lands at
            // 145,245,185,285.
            int r = mThumbView.getRight() + heightOffset - MAGNIFIER_EXCESS_PADDING;
            int b = mThumbView.getBottom() + heightOffset - MAGNIFIER_EXCESS_PADDING;
            int l = r - mMagnifier.getWidth();
            int t = b - mMagnifier.getHeight();
            mMagnifier.layout(l, t, r, b);
        }
    }

    // compute the amount of offset we need to push the scaled thumb view up
    // by which will put the subtitle directly underneath
    private int computeThumbOffset() {
        // Example: a measured-to-intrinsic ratio of 0.8 gives (1 - 0.8) * 15 = 2.9999998 in float,
        // so 2 px; with a subtitle 30 px tall this adds 30 - 15, so the total is 17.
        int heightOffset = (int) ((1f - mThumbView.getMeasuredToIntrinsicRatio()) * 15f);
        if (mSubtitleStyle != SUBTITLE_STYLE_NONE) {
            heightOffset += mSubtitle.getHeight() - 15;
        }
        return heightOffset;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ProductView.class.getSimpleName());
        BadgeInfo badge = mBadgeInfo;
        sb.append(badge != null ? " badge=" + badge : " badge info null");
        sb.append(" width=");
        sb.append(mDrawableWidth);
        sb.append(" height=");
        sb.append(mDrawableHeight);
        sb.append(" shadow=");
        sb.append(mShadowType);
        return sb.toString();
    }

    public int getDrawableWidth() {
        return mDrawableWidth;
    }

    public int getDrawableHeight() {
        return mDrawableHeight;
    }

    /**
     * Both dimensions must exceed their limits to use the large URL.
     */
    private static String getBestUrlForSize(BadgeInfo badgeInfo, int width, int height) {
        return width > THUMB_SIZE_LIMIT_WIDTH && height > THUMB_SIZE_LIMIT_HEIGHT
                ? badgeInfo.getLargeImageUrl()
                : badgeInfo.getSmallImageUrl();
    }

    
    /**
     * Dialog controller for user clicking the "magnifier" badge to show a
     * larger product cover image
     */
    private static class MagnifiedProductViewDialog extends Dialog {
        private BadgeInfo mBadgeInfo;
        public MagnifiedProductViewDialog(Context context, BadgeInfo inputBadgeInfo) {
            super(context, android.R.style.Theme_Panel);
            // Strip out anything that shouldn't appear in the dialog ProductView
            final Product product = inputBadgeInfo.getProduct();
            mBadgeInfo = new BadgeInfo.Builder()
                    .showTitleAuthorIfImageIsUnavailable()
                    .create(product);
            // Only show image, using the cover image uri
            mBadgeInfo.setImageUrl(product.getCoverImageUri());
            setCanceledOnTouchOutside(true);
        }

        /**
         * The blank flag and listener must be set before setBadgeInfo. Its quick swap clears the
         * thumb, which fires onImageDrawableCleared and shows the spinner, and the loaded thumb
         * then hides it. Dimensions are set first too, so the request uses the dialog size.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Resources res = getContext().getResources();
            setContentView(R.layout.product_view_dialog);
            // shown while the thumb is loading
            final View progressSpinner = findViewById(R.id.product_view_progress_spinner);
            ProductView pv = (ProductView) findViewById(R.id.product_view_dialog_image);
            pv.setBlankWhileLoading(true);
            pv.setImageThumbListener(new ImageThumbListener() {
                @Override
                public void onImageDrawableSet() {
                    // Thumb is loaded; hide the progress spinner
                    progressSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onImageDrawableCleared() {
                    // Thumb is being loaded; show the progress spinner
                    progressSpinner.setVisibility(View.VISIBLE);
                }
            });
            pv.setDrawableDimensions(
                    res.getDimensionPixelSize(R.dimen.thumb_dialog_width),
                    res.getDimensionPixelSize(R.dimen.thumb_dialog_height));
            pv.setBadgeInfo(mBadgeInfo);
            findViewById(R.id.product_view_dialog_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
            );
       }
    }

    /**
     * Rechecks the flag at click time and dismisses any open dialog, so only one is shown. Each
     * opening is logged with the product's EAN.
     */
    private final View.OnClickListener mMagnificationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mBadgeInfo.showMagnificationBadge()) {
                if (mMagnifiedProductViewDialog != null) {
                     mMagnifiedProductViewDialog.dismiss();
                 }
                mMagnifiedProductViewDialog = new MagnifiedProductViewDialog(getContext(), mBadgeInfo);
                mMagnifiedProductViewDialog.show();
                Usage.log(getContext(), Usage.ProductView__Large_Cover_Shown, mBadgeInfo.getProduct().getEan());
            }
        }
    };
}
