package com.bn.nook.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bn.nook.model.product.Product;
import com.bn.nook.platform.PlatformIface;

/**
 * Draws a badge ribbon in the top right corner of a cover image, and the remaining
 * lend/borrow days when lending or borrowing.
 * It can also draw placeholder title and author information, if set to do so (e.g., if
 * the resulting image is a generic image).
 */
public final class BadgeDrawable extends Drawable {
  /**
   * Bound size in pixels; kept from onBoundsChange unless ribbon-only, where it stays the badge
   * bitmap size.
   */
  private int mWidth, mHeight;
  private boolean mIsGenericCover;

  private static final int RIBBON_TEXT_CENTER_X = 60;
  private static final int RIBBON_TEXT_CENTER_Y = 43;
  private static final int RIBBON_TOP_OVERHANG = 5;
  private static final int RIBBON_RIGHT_OVERHANG = 8;
  private static final float GENERIC_COVER_RIBBON_OFFSET_FRACTION_X = (PlatformIface.GOSSAMER ? 0.016483517f : 0.f);
  private static final float GENERIC_COVER_RIBBON_OFFSET_FRACTION_Y = (PlatformIface.GOSSAMER ? 0.18681319f : 0);

  /**
   * When false, the borrowed day count is written into the ribbon text instead of a separate box.
   */
  private static final boolean sDrawDaysInCircle = !PlatformIface.GOSSAMER;
  /**
   * Shared by every instance and reused on each draw, so drawing is only sound from a single
   * thread.
   */
  private static final Rect sDaysRect = new Rect();
  private static final Paint sDaysPaint = new Paint();

  static {
    // Translucent black fill for the day-count box.
    sDaysPaint.setColor(0x70000000);
  }

  /**
   * Inset in pixels from each edge of the bounds; ribbon placement, scaling and the day box all
   * measure from it.
   */
  private int mThumbPadding = BadgeResources.THUMB_PADDING_XY;

  private Product mProduct;
  private BadgeInfo mBadgeInfo;

  public BadgeDrawable(Context c, BadgeInfo badgeInfo) {
    // Get the various badge bitmaps
    BadgeResources.init(c);
    mIsGenericCover = false;
    mBadgeInfo = badgeInfo;
    mProduct = badgeInfo.getProduct();
    // Ribbon-only drawables ignore later bounds changes and keep this size.
    if (badgeInfo.showRibbonOnly()) {
      // Size the drawable to the double badge bitmap
      mWidth = BadgeResources.sSilverBadge.getWidth();
      mHeight = BadgeResources.sSilverBadge.getHeight();
    }
  }

  public BadgeDrawable setIsGenericCover(boolean isGeneric) {
    mIsGenericCover = isGeneric;
    return this;
  }

  public boolean isGenericCover() {
    return mIsGenericCover;
  }

  public void setThumbPadding(int padding) {
    mThumbPadding = padding;
  }

  /*
   * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
   */
  @Override
  public void draw(Canvas canvas) {
    // Title and author are skipped in ribbon-only mode, and also when the drawable is small or not
    // a generic cover.
    if (!mBadgeInfo.showRibbonOnly()) {
      drawGenericTitleAuthor(canvas);
    }
    // Zero means no ribbon; computed once so the day count and the ribbon agree.
    int tag = mBadgeInfo.getRibbonTagToShow();
    // Draw number-of-days text (e.g. "14") if still loaning or borrowing a book
    // Don't draw if ribbon-only is set
    if (!mBadgeInfo.showRibbonOnly()) {
      drawLendBorrowDayCount(canvas, tag);
    }
    drawRibbon(canvas, tag);
  }

