/*
 * Shows feedback while a voice message is being recorded: a countdown text, a volume or state
 * image, and a status line. AudioRecordViewAdapter drives it. onStart creates an AudioRecorder
 * with this view as its listener, and onComplete or onCancel ends that recorder. Each recorder
 * callback first updates the trigger button through the adapter and then, if a listener is set,
 * reports the outcome to OnInputVoiceListener. The adapter must be set before recording starts,
 * because the callbacks call it without a null check.
 */
package dravidor.client.android.hardware.ui.message.bar;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.audio.AudioRecorder;
import callara.client.android.audio.AudioUtil;
import callara.client.android.exception.ClientException;

import java.io.File;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;

public class AudioRecordView extends RelativeLayout implements AudioRecorder.OnAudioRecorderListener {
  
  private TextView mTimeView;
  private ImageView mVolumImage;
  private TextView mStatusView;
  
  /**
   * Optional; when it is null, recordings still finish but the resulting file is not reported to
   * anyone.
   */
  private OnInputVoiceListener mOnInputVoiceListener;
  
  /**
   * Receives down, up, soShort and soLong from the recorder callbacks; those calls switch the
   * trigger button and this view between their recording and idle states.
   */
  private AudioRecordViewAdapter mAudioRecordViewAdapter;
  
  private AudioRecorder mAudioRecorder;

  public AudioRecordView(Context context) {
    super(context);
    
    initView();
  }

