package com.bn.nook.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Expects an explicit height and width either by
 * XML spec or by programmatically using a LayoutParams
 * object
 */
public class ProportionalScalingImageView extends ImageView {
    /**
     * Multiplier applied to both measured sides after aspect fitting; 1 leaves the fitted size
     * unchanged.
     */
    private float mScale = 1f;
    
    public ProportionalScalingImageView(Context context) {
        super(context);        
    }
    
    public ProportionalScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ProportionalScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }    
    
    /**
     * Relayout only when the value changes, so repeated calls with the same scale cost nothing.
     */
    public void setScale(float scale) {
        if (mScale != scale) {
            mScale = scale;
            requestLayout();
        }
    }
    
    /**
     * Uses height only; with no drawable the ratio is 1.
     */
    public float getMeasuredToIntrinsicRatio() {
        Drawable d = getDrawable();
        return d == null ? 1f : (float) getMeasuredHeight() / d.getIntrinsicHeight();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    	
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        Drawable d;
        if ((d = getDrawable()) != null) {        	
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();            
            
            // Example: a 200x300 drawable gives ratio 1.5; measured 400x400 passes the first test
            // (600 > 400) so width becomes 266.
            float ratio = (float)dh / dw;
            int mw = getMeasuredWidth();
            int mh = getMeasuredHeight();
            
            // Shrink whichever side overflows the drawable's aspect ratio
            if (ratio * mw > mh) {
                mw = (int) (mh / ratio);
            }
            else if (mh / ratio > mw) {
                mh = (int) (mw * ratio); 
            }
            
            // Scale is applied after fitting, so the aspect ratio is kept but the result may
            // exceed the measure specs.
            setMeasuredDimension((int) (mw * mScale), (int) (mh * mScale));            
        }
    }
}
