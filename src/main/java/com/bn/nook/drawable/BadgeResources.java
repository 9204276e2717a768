/*
 * Holds the badge and cover drawing resources that the drawables in this package share: colors,
 * text paints, per-tag badge strings and colors, bitmaps and nine-patch frames. Every field except
 * the constants and sDarkenFilter stays null or zero until init runs. init loads them all once per
 * process from the first Context's resources, using double-checked locking on a volatile flag. The
 * TAG_ constants are indices into sBadgeText and sBadgeColor. ThumbDrawable calls init from its
 * constructor and later reads the shadow bitmap and nine-patches while drawing.
 */
package com.bn.nook.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;

import com.lorvoro.commonui.R;

public final class BadgeResources {
    /**
     * Each TAG_ value is an index into sBadgeText and sBadgeColor, so every value must stay below
     * NUM_TAGS.
     */
    public static final int TAG_NONE = 0;
    public static final int TAG_LENT_TO_YOU = TAG_NONE + 3;
    public static final int TAG_RETURNED = TAG_NONE + 4;
    public static final int TAG_BORROWED = TAG_NONE + 5;
    public static final int TAG_LENDABLE = TAG_NONE + 6;
    public static final int TAG_RECOMMENDED = TAG_NONE + 7;
    public static final int TAG_LENT = TAG_NONE + 8;
    public static final int TAG_PREORDER = TAG_NONE + 9;
    public static final int TAG_NEW = TAG_NONE + 10;
    public static final int TAG_SAMPLE = TAG_NONE + 11;
    public static final int TAG_FREE_TRIAL = TAG_NONE + 12;
    public static final int TAG_GOOGLE = TAG_NONE + 13;
    public static final int TAG_UNARCHIVE = TAG_NONE + 14;
    public static final int TAG_CONNECTING = TAG_NONE + 15;
    public static final int TAG_INSTALL = TAG_NONE + 16;
    public static final int TAG_INSTALLING = TAG_NONE + 17;
    public static final int TAG_UPDATE = TAG_NONE + 18;

    /**
     * One past the highest index, TAG_UPDATE (18), so both arrays get 19 slots; a new tag above 18
     * needs this raised as well.
     */
    public static final int NUM_TAGS = TAG_NONE + 19;

    /**
     * These two sit at 1 and 2, below the tags declared above, so the index range 0..18 has no
     * gaps except TAG_NONE, TAG_LENDABLE and TAG_GOOGLE.
     */
    public static final int TAG_DOWNLOAD = TAG_NONE + 1;
    public static final int TAG_IN_STORE = TAG_NONE + 2;

    // Text size
    public static final int TAG_TEXT_SIZE = 13;
    /**
     * Read by init from the app_scale_percent integer resource; it is 0 before then.
     */
    public static int sAppScalePercent;