  private void drawGenericTitleAuthor(Canvas canvas) {
    if (!isSmall() && mIsGenericCover && mBadgeInfo.showTitleAuthorIfImageIsUnavailable()) {
      // Draw title & author, if present, on top of the generic cover
      final String title = mProduct.getTitle();
      final String author = mProduct.getAuthor();
      int titlecharsPerLine = 0;
      int authorcharsPerLine = 0;
      // Origin for the text; drawText uses the paint's alignment at x, so with center alignment
      // lines sit on the middle.
      int translateX = (mWidth / 2) + (PlatformIface.GOSSAMER ? 6 : 0);
      int translateY = (mHeight / 2) + (PlatformIface.GOSSAMER ? -22 : -20);
      // Saved here so the restore at the end undoes every line translate below.
      canvas.save();
      canvas.translate(translateX, translateY);

      if (!TextUtils.isEmpty(title)) {
        BadgeResources.sCoverTextPaint.setTextSize(22.0f);
        BadgeResources.sCoverTextPaint.setColor(BadgeResources.sColorTitle);
        // Characters per line assume a glyph is about half the text size wide: a 200 px cover
        // gives (155 / 22) * 2, about 14.
        titlecharsPerLine = (int) (((mWidth - 45) / BadgeResources.sCoverTextPaint.getTextSize()) * 2f);
        String[] wrappedTitle = getWrappedText(title, titlecharsPerLine, 2);
        for (String wTitle : wrappedTitle) {
          if (!TextUtils.isEmpty(wTitle)) {
            canvas.drawText(wTitle, 0.0f, 0.0f, BadgeResources.sCoverTextPaint);
            // Empty wrapped slots do not advance, so a one-line title leaves no gap before the
            // author.
            canvas.translate(0.0f, BadgeResources.sCoverTextPaint.getTextSize());
          }
        }
      }

      if (!TextUtils.isEmpty(author)) {
        // Extra 10 px gap between title and author blocks.
        canvas.translate(0.0f, 10.0f);
        BadgeResources.sCoverTextPaint.setTextSize(18.0f);
        BadgeResources.sCoverTextPaint.setColor(BadgeResources.sColorAuthor);
        authorcharsPerLine = (int) (((mWidth - 45) / BadgeResources.sCoverTextPaint.getTextSize()) * 2f);
        String[] wrappedAuthor = getWrappedText(author, authorcharsPerLine, 2);
        for (String wAuthor : wrappedAuthor) {
          if (!TextUtils.isEmpty(wAuthor)) {
            canvas.drawText(wAuthor, 0.0f, 0.0f, BadgeResources.sCoverTextPaint);
            canvas.translate(0.0f, BadgeResources.sCoverTextPaint.getTextSize());
          }
        }
      }

      canvas.restore();
    }
  }

  private void drawRibbon(Canvas canvas, int tag) {
    // TAG_NONE means no ribbon; small thumbnails never get one.
    if (!isSmall() && (tag != BadgeResources.TAG_NONE)) {
      int restoreCount = canvas.save();

      // Determine the ribbon to show
      Bitmap ribbon = getRibbonForTag(tag);

      // Is this a double badge
      final boolean isDoubleBadge = ribbon == BadgeResources.sSilverBadge;

      // compute scalefactor using padding amount
      float ribbonScale = getRibbonScaleFactor(ribbon);
      // Skip scaling when the factor is effectively 1 to avoid resampling.
      if (Math.abs(1.0f - ribbonScale) > 0.01f) {
        canvas.scale(ribbonScale, ribbonScale);
      }
      // Positions are divided by the scale because the canvas is already scaled; e.g. width 200,
      // padding 15, scale 0.7 gives right 264.
      int right = (int) ((mWidth - mThumbPadding) / ribbonScale);
      int offset = (int) (mThumbPadding / ribbonScale);
      // The overhang lets the bitmap extend past the padded corner by a few pixels.
      int newTransLateX = right + RIBBON_RIGHT_OVERHANG - ribbon.getWidth();
      int newTransLateY = offset - RIBBON_TOP_OVERHANG;      

      // Translate canvas if ribbon, and draw
      if (!mBadgeInfo.showRibbonOnly() && mIsGenericCover) {
        // For generic images, perform extra offset translation
        newTransLateX -= (int) (GENERIC_COVER_RIBBON_OFFSET_FRACTION_X * (mWidth - mThumbPadding * 2));
        newTransLateY += (int) (GENERIC_COVER_RIBBON_OFFSET_FRACTION_Y * (mHeight - mThumbPadding * 2));
      }

      // translate canvas from top-left in order to start drawing ribbon
      canvas.translate(newTransLateX, newTransLateY);
      canvas.drawBitmap(ribbon, 0, 0, BadgeResources.sTagTextPaint);

      // Draw the text on the ribbon if it's double badge
      if (isDoubleBadge) {
        // Set new values for translate and draw ribbon text
        final String badge = getRibbonText(tag);

        // Center of the text area on the ribbon bitmap, before rotating 52 degrees to follow the
        // diagonal band.
        canvas.translate(RIBBON_TEXT_CENTER_X, RIBBON_TEXT_CENTER_Y);
        canvas.rotate(52);
        // sBadgeColor and sBadgeText are indexed by tag, so every tag reaching here needs an
        // entry.
        BadgeResources.sTagTextPaint.setColor(BadgeResources.sBadgeColor[tag]);
        canvas.drawText(badge, 0.f, 0.f, BadgeResources.sTagTextPaint);
      }

      // Restore canvas state
      canvas.restoreToCount(restoreCount);
    }
  }