  public AudioRecordView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    initView();
  }

  private void initView() {
    LayoutInflater.from(getContext()).inflate(R.layout.chat_audio_record_view, this);
    this.mTimeView = (TextView) findViewById(R.id.time);
    this.mVolumImage = (ImageView) findViewById(R.id.volum_bar);
    this.mStatusView = (TextView) findViewById(R.id.status);
  }
  
  public void setAudioRecordViewAdapter(AudioRecordViewAdapter audioRecordViewAdapter) {
    this.mAudioRecordViewAdapter = audioRecordViewAdapter;
  }
  
  void setListener(OnInputVoiceListener onInputVoice) {
    this.mOnInputVoiceListener = onInputVoice;
  }
  
  /**
   * Restores the idle look; the adapter's up calls it after hiding this view, so the next press
   * starts from a clean state.
   */
  void resetView() {
    this.mTimeView.setVisibility(View.GONE);
    this.mTimeView.setText("");
    this.mVolumImage.setVisibility(View.VISIBLE);
    this.mVolumImage.setImageResource(R.drawable.input_voice_volum);
    this.mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help);
  }
  
  /**
   * Drops audio focus at once, because the recording is already over, and shows the too-short
   * image and message; the adapter resets the view 1500 ms later.
   */
  void soShort() {
    AudioUtil.abandonAudioFocus(getContext());
    this.mTimeView.setText("");
    this.mTimeView.setVisibility(View.GONE);
    this.mVolumImage.setImageResource(R.drawable.input_voice_so_short);
    this.mVolumImage.setVisibility(View.VISIBLE);
    this.mStatusView.setText(R.string.chat_message_bar_input_voice_so_short);
  }
  
  /**
   * Uses the same image as soShort and differs only in its status text.
   */
  void soLong() {
    AudioUtil.abandonAudioFocus(getContext());
    this.mTimeView.setText("");
    this.mTimeView.setVisibility(View.GONE);
    this.mVolumImage.setImageResource(R.drawable.input_voice_so_short);
    this.mVolumImage.setVisibility(View.VISIBLE);
    this.mStatusView.setText(R.string.chat_message_bar_input_voice_so_long);
  }
  
  void onMoveOut() {
    this.mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help);
    this.mVolumImage.setImageResource(R.drawable.input_voice_volum);
  }
  
  /**
   * Shown while the finger is inside the cancel zone, so releasing the finger there discards the
   * recording.
   */
  void onMoveIn() {
    this.mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help_2);
    this.mVolumImage.setImageResource(R.drawable.input_voice_trash);
  }
  
  /**
   * Assumes an account is logged in, since its cache directory is read without a null check. The
   * 60000 passed here is the same total from which onTimerChange counts down.
   */
  void onStart() {
    AudioUtil.requestFocus(getContext());
    this.mAudioRecorder = new AudioRecorder();
    this.mAudioRecorder.setOnAudioRecorderListener(this);
    
    Account account = AccountManager.getInstance().getLoginAccount();
    this.mAudioRecorder.startRecording(account.getFileStoreManager().getVoiceRecordCacheDir(), 1000, 60000);
  }
  
  /**
   * Clearing the field after stopping makes any later onComplete or onCancel for the same press do
   * nothing, apart from abandoning focus again.
   */
  void onComplete() {
    AudioUtil.abandonAudioFocus(getContext());
    if(this.mAudioRecorder != null) {
      this.mAudioRecorder.stopRecording();
      this.mAudioRecorder = null;
    }
  }
  
  void onCancel() {
    AudioUtil.abandonAudioFocus(getContext());
    if(this.mAudioRecorder != null) {
      this.mAudioRecorder.cancelRecord();
      this.mAudioRecorder = null;
    }
  }

  /**
   * down is also called by the adapter on ACTION_DOWN, so the button's recording state is set
   * twice for one press.
   */
  @Override
  public void onStartRecord() {
    this.mAudioRecordViewAdapter.down();
    if(this.mOnInputVoiceListener != null) {
      this.mOnInputVoiceListener.onStartInputVoice();
    }
  }

  @Override
  public void onRecordComplete(File saveFile, long recordTime) {
    this.mAudioRecordViewAdapter.up();
    if(this.mOnInputVoiceListener != null) {
      this.mOnInputVoiceListener.onInputVoice(Uri.fromFile(saveFile), recordTime);
    }
  }

  @Override
  public void onRecordFail(ClientException e, String info) {
    this.mAudioRecordViewAdapter.up();
    if(this.mOnInputVoiceListener != null) {
      this.mOnInputVoiceListener.onInputVoiceFail(e, info);
    }
  }

  @Override
  public void onRecordCancel() {
    this.mAudioRecordViewAdapter.up();
    if(this.mOnInputVoiceListener != null) {
      this.mOnInputVoiceListener.onCancelInputVoice();
    }
  }

  @Override
  public void onRecordSoShort() {
    mAudioRecordViewAdapter.soShort();
  }

  /**
   * Unlike onRecordSoShort, the capped recording is still delivered as voice input, and the UI
   * still shows the too-long notice.
   */
  @Override
  public void onRecordSoLong(File saveFile, long recordTime) {
    this.mAudioRecordViewAdapter.soLong();
    if(this.mOnInputVoiceListener != null) {
      this.mOnInputVoiceListener.onInputVoice(Uri.fromFile(saveFile), recordTime);
    }
  }

  /**
   * Only acts while the image is a LevelListDrawable. post hands the change to the view's message
   * queue, so the image is not touched directly from this callback. The level is the volume
   * divided by 4, clamped to 0–10: 26.0 gives 6, 50.0 gives 12, which is capped at 10, and a
   * negative value gives 0.
   */
  @Override
  public void onVolumnChange(final double volumnLevel) {
    if(this.mVolumImage.getDrawable() != null && this.mVolumImage.getDrawable() instanceof LevelListDrawable) {
      post(new Runnable() {

        @Override
        public void run() {
          int level = Math.min(10, Math.max(0, (int) (volumnLevel / 4)));
          mVolumImage.setImageLevel(level);
        }
      });
    }
  }

  /**
   * time is subtracted from 60000 to get the time left. For example, 52300 leaves 7700; that is at
   * most 10000, so the text "7" replaces the volume image. At 45000 the 15000 left keeps the text
   * hidden. This method never shows the volume image again; resetView, soShort and soLong do.
   */
  @Override
  public void onTimerChange(long time) {
    long countDownTime = 60000 - time;
    
    if(countDownTime <= 10000) {
      this.mTimeView.setVisibility(View.VISIBLE);
      this.mVolumImage.setVisibility(View.GONE);
    } else {
      this.mTimeView.setVisibility(View.GONE);
    }
    
    this.mTimeView.setText(String.valueOf(countDownTime / 1000));
  }
  
  /**
   * Implemented by the owner of the message bar. A completed recording and a recording cut at the
   * time cap both arrive through onInputVoice with a file Uri.
   */
  interface OnInputVoiceListener {
    
    public void onStartInputVoice();
    
    public void onInputVoice(Uri saveFileUri, long recordTime);
    
    public void onInputVoiceFail(ClientException e, String info);
    
    public void onCancelInputVoice();
    
  }
}
