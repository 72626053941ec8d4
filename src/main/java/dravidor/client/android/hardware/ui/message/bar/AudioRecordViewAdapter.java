/*
 * Turns touches on a trigger button into press-to-record gestures on an AudioRecordView. A press
 * shows the view and starts recording. Moving the finger switches between the send and cancel
 * states, depending on how far up it has moved. Lifting the finger completes the recording, or
 * cancels it if the finger is in the cancel zone. init must run before the button reacts at all;
 * release detaches the listener again.
 */
package dravidor.client.android.hardware.ui.message.bar;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

public class AudioRecordViewAdapter {
  
  private Button mTrigger;
  private AudioRecordView mRecordView;
  
  private int mAudioRecordViewSize;
  /**
   * Set by soShort and soLong for the 1500 ms their notice stays up; during that time onTouch
   * returns false, so touches are left unhandled and cannot start a new recording.
   */
  private boolean ignoreTouchEvent;
  
  private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if(ignoreTouchEvent) {
        return false;
      }
      
      int btn_location[] = new int[2];
      mTrigger.getLocationInWindow(btn_location);
      int btn_x = btn_location[0];
      int btn_y = btn_location[1];

      int view_location[] = new int[2];
      mRecordView.getLocationInWindow(view_location);
      int view_x = view_location[0];
      int view_y = view_location[1];

      // The vertical distance between the top edges of the button and of the record view in window
      // coordinates; the cancel threshold is built from it.
      int y_location = Math.abs(btn_y - view_y);
      int x_location = Math.abs(btn_x - view_x);
      
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        down();
        
        mRecordView.setVisibility(View.VISIBLE);
        mRecordView.onStart();
      } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        // releasing with the finger moved up over the record view cancels the recording
        if(Math.abs(event.getY()) > y_location - mAudioRecordViewSize - ScreenUtils.dp2px(mRecordView.getContext(), 80)) {
          mRecordView.onCancel();
        } else {
          mRecordView.onComplete();
        }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        // event.getY is relative to the button. Example: the button top is at 1500 and the view
        // top at 600, so y_location is 900. With a view size of 400 and 80dp equal to 240 px, the
        // threshold is 260. A finger at -300 gives 300, which is above 260, so the cancel state is
        // shown.
        if (Math.abs(event.getY()) > y_location - mAudioRecordViewSize  - ScreenUtils.dp2px(mRecordView.getContext(), 80)) {
          mTrigger.setText(R.string.chat_message_bar_input_voice_cancel);
          mRecordView.onMoveIn();
        } else {
          mTrigger.setText(R.string.chat_message_bar_input_voice_send);
          mRecordView.onMoveOut();
        }
      }
      // Returns true for every action so that the button keeps receiving the MOVE and UP events of
      // the same gesture.
      return true;
    }
    
  };
  
  /**
   * audioRecordViewSize is subtracted from the distance between button and view when the cancel
   * threshold is computed.
   */
  public AudioRecordViewAdapter(Button trigger, AudioRecordView recordView, int audioRecordViewSize) {
    this.mTrigger = trigger;
    this.mRecordView = recordView;
    this.mAudioRecordViewSize = audioRecordViewSize;
  }
  
  public void init() {
    this.mTrigger.setOnTouchListener(mOnTouchListener);
  }
  
  public void release() {
    this.mTrigger.setOnTouchListener(null);
  }
  
  public void down() {
    this.mTrigger.setText(R.string.chat_message_bar_input_voice_send);
    this.mTrigger.setBackgroundResource(R.drawable.message_bat_input_voice_button_bg);
  }
  
  /**
   * Hides the view with INVISIBLE rather than GONE, so it keeps its place in the layout, and then
   * restores the idle text and background.
   */
  public void up() {
    this.mRecordView.setVisibility(View.INVISIBLE);
    this.mTrigger.setText(R.string.chat_message_bar_input_voice_say);
    this.mTrigger.setBackgroundResource(R.drawable.message_bat_input_voice_button_bg_normal);
    this.mRecordView.resetView();
  }
  
  /**
   * Keeps the too-short notice on screen for 1500 ms and blocks touches meanwhile; after that, up
   * resets everything and touches are accepted again.
   */
  public void soShort() {
    this.ignoreTouchEvent = true;
    
    mRecordView.soShort();
    
    this.mTrigger.postDelayed(new Runnable() {

      @Override
      public void run() {
        up();
        ignoreTouchEvent = false;
      }
      
    }, 1500);
  }
  
  public void soLong() {
    this.ignoreTouchEvent = true;
    
    mRecordView.soLong();
    
    this.mTrigger.postDelayed(new Runnable() {

      @Override
      public void run() {
        up();
        ignoreTouchEvent = false;
      }
      
    }, 1500);
  }
}