  private static Bitmap getRibbonForTag(int tag) {
    Bitmap ribbon;
    // Determine the ribbon bitmap for the tag
    if (tag == BadgeResources.TAG_LENDABLE) {
      ribbon = BadgeResources.sLendMeBadge;
     
    } else if (tag == BadgeResources.TAG_GOOGLE) {
      ribbon = BadgeResources.sGoogleBadge;
    
    } else {
      ribbon = BadgeResources.sSilverBadge;
    }
    return ribbon;
  }

  private float getRibbonScaleFactor(Bitmap ribbon) {
    float ribbonScale;
    // Width allows three paddings but height only two; any overflow drops to a fixed 0.7, not a
    // fitted scale.
    if (((ribbon.getWidth() - RIBBON_RIGHT_OVERHANG) <= mWidth - 3 * mThumbPadding)
        && ((ribbon.getHeight() - RIBBON_TOP_OVERHANG) <= mHeight - 2 * mThumbPadding)) {
      ribbonScale = 1.0f;
    } else {
      // reduce the ribbon size to fit it into the image else it will be cropped
      ribbonScale = 0.7f;
    }
    return ribbonScale;
  }

  private String getRibbonText(int tag) {
    String badge = BadgeResources.sBadgeText[tag];
    // For TAG_BORROWED, only when days are not drawn in a separate box does the ribbon carry
    // them.
    if (!sDrawDaysInCircle && tag == BadgeResources.TAG_BORROWED) {
      // Borrowed, display number of days until loan expires
      int remaining = mProduct.getRemainingLendDays();
      // Counts above 14 or below 0 keep the default tag text.
      if (remaining > 0 && remaining <= 14) {
        badge = "" + remaining + " " + (remaining == 1 ? 
            BadgeResources.sSingleDayLeftText : 
              BadgeResources.sMultiDaysLeftText);
      } else if (remaining == 0) {
        badge = BadgeResources.sLastDayText;
      }
    }
    return badge;
  }

