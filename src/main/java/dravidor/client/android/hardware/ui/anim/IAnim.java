/*
 * Declares a start and stop contract for view animations such as WelcomeAnim.
 */
package dravidor.client.android.hardware.ui.anim;

/**
 * Description:控件自定义动画接口
 */
public interface IAnim {
    public void start();

    public void stop();
}
