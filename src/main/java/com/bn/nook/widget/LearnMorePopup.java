/*
 * Shows a popup built from a fixed layout with a title, a description and a close control. The
 * caller gives the width, the height wraps the content, and the popup takes focus. Callers fill in
 * the text through the setters, and pressing close dismisses it.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvoro.commonui.R;

/**
 * Popup showing a title and a description with a close button.
 */
public class LearnMorePopup extends PopupWindow implements View.OnClickListener {

  TextView mTitle;
  TextView mDesc;
  View mClose;

  public LearnMorePopup(Context context, int width, boolean arrowAtLeftSide) {
    super(LayoutInflater.from(context).inflate(R.layout.learn_more_popup, null), width,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    initViews(context, arrowAtLeftSide);
  }

  private void initViews(Context context, boolean arrowAtLeftSide) {
    setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_transparent));

    // A true flag swaps the frame background for the left-arrow variant; otherwise the layout's
    // own background stays.
    if(arrowAtLeftSide){
      getContentView().findViewById(R.id.learn_more_background).setBackgroundResource(
          R.drawable.learn_more_outer_left);
    }

    mTitle = (TextView)getContentView().findViewById(R.id.learn_more_title);
    mDesc = (TextView)getContentView().findViewById(R.id.learn_more_desc);
    mClose = getContentView().findViewById(R.id.close_learnmore);
    mClose.setOnClickListener(this);
  }

  public void setTitleText(int resId) {
    mTitle.setText(resId);
  }

  public void setTitleText(String text) {
    mTitle.setText(text);
  }

  public void setDescriptionText(int resId) {
    mDesc.setText(resId);
  }

  public void setDescriptionText(String text) {
    mDesc.setText(text);
  }

  @Override
  public void onClick(View v) {
    // The popup is its own listener, set only on the close view, so clicking it dismisses the
    // popup.
    dismiss();
  }
}