  private void drawLendBorrowDayCount(Canvas canvas, int tag) {
    // The borrowed and the lent or awaiting-borrow tags are the cases that carry a day count.
    if (sDrawDaysInCircle && !isSmall() && ((tag == BadgeResources.TAG_BORROWED) || (tag == BadgeResources.TAG_LENT))) {
      // Lending or borrowing, display number of days until expiration/return
      int remaining = mProduct.getRemainingLendDays();
      // Negative counts draw nothing; zero is still shown.
      if (remaining >= 0) {
        // Get ribbon data so that the days box scales with the ribbon
        Bitmap ribbon = getRibbonForTag(tag);
        float ribbonScale = getRibbonScaleFactor(ribbon);

        // Box is 40% of the scaled ribbon in each dimension, e.g. a 100 px ribbon at scale 1 gives
        // 40 px.
        final int rectHeight = (int) ((ribbon.getHeight() * ribbonScale) / 2.5f);
        final int rectWidth = (int) ((ribbon.getWidth() * ribbonScale) / 2.5f);

        // Draw filled box in the top right corner that shows how many
        // days until the lent item expires/is returned
        sDaysRect.top = mThumbPadding;
        sDaysRect.right = mWidth - mThumbPadding;
        sDaysRect.bottom = sDaysRect.top + rectHeight;
        sDaysRect.left = sDaysRect.right - rectWidth;
        
        
        // Baseline is one text height below the top padding, nudged 3 px down at full scale and 3
        // px up when reduced.
        int textStartY = (int) (mThumbPadding + (BadgeResources.sDayCountPaint.getTextSize() + (ribbonScale > 0.9f ? 3 : -3)));
        int textStartX = mWidth - mThumbPadding - (ribbonScale > 0.9f ? 5 : 2);
        canvas.drawRect(sDaysRect, sDaysPaint);

        canvas.drawText(String.valueOf(remaining), textStartX, textStartY,
            BadgeResources.sDayCountPaint);
      }
    }
  }

  /**
   * Returns exactly maxLines slots; unused ones stay null and callers must skip them.
   */
  private static String[] getWrappedText(String title, int charsPerLine, int maxLines) {
    String[] wrappedText = new String[maxLines];
    int charIndex = 0;
    int lineIndex = 0;
    for (; lineIndex < maxLines; lineIndex++) {
      charIndex = fillStringForLine(title, wrappedText, lineIndex, charsPerLine, charIndex);
      // Zero means the rest fit on this line; -1 means the start was past the end. Either stops
      // wrapping.
      if (charIndex <= 0) {
        break;
      }
    }
    return wrappedText;
  }

  /**
   * Fills dest[index] and returns where the next line starts, 0 when the text is finished, or -1
   * when startIndex exceeds the length.
   */
  private static int fillStringForLine(String str, String[] dest, int index, int charsPerLine, int startIndex) {
    int result = -1;
    if (startIndex <= str.length()) {
      String subStr = str.substring(startIndex, str.length());
      // Remaining text shorter than a full line goes in whole.
      if (subStr.length() < charsPerLine) {
        subStr = subStr.trim();
        dest[index] = subStr.trim();
        result = 0;
      } else {
        String rest = subStr;
        subStr = subStr.substring(0, charsPerLine);
        char lastChar = subStr.charAt(subStr.length() - 1);

        boolean isLastCharConsumed = subStr.length() < rest.length();
        if (isLastCharConsumed) {
          char nextChar = rest.charAt(subStr.length());
          // A space right after the cut means the line ends on a word boundary and needs no
          // chopping.
          if (nextChar == ' ') {
            dest[index] = subStr.trim();
            return (startIndex + subStr.length());
          }
        }
        // Dont chop off the word in middle, condition chop-off if need
        boolean canChopLastWord = subStr.charAt(0) != ' ' && lastChar != ' ' && subStr.contains(" ");

        if (canChopLastWord) {
          String chomped = subStr.substring(0, subStr.lastIndexOf(' '));
          subStr = chomped;
        }
        dest[index] = subStr.trim();
        // The next start is after the chopped text, so the dropped word begins the following line.
        result = (startIndex + subStr.length());
      }
    }
    return result;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    // Ribbon-only keeps the badge bitmap size set in the constructor.
    if (!mBadgeInfo.showRibbonOnly()) {
      // Update the mWidth data when we get resized
      mWidth = bounds.right - bounds.left;
      mHeight = bounds.bottom - bounds.top;
    }
  }

  @Override
  public int getIntrinsicWidth() {
    // Tiny intrinsic size, so the drawable takes whatever bounds its host gives.
    return 1;
  }

  @Override
  public int getIntrinsicHeight() {
    return 1;
  }

  private boolean isSmall() {
    // Below 100 px either way, no ribbon, day count or title text is drawn.
    return mWidth < 100 || mHeight < 100;
  }
}
