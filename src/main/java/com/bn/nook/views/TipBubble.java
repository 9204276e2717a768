package com.bn.nook.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.commonui.R;

/**
 * This is the Tip Bubble view.
 * 
 */
public class TipBubble extends RelativeLayout {

    private static String TAG = TipBubble.class.getSimpleName();
    private int mArrowPadding;

    //Views used for displaying text.
    private TextView mTopBubble, mLeftBubble, mTipBubble;
    
    //Animations which will be used to show / hide the view.
    private Animation showAnimation, hideAnimation;
    
    
    public TipBubble(Context context) {
        this(context, null);
    }
    
    public TipBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArrowPadding = getContext().getResources().getDimensionPixelSize(R.dimen.tip_bubble_arrow_padding);
        init();
    }
    
    
    
    private void init() {
        //Inflate the view and assign views to variables.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tip_bubble, this, true);
        mTopBubble = (TextView) findViewById(R.id.top_standoff);
        mLeftBubble = (TextView) findViewById(R.id.left_standoff);
        mTipBubble = (TextView) findViewById(R.id.tip_bubble);
        
        //Assign animations.
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation arg0) {
                setVisibility(View.GONE);                
            }

            public void onAnimationRepeat(Animation arg0) {
                
            }

            public void onAnimationStart(Animation arg0) {
                
            }
        });
        
    }
    
    /**
     * Displays the view with the given parameters.
     * 
     * @param textResourceId : The resource ID containing the text to be displayed.
     * @param centerX : Center X position on the screen that needs to be pointed.
     * @param centerY : Center Y position on the screen that needs to be pointed.
     * @param width : Width of the tip bubble; 0 keeps the default width.
     * @param height : Height of the tip bubble; 0 computes it from the number of lines.
     * @param lines: The number of lines to be displayed.
     * @param dismissListener : Listener reacting on the click on the view; if null, a click hides the view.
     * @param addToBottomLeft : Whether the arrow is placed at the bottom left of the bubble.
     */
    public void showTipBubbleWithText(int textResourceId, int centerX, int centerY, int width, int height, int lines, OnClickListener dismissListener, boolean addToBottomLeft) {
        
        // The standoff and the arrow below are placed by the bubble's width, the default one for 0.
        if(width == 0){
            width = getContext().getResources().getDimensionPixelSize(R.dimen.tip_bubble_width);
        }
        // Clamps centerX so the left standoff, centerX minus the arrow padding, is at least 10 px
        // wide.
        if(centerX < mArrowPadding+10){
            centerX = mArrowPadding+10;
        }
        int widthOfLeftStandOff = centerX-mArrowPadding;

        if(widthOfLeftStandOff < 0){
            widthOfLeftStandOff = 10;
        }else if(widthOfLeftStandOff + width > ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() || !addToBottomLeft){
            addToBottomLeft = false;
            int maxWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - mArrowPadding - 10;
            // For example, centerX 500, width 300 and padding 40 give 500 - 300 + 40 - 20 = 220 px
            // of left standoff.
            widthOfLeftStandOff = Math.max(10, centerX-width + mArrowPadding-20);
        }
        
       // When height is 0 it is derived as lines × font size plus top and bottom padding, so 3
       // lines of 20 with paddings 10 and 10 give 80.
       if(height == 0 ){
        height = (int) (lines * getContext().getResources().getDimension(R.dimen.tip_bubble_font_size)

                        + getContext().getResources().getDimension(R.dimen.tip_bubble_paddingTop) +
                        + getContext().getResources().getDimension(R.dimen.tip_bubble_paddingBottom) + 0);
         // adding up the number of rows pads
        }
       // Places the bubble above the point, leaving 20 px for the arrow.
       int heightOfTopStandOff = centerY-height-20;


        //Calculate if there's sufficient place to put the tip bubble on top.
        if(centerY < (height + getContext().getResources().getDimension(R.dimen.tip_bubble_view_height))){
            heightOfTopStandOff = centerY+5;
            if (heightOfTopStandOff < 5+ getContext().getResources().getDimension(R.dimen.tip_bubble_view_height)) {
                heightOfTopStandOff = (int) getContext().getResources().getDimension(R.dimen.tip_bubble_view_height) +5;
            }
        }

        mTopBubble.setHeight(heightOfTopStandOff);
        mLeftBubble.setWidth(widthOfLeftStandOff);
        // Made one font size taller than the bubble, so the standoff spans the bubble together
        // with its arrow.
        mLeftBubble.setHeight((int) getContext().getResources().getDimension(R.dimen.tip_bubble_font_size)+height);

        //Assign text.
        mTipBubble.setText(textResourceId);
        mTipBubble.setTextColor(Color.BLACK);
        mTipBubble.setLines(lines);
        
        if(width != 0){
            mTipBubble.setWidth(width);
        }
        if(height != 0) {
            // Always true here, because a zero height was replaced above; the extra 20 px make
            // room for the arrow.
            mTipBubble.setHeight(height + 20);//adding the bubble arrow
        }
        
        // getDimension has already converted to pixels, so the size is passed in pixel units.
        mTipBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.tip_bubble_font_size));
        mTipBubble.setBackgroundResource(R.drawable.c_tip);

        //Set the click listener & padding.        
        if(dismissListener != null)
            setOnClickListener(dismissListener);
        else
            setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    hide();                    
                }
            });

        // Only the padding set on the arrow matters; the returned view is not used.
        getArrowBottomImage(addToBottomLeft, width, height);
        mTipBubble.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.tip_bubble_paddingLeft),
                getContext().getResources().getDimensionPixelSize(R.dimen.tip_bubble_paddingTop),
                getContext().getResources().getDimensionPixelSize(R.dimen.tip_bubble_paddingRight) ,
                getContext().getResources().getDimensionPixelSize(R.dimen.tip_bubble_paddingBottom)); 

        //Finally show the view.
        setVisibility(View.VISIBLE);
        // Visibility is set before the fade-in because an animation on a GONE view is not shown.
        startAnimation(showAnimation);
    }

    private ImageView getArrowBottomImage(boolean addToBottomLeft, int width, int height){
            ImageView bottomArrow = (ImageView)findViewById(R.id.tip_bubble_bottom_arrow);

            if(addToBottomLeft){
                bottomArrow.setImageResource(R.drawable.c_tip_bl);
                // The 9 px top offset places the arrow right under the bubble's bottom edge.
                bottomArrow.setPadding(mArrowPadding, height + 9, 0, 0);
            }else{
                    bottomArrow.setImageResource(R.drawable.c_tip_br);
                    bottomArrow.setPadding(width - mArrowPadding, height + 9, 0, 0);
            }
            return bottomArrow;
    }
    
    /**
     * Hide the tip bubble.
     */
    public void hide(){
        // The hide animation's listener sets GONE when it ends, so this check keeps a second call
        // from restarting the fade.
        if(getVisibility() == View.VISIBLE){
            startAnimation(hideAnimation);
        }
    }
}
