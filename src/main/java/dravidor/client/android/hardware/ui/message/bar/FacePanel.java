/*
 * Hosts an IconFacePageView inside the face_layout container of the inflated layout and passes it
 * a size. The height given to the page view is the panel height minus 45dp, never below zero. For
 * example, a height of 300 px with 45dp equal to 135 px gives 165. setSize recomputes the same
 * value and pushes it to the page view.
 */
package dravidor.client.android.hardware.ui.message.bar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ui.face.pet.IconFacePageView;

public class FacePanel extends FrameLayout {
  
  private IconFacePageView mIconFacePageView;

  private int mWidth;
  private int mHeight;
  
  public FacePanel(Context context, int width, int height) {
    super(context);
    
    this.mWidth = width;
    this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 45));
    
    initView();
  }
  
  private void initView() {
    LayoutInflater.from(getContext()).inflate(R.layout.message_bar_face_layout, this);
    this.mIconFacePageView = new IconFacePageView(getContext(), this.mWidth, this.mHeight);
    this.mIconFacePageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    
    ((ViewGroup)findViewById(R.id.face_layout)).addView(this.mIconFacePageView);
  }
  
  /**
   * The height must be the full panel height; the 45dp is subtracted here and not by the caller.
   */
  public void setSize(int width, int height) {
    this.mWidth = width;
    this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 45));
    
    setSizeImpl();
  }
  
  private void setSizeImpl() {
    if(mIconFacePageView != null) {
      mIconFacePageView.setSize(this.mWidth, this.mHeight);
    }
  }
  
  /**
   * Just forwards the listener to the page view, which exists from construction onward, so this
   * can be called at any time after the constructor.
   */
  public void setOnIconFaceItemClickedListener(IconFacePageView.OnIconFaceListener listener) {
    this.mIconFacePageView.setOnIconFaceListener(listener);
  }
}
