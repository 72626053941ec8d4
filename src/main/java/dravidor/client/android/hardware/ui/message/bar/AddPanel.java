/*
 * Shows a panel with two icons that start picking or capturing media through the hosting
 * PetstarActivity's picker module. The picture icon opens a multi-picker for up to 9 photos. The
 * camera icon first shows an action sheet that chooses between taking a picture and recording a
 * video. Results come back from outside through the three onChoice methods. Each one forwards to
 * the AddPanelListener only when both the listener and the main input are non-null.
 */
package dravidor.client.android.hardware.ui.message.bar;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import callara.client.android.uilibrary.actionsheet.ActionSheet;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class AddPanel extends FrameLayout {

  /**
   * Stays null until setListener is called and becomes null again after release; results that
   * arrive while it is null are dropped without notice.
   */
  private AddPanelListener mListener;

  public AddPanel(Context context) {
    super(context);
    
    initView();
  }
  
  private void initView() {
    LayoutInflater.from(getContext()).inflate(R.layout.message_bar_add_layout, this);
    ImageView mPicture = (ImageView) findViewById(R.id.picture);
    ImageView mCamera = (ImageView) findViewById(R.id.camera);
    
    mPicture.setOnClickListener(mOnClickListener);
    mCamera.setOnClickListener(mOnClickListener);
  }
  
  public void release() {
    this.mListener = null;
  }
  
  public void setListener(AddPanelListener listener) {
    this.mListener = listener;
  }
  
  public void onChoiceImage(Uri photoUri) {
    if(photoUri != null && this.mListener != null) {
      this.mListener.onChoosePictures(photoUri);
    }
  }
  
  /**
   * Turns the list into an array so that one picked image and several picked images both reach the
   * same varargs onChoosePictures; an empty list forwards nothing.
   */
  public void onChoiceImages(List<Uri> photoUris) {
    if(photoUris != null && !photoUris.isEmpty() && this.mListener != null) {
      this.mListener.onChoosePictures(photoUris.toArray(new Uri[0]));
    }
  }
  
  /**
   * Only videoUri is checked, so a null thumbUri is passed through to the listener unchanged.
   */
  public void onChoiceVideo(Uri videoUri, Uri thumbUri) {
    if(videoUri != null && this.mListener != null) {
      this.mListener.onChooseVideo(videoUri, thumbUri);
    }
  }
  
  /**
   * Both icons share this single handler, which picks the action by the clicked view's id; any
   * other id does nothing.
   */
  private OnClickListener mOnClickListener = new callara.client.android.uilibrary.utils.OnClickListener() {

    @Override
    public void onSafeClick(View v) {
      switch (v.getId()) {
      case R.id.picture:
        openPhoto();
        break;
        
      case R.id.camera:
        openCamera();
        break;

      default:
        break;
      }
    }
    
  };
  
  /**
   * Does nothing unless the context is a PetstarActivity, because both the sheet's fragment
   * manager and the picker module come from that activity.
   */
  protected void openCamera() {
    if(getContext() instanceof PetstarActivity) {
      final PetstarActivity activity = (PetstarActivity) getContext();
      
      ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
        .setCancelButtonTitle(PetStringUtil.getString(R.string.pet_text_802))
        .setOtherButtonTitles(PetStringUtil.getString(R.string.pet_text_36), PetStringUtil.getString(R.string.pet_text_1401))
        .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

          @Override
          public void onOtherButtonClick(ActionSheet actionSheet,
              int index) {
            // The index follows the order of the titles given to setOtherButtonTitles, so the
            // first title starts picture capture and the second starts video capture; the cancel
            // button reaches neither branch.
            if(index == 0) {
              activity.getPickerModule().launchSystemCameraToPictureForResult();
            } else if(index == 1) {
              activity.getPickerModule().launchSystemCameraToVideoForResult();
            }
          }

          // Dismissing or cancelling the sheet needs no cleanup here, so this callback is left
          // empty.
          @Override
          public void onDismiss(ActionSheet actionSheet,
              boolean isCancel) {
            
          }
          
        }).show();
    }
  }
  
  protected void openPhoto() {
    if(getContext() instanceof PetstarActivity) {
      PetstarActivity activity = (PetstarActivity) getContext();
      // Passes no preselected photos, so each time the picker opens it starts with nothing
      // selected.
      ArrayList<String> selectedPhotoUris = null;
      int maxPhotoCount = 9;
      
      activity.getPickerModule().launchMultilPickerForResult(maxPhotoCount, selectedPhotoUris);
    }
  }
  
  /**
   * Implemented by the owner of this panel; picture results arrive as one or more Uris, and video
   * results arrive with an optional thumbnail Uri.
   */
  public interface AddPanelListener {
    
    public void onChoosePictures(Uri... photoUris);
    
    public void onChooseVideo(Uri videoUri, Uri thumbUri);
    
  }
}
