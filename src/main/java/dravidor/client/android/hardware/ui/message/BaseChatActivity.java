/*
 * Handles audio routing shared by chat screens. While the screen is resumed it watches the default
 * proximity sensor, and unless a wired headset is plugged in it asks the subclass to turn the
 * speakerphone on or off depending on whether something is near. The listener is registered in
 * onSafeResume and removed in onSafePause. onSafeDestroy turns the speakerphone back on, returns
 * to normal audio mode and restores the volume stream captured at creation. The message bar and
 * add panel callbacks are empty, so subclasses override only the ones they use.
 */
package dravidor.client.android.hardware.ui.message;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.ui.message.bar.AddPanel;
import dravidor.client.android.hardware.ui.message.bar.MessageBar;

public abstract class BaseChatActivity extends PetstarActivity implements MessageBar.MessageBarListener,AddPanel.AddPanelListener, SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mDefaultVolumeControlStream;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Saved so that onSafeDestroy can put back the stream the activity had before any change.
        mDefaultVolumeControlStream = getVolumeControlStream();
    }

    @Override
    protected void onSafeResume() {
        // getDefaultSensor returns null on devices without a proximity sensor, and then no
        // listener is registered.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onSafeResume();
    }

    @Override
    protected void onSafePause() {
        mSensorManager.unregisterListener(this);
        super.onSafePause();
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(mDefaultVolumeControlStream);
    }

    @Override
    public void onTouchVoiceRecorder() {

    }

    @Override
    public void onInputVoice(Uri uri, long duration) {

    }

    @Override
    public void onInputMessage(CharSequence msg) {

    }

    @Override
    public void onChoosePictures(Uri... uris) {

    }

    @Override
    public void onChooseVideo(Uri uri, Uri cover) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mSensor != null) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
            // With a wired headset plugged in, readings are ignored and the current routing is
            // left unchanged.
            if(!isWiredHeadsetOn){
                // Nothing near the proximity sensor: use the speaker, otherwise the earpiece
                float value = event.values[0];
                // For example, with a maximum range of 5.0, a reading of 5.0 turns the speaker on
                // and a reading of 0.0 switches to the earpiece.
                if (value >= mSensor.getMaximumRange()) {
                    setSpeakerphoneOn(true);
                } else {
                    setSpeakerphoneOn(false);
                }
            }
        }
    }

    /**
     * Subclasses apply the routing chosen in onSensorChanged.
     */
    protected abstract void setSpeakerphoneOn(boolean on);

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
