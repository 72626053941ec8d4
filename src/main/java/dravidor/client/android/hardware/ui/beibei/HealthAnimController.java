/*
 * Animates a float phase from 0 to 1 over 600 ms with an accelerate-decelerate curve and passes
 * every animation frame on to any number of registered listeners. The ObjectAnimator built in the
 * constructor writes the value through setPhaseX, and this class is its only update listener.
 * onAnimationUpdate then relays each frame to the listener list, so a listener can read the
 * current phase from the animation or from getPhaseX.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class HealthAnimController implements
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Finds the "phaseX" property by name, so the animation needs setPhaseX to stay public with
     * that exact name.
     */
    ObjectAnimator mObjectAnimator;

    /**
     * Starts at 1, so a reader sees the full phase before startAnim is first called.
     */
    protected float mPhaseX = 1f;

    List<ValueAnimator.AnimatorUpdateListener> mAnimatorUpdateListenerList = new ArrayList<ValueAnimator.AnimatorUpdateListener>();

    public HealthAnimController() {
        initAnimator();
    }

    /** 添加动画更新监听器 **/
    public synchronized void addListener(
            ValueAnimator.AnimatorUpdateListener al) {
        mAnimatorUpdateListenerList.add(al);
    }

    /** 移除动画更新监听器 **/
    public synchronized void removeListener(
            ValueAnimator.AnimatorUpdateListener al) {
        mAnimatorUpdateListenerList.remove(al);
    }

    /** 移除所有动画更新监听器 **/
    public synchronized void removeAllListener() {
        mAnimatorUpdateListenerList.clear();
    }

    /** 初始化动画 **/
    private void initAnimator() {
        mObjectAnimator = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.setDuration(600);
        // Registering this object is what lets onAnimationUpdate relay each frame to the list.
        mObjectAnimator.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Runs once per animation frame, in the order the listeners were added.
        for (ValueAnimator.AnimatorUpdateListener al : mAnimatorUpdateListenerList) {
            al.onAnimationUpdate(animation);
        }
    }

    public void startAnim() {
        mObjectAnimator.start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phase) {
        mPhaseX = phase;
    }
}