    /**
     * Built at class load rather than in init, so it exists before init runs;
     * ThumbDrawable.createSubStackCopy applies it to darken copies. sColorDarken holds the same
     * color value as a plain int.
     */
    public static final ColorFilter sDarkenFilter = new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_ATOP);
    public static final int sColorDarken = 0x70000000;

    // Text colors
    public static int sColorWhite;
    /**
     * Zero until init; sColorWhite is a literal, the rest are read from color resources.
     */
    public static int sColorGreen;
    public static int sColorPurple;
    public static int sColorRed;
    public static int sColorGray;
    public static int sColorTitle;
    public static int sColorAuthor;

    /**
     * Indexed by TAG_ constants and sized NUM_TAGS; a slot init does not fill stays null here and
     * 0 in sBadgeColor.
     */
    public static String[] sBadgeText;
    public static int[] sBadgeColor;
    public static String sSingleDayLeftText;
    public static String sMultiDaysLeftText;
    public static String sLastDayText;

    /**
     * Single instances shared by every caller, so a color or size set on one of them carries over
     * to every later draw that uses it.
     */
    public static TextPaint sTagTextPaint;
    public static TextPaint sDayCountPaint;
    public static Paint sDayCountBkgdPaint;
    public static TextPaint sCoverTextPaint;
    /**
     * Decoded once at resource size and never rescaled here; ThumbDrawable stretches sShadowBitmap
     * under shelf-style thumbnails.
     */
    public static Bitmap sSilverBadge;
    public static Bitmap sGoogleBadge;
    public static Bitmap sLendMeBadge;
    public static Bitmap sShadowBitmap;
    /**
     * Shared frames; ThumbDrawable.draw resets a frame's bounds before drawing it, so the bounds
     * always reflect the most recent draw.
     */
    public static NinePatchDrawable sDropShadowBoxNinePatch;
    public static NinePatchDrawable sBorderNinePatch;
    public static NinePatchDrawable sStackNinePatch;
    public static NinePatchDrawable sGrayFrameNinePatch;
    public static NinePatchDrawable sLargeGrayFrameNinePatch;

    /**
     * Pixel margin that ThumbDrawable reserves on each side of a thumbnail bitmap for its shadow
     * or frame.
     */
    public static final int THUMB_PADDING_XY = 15;

    /**
     * Volatile so that setting it at the end of init makes every field assigned before it visible
     * to a thread that later reads true.
     */
    private static volatile boolean initialized = false;

    private BadgeResources() {}

    /**
     * Only the first successful call loads anything; later calls return at once, even with a
     * different Context, so the values follow that first call's resources for the life of the
     * process.
     */
    public static void init(Context context) {
        // Unlocked fast path for the common case where loading is already done.
        if (initialized) {
            return;
        }
        synchronized (BadgeResources.class) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (initialized) {
                return;
            }
            Resources res = context.getResources();
            sColorWhite = 0xffffffff;
            sColorGreen = res.getColor(R.color.badge_text_green);
            sColorPurple = res.getColor(R.color.badge_text_purple);
            sColorRed = res.getColor(R.color.badge_text_red);
            sColorGray = res.getColor(R.color.badge_text_gray);
            sColorTitle = res.getColor(android.R.color.black);
            sColorAuthor = res.getColor(R.color.cover_author);

            sTagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            sTagTextPaint.setTextAlign(Paint.Align.CENTER);
            sTagTextPaint.setFakeBoldText(true);
            sTagTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            sTagTextPaint.setTextScaleX(0.85f);
            sTagTextPaint.setTextSize(TAG_TEXT_SIZE);

            sCoverTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            sCoverTextPaint.setTextAlign(Paint.Align.CENTER);
            sCoverTextPaint.setTextSize(TAG_TEXT_SIZE);
            sCoverTextPaint.setTypeface(Typeface.create("gill_sans", Typeface.NORMAL));

            sDayCountPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            sDayCountPaint.setTextAlign(Paint.Align.RIGHT);
            sDayCountPaint.setColor(sColorWhite);
            sDayCountPaint.setTypeface(Typeface.DEFAULT_BOLD);
            sDayCountPaint.setTextSize(15f);

            sDayCountBkgdPaint = new Paint();
            sDayCountBkgdPaint.setAntiAlias(true);
            sDayCountBkgdPaint.setColor(res.getColor(R.color.badge_remaining_days));

            // Stored as read from the integer resource.
            sAppScalePercent = res.getInteger(R.integer.app_scale_percent);

            // Indices with no entry here, TAG_NONE, TAG_LENDABLE and TAG_GOOGLE, stay null.
            sBadgeText = new String[NUM_TAGS];
            sBadgeText[TAG_DOWNLOAD] = res.getString(R.string.badge_download);
            sBadgeText[TAG_IN_STORE] = res.getString(R.string.badge_in_store);
            sBadgeText[TAG_NEW] = res.getString(R.string.badge_new);
            sBadgeText[TAG_SAMPLE] = res.getString(R.string.badge_sample);
            sBadgeText[TAG_PREORDER] = res.getString(R.string.badge_preorder);
            sBadgeText[TAG_LENT] = res.getString(R.string.badge_lent);
            sBadgeText[TAG_RETURNED] = res.getString(R.string.badge_returned);
            sBadgeText[TAG_LENT_TO_YOU] = res.getString(R.string.badge_lent_to_you);
            sBadgeText[TAG_BORROWED] = res.getString(R.string.badge_borrowed);
            sBadgeText[TAG_RECOMMENDED] = res.getString(R.string.badge_recommended);
            sBadgeText[TAG_FREE_TRIAL] = res.getString(R.string.badge_free_trial);
            sBadgeText[TAG_UNARCHIVE] = res.getString(R.string.badge_unarchive);
            sBadgeText[TAG_CONNECTING] = res.getString(R.string.badge_connecting);
            sBadgeText[TAG_INSTALL] = res.getString(R.string.badge_install);
            sBadgeText[TAG_INSTALLING] = res.getString(R.string.badge_installing);
            sBadgeText[TAG_UPDATE] = res.getString(R.string.badge_update);

            // Slots init leaves unset hold 0.
            sBadgeColor = new int[NUM_TAGS];
            sBadgeColor[TAG_DOWNLOAD] = sColorWhite;
            sBadgeColor[TAG_IN_STORE] = sColorPurple;
            sBadgeColor[TAG_NEW] = sColorRed;
            sBadgeColor[TAG_SAMPLE] = sColorPurple;
            sBadgeColor[TAG_PREORDER] = sColorPurple;
            sBadgeColor[TAG_LENT] = sColorGreen;
            sBadgeColor[TAG_RETURNED] = sColorGreen;
            sBadgeColor[TAG_LENT_TO_YOU] = sColorGreen;
            sBadgeColor[TAG_BORROWED] = sColorGreen;
            sBadgeColor[TAG_RECOMMENDED] = sColorPurple;
            sBadgeColor[TAG_FREE_TRIAL] = sColorPurple;
            sBadgeColor[TAG_UNARCHIVE] = sColorWhite;
            sBadgeColor[TAG_CONNECTING] = sColorGray;
            sBadgeColor[TAG_INSTALL] = sColorWhite;
            sBadgeColor[TAG_INSTALLING] = sColorGray;
            sBadgeColor[TAG_UPDATE] = sColorWhite;

            sSingleDayLeftText = res.getString(R.string.badge_single_day_left);
            sMultiDaysLeftText = res.getString(R.string.badge_multi_days_left);
            sLastDayText = res.getString(R.string.badge_last_day);

            sSilverBadge = BitmapFactory.decodeResource(res, R.drawable.badges_silver);
            sGoogleBadge = BitmapFactory.decodeResource(res, R.drawable.badges_silver_google);
            sLendMeBadge = BitmapFactory.decodeResource(res, R.drawable.badges_silver_lendme);
            sShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.l_shadow);

            // Each cast throws ClassCastException if the resource is not a nine-patch.
            sDropShadowBoxNinePatch = (NinePatchDrawable) res.getDrawable(R.drawable.c_coverart_dropshadow);
            sBorderNinePatch = (NinePatchDrawable) res.getDrawable(R.drawable.border);
            sStackNinePatch = (NinePatchDrawable) res.getDrawable(R.drawable.stack_lrg);
            sGrayFrameNinePatch = (NinePatchDrawable) res.getDrawable(R.drawable.grayframe);
            sLargeGrayFrameNinePatch = (NinePatchDrawable) res.getDrawable(R.drawable.grayframe_large);

            // Runs before the flag is set, so a caller that sees initialized as true also has the
            // ImageType generic bitmaps loaded.
            BadgeInfo.ImageType.loadGenericBitmaps(res);
            // Set last: if any step above throws, the flag stays false and the next call reloads
            // and overwrites every field.
            initialized = true;
        }
    }
}
