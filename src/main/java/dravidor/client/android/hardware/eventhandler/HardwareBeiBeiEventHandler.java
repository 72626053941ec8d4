/*
 * Turns hardware device events from the EventBus into user alerts: low device power, crossing a
 * geo fence while a walk runs, and a Bluetooth disconnect while scanning. Each handler asks the
 * application whether it is in the background. If it is, the handler plays a sound and posts a
 * system notification; if not, it plays a sound and shows a non-cancelable MaterialDialog over the
 * top activity. Fence and Bluetooth alerts first fetch the device pet list through
 * HardwareController, and the Listener callbacks then choose the message text and the screen a
 * notification opens. Shown dialogs and lazily created BeepManagerUtils instances are kept in
 * fields, so repeated events do not stack dialogs, and a reconnect or the dialog button stops the
 * sound.
 */
package dravidor.client.android.hardware.eventhandler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BeepManagerUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseActivity;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.hardware.DeviceBluetoothConnectedEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceBluetoothDisConnectEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceOverFenceEvent;
import dravidor.client.android.hardware.library.event.hardware.DevicePowerEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.NotifitionBridgeActivity;
import dravidor.client.android.hardware.ui.beibei.HardwareMainActivity;
import dravidor.client.android.hardware.ui.beibei.HardwareWalkActivity;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;

public class HardwareBeiBeiEventHandler {

	/**
	 * Serves as the Context for sounds and notifications. Its isBackground() result decides
	 * between a notification and a dialog.
	 */
	private PetstarApplication mPetstarApplication;
	/**
	 * Low power dialog currently on screen. Unlike the other two dialogs, a new low power event
	 * replaces it instead of being dropped.
	 */
	private MaterialDialog mHardwarePowerLowMaterialDialog;
	/**
	 * Bluetooth disconnect dialog. While it is showing, further disconnect events are ignored; a
	 * reconnect dismisses it and sets the field to null.
	 */
	private MaterialDialog mHardwareOverBlueMaterialDialog;
	/**
	 * Geo fence dialog. While it is showing, further fence events are ignored.
	 */
	private MaterialDialog mHardwareOverFenceMaterialDialog;
	/**
	 * Created with the power_low sound on the first low power alert and reused after that.
	 */
	private BeepManagerUtils mDeviceLowPowerBeepManagerUtils;

	/**
	 * Only stores the application; sound players and dialogs are created on demand.
	 */
	public HardwareBeiBeiEventHandler(PetstarApplication petstarApplication) {
		this.mPetstarApplication = petstarApplication;
	}
	/**
	 * Created with the bluetooth_over sound by whichever Bluetooth alert path runs first. It is
	 * then shared by the dialog and notification paths.
	 */
	private BeepManagerUtils mBluetoothFenceBeepManagerUtils;
	/**
	 * Created with the fence_over sound on first use and shared by the fence dialog and
	 * notification paths.
	 */
	private BeepManagerUtils mGPSFenceBeepManagerUtils;

	/**
	 * The null check lets this run before any Bluetooth alert has created the player. It runs on
	 * reconnect and as the Bluetooth dialog's positive button action.
	 */
	public void stopBluetoothFenceBeepManager(){
		if(null != mBluetoothFenceBeepManagerUtils){
			mBluetoothFenceBeepManagerUtils.stopAll();
		}
	}
	/**
	 * Does nothing if no fence alert has played yet.
	 */
	public void stopGPSFenceBeepManager(){
		if(null != mGPSFenceBeepManagerUtils){
			mGPSFenceBeepManagerUtils.stopAll();
		}
	}

	/**
	 * ThreadMode.MAIN delivers the event on the main thread, which dialogs need. Power alerts are
	 * raised unconditionally, unlike fence and Bluetooth alerts, which depend on HardwareManager
	 * state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DevicePowerEvent event) {
		// The account supplies the per-alert flag passed as the third argument to
		// playBeepSoundAndVibrate.
		Account account = AccountManager.getInstance().getLoginAccount();
		// A dialog cannot be seen while the app is in the background, so a notification is posted
		// instead.
		if(mPetstarApplication.isBackground()){
			showHardwarePowerLowNotifycation(account, PetStringUtil.getString(R.string.pet_text_1448), event.content);
		}else{
			showHardwarePowerLowDialog(account, PetStringUtil.getString(R.string.pet_text_1448), event.content);

		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DeviceOverFenceEvent event) {
		// Fence events are dropped unless a walk is running.
		if(HardwareManager.getInstance().isWalkRunning()) {
			Account account = AccountManager.getInstance().getLoginAccount();
			if(mPetstarApplication.isBackground()){
				showHardwareOverFenceNotifycation(account, PetStringUtil.getString(R.string.pet_text_1448), event.content);
			}else{
				showHardwareOverFenceDialog(account, PetStringUtil.getString(R.string.pet_text_1448), event.content);
			}
		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DeviceBluetoothConnectedEvent event) {
		// Only acts while Bluetooth scanning runs; otherwise a reconnect leaves any open dialog
		// and sound as they are.
		if (HardwareManager.getInstance().isBluetoothScanRunning()) {
			//设备在线，取消刚才关闭警告
			if(null != mHardwareOverBlueMaterialDialog && mHardwareOverBlueMaterialDialog.isShowing()){
				mHardwareOverBlueMaterialDialog.dismiss();
				// Setting the field to null after dismissing lets the next disconnect build a
				// fresh dialog.
				mHardwareOverBlueMaterialDialog = null;
			}
			// Stops the sound even when no dialog was showing, for example when the alert was
			// raised as a background notification.
			stopBluetoothFenceBeepManager();
		}
	}
	/**
	 * 手动断开链接,不提示
	 * 非手动断开链接,提示硬件超出蓝牙范围
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DeviceBluetoothDisConnectEvent event) {
		// isNotify false covers the manual disconnect described above, so no alert is raised.
		if (HardwareManager.getInstance().isBluetoothScanRunning() && event.isNotify) {
			Account account = AccountManager.getInstance().getLoginAccount();
			if(mPetstarApplication.isBackground()){
				showHardwareOverBluetoothNotifycation(account, PetStringUtil.getString(R.string.pet_text_1448), event.address, event.isTimeOut);
			}else{
				showHardwareOverBluetoothDialog(account, PetStringUtil.getString(R.string.pet_text_1448), event.address, event.isTimeOut);
			}
		}
	}
	/**
	 * Names the pet whose device MAC matches the disconnected address. If the fetch succeeds but
	 * no pet matches, onNext shows neither a dialog nor a sound; the generic timeout or disconnect
	 * text is used only from onError.
	 */
	private void showHardwareOverBluetoothDialog(final Account account, final String title, final String bluetoothMac, final boolean isTimeOut){
		// Returning early while the dialog is showing keeps repeated disconnect events from
		// stacking dialogs or restarting the sound.
		if(null != mHardwareOverBlueMaterialDialog && mHardwareOverBlueMaterialDialog.isShowing()){
			return;
		}
		if(null != mHardwareOverBlueMaterialDialog && mHardwareOverBlueMaterialDialog.isShowing()){
			return;
		}

		// The callbacks check for a showing dialog again, because one may have been created
		// between this request and its result.
		HardwareController.getInstance().getDevicePetList(account, new Listener<PetListBean>() {
			// Set by onCacheComplete so that onError can still name the pet from cached data. It
			// stays null if no cached result arrived first.
			PetListBean petListBean;
			@Override
			public void onCacheComplete(Controller controller, PetListBean result) {
				super.onCacheComplete(controller, result);
				petListBean = result;
			}

			@Override
			public void onNext(Controller controller, PetListBean result) {
				if(null != mHardwareOverBlueMaterialDialog && mHardwareOverBlueMaterialDialog.isShowing()){
					return;
				}
				List<PetBean> pets = new ArrayList<PetBean>();
				PetBean currentLostPetBean = null;
				// Skips devices with null deviceInfo or onlineStatus 3. The loop does not break,
				// so if two devices share the MAC the last one is used; onError breaks and keeps
				// the first.
				if(null != result && null != result.pets && result.pets.size()>0){
					List<PetBean> hardPetList = result.pets;
					for(PetBean petBean : hardPetList){
						if(null != petBean.deviceInfo && petBean.deviceInfo.onlineStatus != 3){
							pets.add(petBean);
							if(TextUtils.equals(petBean.deviceInfo.mac, bluetoothMac)){
								currentLostPetBean = petBean;
							}
						}
					}
				}
				if(null != currentLostPetBean){
					// The dialog needs a live activity, so nothing is shown or played when the top
					// activity is null or destroyed.
					BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
					if(null == baseActivity || baseActivity.isDestroyedActivity()){
						return;
					}
					if (null == mBluetoothFenceBeepManagerUtils) {
						mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication.getApplicationContext(), R.raw.bluetooth_over);
					}
					// The sound starts before the dialog is built; only the button or a reconnect
					// stops it. Foreground Bluetooth alerts pass 20000 and 20000, while the
					// background paths pass 3000 or 20000 with 500.
					mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareBluetoothDisConnectNotice());
					// cancelable(false) means back or an outside tap cannot close the dialog, so
					// the positive button, which also stops the sound, is the only way out.
					// Storing the dialog in the field feeds the showing checks.
					mHardwareOverBlueMaterialDialog = new MaterialDialog.Builder(baseActivity).title(title).content(currentLostPetBean.name + PetStringUtil.getString(R.string.beibei_text_1017)).positiveText(PetStringUtil.getString(R.string.pet_text_1071)).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							stopBluetoothFenceBeepManager();
						}
					}).show();
				}
			}
			@Override
			public void onError(Controller controller, ClientException clientException) {
				// A dialog may have appeared while the request was running.
				if(null != mHardwareOverBlueMaterialDialog && mHardwareOverBlueMaterialDialog.isShowing()){
					return;
				}
				BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
				if(null == baseActivity || baseActivity.isDestroyedActivity()){
					return;
				}
				// Searches the cached list, if there is one, with the same status and MAC filter
				// as onNext, stopping at the first match.
				PetBean currentLostPetBean = null;
				if(null != petListBean && null != petListBean.pets && petListBean.pets.size()>0){
					List<PetBean> hardPetList = petListBean.pets;
					for(PetBean petBean : hardPetList){
						if(null != petBean.deviceInfo && petBean.deviceInfo.onlineStatus != 3){
							if(TextUtils.equals(petBean.deviceInfo.mac, bluetoothMac)){
								currentLostPetBean = petBean;
								break;
							}
						}
					}
				}
				// Example: a cached pet named A with the lost MAC gives A's name plus a suffix
				// string. With no match, isTimeOut true gives pet_text_224 and false gives
				// pet_text_1550.
				String content = null;
				if(null != currentLostPetBean){
					content = currentLostPetBean.name + PetStringUtil.getString(R.string.beibei_text_1017);
				}else{
					if(isTimeOut){
						content = PetStringUtil.getString(R.string.pet_text_224);
					}else{
						content = PetStringUtil.getString(R.string.pet_text_1550);
					}
				}

				if (null == mBluetoothFenceBeepManagerUtils) {
					mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication.getApplicationContext(), R.raw.bluetooth_over);
				}
				mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareBluetoothDisConnectNotice());
				// Same non-cancelable dialog and sound as in onNext, but with the content chosen
				// above.
				mHardwareOverBlueMaterialDialog = new MaterialDialog.Builder(baseActivity).title(title).content(content).positiveText(PetStringUtil.getString(R.string.pet_text_1071)).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						if(null != mBluetoothFenceBeepManagerUtils) {
							mBluetoothFenceBeepManagerUtils.stopAll();
						}
					}
				}).show();
			}
		});

	}
	/**
	 * The fence text comes from the event itself, so the pet list only decides which branch runs.
	 * onError still shows the alert with the event text.
	 */
	private void showHardwareOverFenceDialog(final Account account, final String title, final String content){
		// Checked before the request so no fetch is made without a live activity. The callbacks
		// check again because the top activity may change in the meantime.
		BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
		if(null == baseActivity || baseActivity.isDestroyedActivity()){
			return;
		}
		// Repeated fence events are dropped while a fence dialog is up.
		if(null != mHardwareOverFenceMaterialDialog && mHardwareOverFenceMaterialDialog.isShowing()){
			return;
		}

		HardwareController.getInstance().getDevicePetList(account, new Listener<PetListBean>() {
			@Override
			public void onNext(Controller controller, PetListBean result) {
				if(null != mHardwareOverFenceMaterialDialog && mHardwareOverFenceMaterialDialog.isShowing()){
					return;
				}
				// Collects pets whose device has deviceInfo and an onlineStatus other than 3.
				List<PetBean> pets = new ArrayList<PetBean>();
				if(null != result && null != result.pets && result.pets.size()>0){
					List<PetBean> hardPetList = result.pets;
					for(PetBean petBean : hardPetList){
						if(null != petBean.deviceInfo && petBean.deviceInfo.onlineStatus != 3){
							pets.add(petBean);
						}
					}
				}
				// Both branches play the fence sound and show the event text. The empty case stops
				// the sound through stopGPSFenceBeepManager; the other branch uses an inline null
				// check.
				if(pets.isEmpty()) {
					BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
					if(null == baseActivity || baseActivity.isDestroyedActivity()){
						return;
					}
					if (null == mGPSFenceBeepManagerUtils) {
						mGPSFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.fence_over);
					}
					// The third argument is the account's fence-notice flag.
					mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareOverFenceNotice());
					mHardwareOverFenceMaterialDialog = new MaterialDialog.Builder(baseActivity).title(title).content(content).positiveText(PetStringUtil.getString(R.string.pet_text_1071)).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							stopGPSFenceBeepManager();
						}
					}).show();
				}else{
					BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
					if(null == baseActivity || baseActivity.isDestroyedActivity()){
						return;
					}
					if (null == mGPSFenceBeepManagerUtils) {
						mGPSFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.fence_over);
					}
					mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareOverFenceNotice());
					mHardwareOverFenceMaterialDialog = new MaterialDialog.Builder(baseActivity).title(title).content(content).positiveText(PetStringUtil.getString(R.string.pet_text_1071)).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if(null != mGPSFenceBeepManagerUtils) {
								mGPSFenceBeepManagerUtils.stopAll();
							}
						}
					}).show();
				}
			}
			@Override
			public void onError(Controller controller, ClientException clientException) {
				// A failed fetch still raises the alert, since the content needs no pet data.
				if(null != mHardwareOverFenceMaterialDialog && mHardwareOverFenceMaterialDialog.isShowing()){
					return;
				}
				BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
				if(null == baseActivity || baseActivity.isDestroyedActivity()){
					return;
				}
				if (null == mGPSFenceBeepManagerUtils) {
					mGPSFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.fence_over);
				}
				mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareOverFenceNotice());
				mHardwareOverFenceMaterialDialog = new MaterialDialog.Builder(baseActivity).title(title).content(content).positiveText(PetStringUtil.getString(R.string.pet_text_1071)).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						if(null != mGPSFenceBeepManagerUtils) {
							mGPSFenceBeepManagerUtils.stopAll();
						}
					}
				}).show();
			}
		});

	}
	/**
	 * Needs no pet list, so it runs synchronously. An older power dialog still on screen is
	 * dismissed and replaced, so the user sees the newest event content.
	 */
	private void showHardwarePowerLowDialog(final Account account, final String title, final String content){
		BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
		if(null == baseActivity || baseActivity.isDestroyedActivity()){
			return;
		}
		if(null != mHardwarePowerLowMaterialDialog && mHardwarePowerLowMaterialDialog.isShowing()){
			mHardwarePowerLowMaterialDialog.dismiss();
			mHardwarePowerLowMaterialDialog = null;
		}
		if(null == mDeviceLowPowerBeepManagerUtils){
			mDeviceLowPowerBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.power_low);
		}
		// Power alerts pass 0 and 500 in both the dialog and the notification path, unlike the
		// 20000 first argument of the fence alerts.
		mDeviceLowPowerBeepManagerUtils.playBeepSoundAndVibrate(0, 500,account.isShowHardwarePowerLowNotice());
		// The positive button stops the power sound, and cancelable(false) makes that button the
		// only way to close the dialog.
		mHardwarePowerLowMaterialDialog = new MaterialDialog.Builder(baseActivity).title(title).content(content).cancelable(false).positiveText(PetStringUtil.getString(R.string.pet_text_1071)).onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				if(null != mDeviceLowPowerBeepManagerUtils) {
					mDeviceLowPowerBeepManagerUtils.stopAll();
				}
			}
		}).show();
	}

	/**
	 * Background variant of the Bluetooth alert. It does the same MAC lookup but posts a
	 * notification, and it checks no showing state, so each qualifying event sounds again.
	 */
	private void showHardwareOverBluetoothNotifycation(final Account account, final String title, final String bluetoothMac, final boolean isTimeOut) {
		HardwareController.getInstance().getDevicePetList(account, new Listener<PetListBean>() {
			PetListBean petListBean;
			@Override
			public void onCacheComplete(Controller controller, PetListBean result) {
				super.onCacheComplete(controller, result);
				petListBean = result;
			}

			@Override
			public void onNext(Controller controller, PetListBean result) {
				// Every device with deviceInfo and onlineStatus other than 3 goes into pets, which
				// is handed to the walk screen when a matching pet is found.
				List<PetBean> pets = new ArrayList<PetBean>();
				PetBean currentLostPetBean = null;
				if(null != result && null != result.pets && result.pets.size()>0){
					List<PetBean> hardPetList = result.pets;
					for(PetBean petBean : hardPetList){
						if(null != petBean.deviceInfo && petBean.deviceInfo.onlineStatus != 3){
							pets.add(petBean);
							if(TextUtils.equals(petBean.deviceInfo.mac, bluetoothMac)){
								currentLostPetBean = petBean;
							}
						}
					}
				}
				// A matched pet makes the notification open the walk activity with the pet list.
				// No match opens the main activity with the generic timeout or disconnect text.
				if(null != currentLostPetBean){
					if (null == mBluetoothFenceBeepManagerUtils) {
						mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.bluetooth_over);
					}
					mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(3000, 500, account.isShowHardwareBluetoothDisConnectNotice());

					Bundle bundle = new Bundle();
					// The cast holds because pets is an ArrayList, which implements Serializable.
					bundle.putSerializable("pets", (Serializable) pets);
					// The bundle also carries mode 34, which the fence notification path does not
					// set.
					bundle.putInt("mode", 34);
					Intent intent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, HardwareWalkActivity.class.getName(), bundle);
					// Bluetooth and fence notifications share id 2336, so a newer one replaces an
					// older one in the status bar.
					showHardwareNotifycation(title, 2336, currentLostPetBean.name + PetStringUtil.getString(R.string.beibei_text_1017), intent);
				}else{
					if (null == mBluetoothFenceBeepManagerUtils) {
						mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.bluetooth_over);
					}
					// The unmatched case passes 20000 and 500, where the matched case passes 3000
					// and 500.
					mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareBluetoothDisConnectNotice());
					Intent intent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, HardwareMainActivity.class.getName());
					String content = isTimeOut?PetStringUtil.getString(R.string.pet_text_224):PetStringUtil.getString(R.string.pet_text_1550);
					showHardwareNotifycation(title, 2336, content, intent);
				}
			}
			@Override
			public void onError(Controller controller, ClientException clientException) {
				// Same fallback as the dialog's onError: the first cached match names the pet;
				// otherwise isTimeOut picks one of two generic texts.
				PetBean currentLostPetBean = null;
				if(null != petListBean && null != petListBean.pets && petListBean.pets.size()>0){
					List<PetBean> hardPetList = petListBean.pets;
					for(PetBean petBean : hardPetList){
						if(null != petBean.deviceInfo && petBean.deviceInfo.onlineStatus != 3){
							if(TextUtils.equals(petBean.deviceInfo.mac, bluetoothMac)){
								currentLostPetBean = petBean;
								break;
							}
						}
					}
				}
				String content = null;
				if(null != currentLostPetBean){
					content = currentLostPetBean.name + PetStringUtil.getString(R.string.beibei_text_1017);
				}else{
					if(isTimeOut){
						content = PetStringUtil.getString(R.string.pet_text_224);
					}else{
						content = PetStringUtil.getString(R.string.pet_text_1550);
					}
				}

				if (null == mBluetoothFenceBeepManagerUtils) {
					mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.bluetooth_over);
				}
				mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareBluetoothDisConnectNotice());
				// With no fresh pet list to pass, a tap opens the main activity.
				Intent intent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, HardwareMainActivity.class.getName());
				showHardwareNotifycation(title, 2336, content, intent);
			}
		});
	}

	/**
	 * Background fence alert. Its text always comes from the event, and only the tap target
	 * depends on the pet list.
	 */
	private void showHardwareOverFenceNotifycation(final Account account, final String title, final String content) {

		HardwareController.getInstance().getDevicePetList(account, new Listener<PetListBean>() {
			@Override
			public void onNext(Controller controller, PetListBean result) {
				List<PetBean> pets = new ArrayList<PetBean>();
				if(null != result && null != result.pets && result.pets.size()>0){
					List<PetBean> hardPetList = result.pets;
					for(PetBean petBean : hardPetList){
						if(null != petBean.deviceInfo && petBean.deviceInfo.onlineStatus != 3){
							pets.add(petBean);
						}
					}
				}
				// Example: if every device lacks deviceInfo or has onlineStatus 3, pets is empty
				// and a tap opens the main activity. With at least one qualifying device, a tap
				// opens the walk activity with that list.
				if(pets.isEmpty()) {
					if (null == mGPSFenceBeepManagerUtils) {
						mGPSFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.fence_over);
					}
					mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareOverFenceNotice());

					Intent intent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, HardwareMainActivity.class.getName());
					showHardwareNotifycation(title, 2336, content, intent);
				}else{
					if (null == mGPSFenceBeepManagerUtils) {
						mGPSFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.fence_over);
					}
					mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareOverFenceNotice());
					Bundle bundle = new Bundle();
					// No mode extra is added here, unlike the Bluetooth walk notification.
					bundle.putSerializable("pets", (Serializable) pets);
					Intent intent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, HardwareWalkActivity.class.getName(), bundle);
					showHardwareNotifycation(title, 2336, content, intent);
				}
			}
			@Override
			public void onError(Controller controller, ClientException clientException) {
				// On error the alert is still posted, and a tap opens the main activity.
				if (null == mGPSFenceBeepManagerUtils) {
					mGPSFenceBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.fence_over);
				}
				mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareOverFenceNotice());

				Intent intent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, HardwareMainActivity.class.getName());
				showHardwareNotifycation(title, 2336, content, intent);
			}
		});
	}

	/**
	 * Runs synchronously with no pet lookup. Id 2337 keeps it apart from the shared fence and
	 * Bluetooth id, and the null intent leaves the notification without a content intent.
	 */
	private void showHardwarePowerLowNotifycation(final Account account, final String title, final String content) {
		if (null == mDeviceLowPowerBeepManagerUtils) {
			mDeviceLowPowerBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.power_low);
		}
		mDeviceLowPowerBeepManagerUtils.playBeepSoundAndVibrate(0, 500, account.isShowHardwarePowerLowNotice());
		showHardwareNotifycation(title, 2337, content, null);
	}
	
	/**
	 * Posting waits 600 ms on the main thread executor. The title, content and intent are captured
	 * at call time.
	 */
	private void showHardwareNotifycation(final String title, final int noticeId, final String content, final Intent intent) {
		MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
			
			@Override
			public void run() {
				NotificationManager nm = (NotificationManager) mPetstarApplication.getSystemService(Context.NOTIFICATION_SERVICE);
				// setAutoCancel(true) removes the notification when the user taps it.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mPetstarApplication).setContentTitle(title).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true);

				builder.setContentText(content);
				// Applies the reflective builder tweak before build(); a failure there does not
				// stop the notification from being posted.
				fixedNotifucationBuilder(builder);
				if (null != intent) {
					// noticeId also serves as the PendingIntent request code. With
					// FLAG_UPDATE_CURRENT, a later alert with the same id updates the extras of
					// the existing PendingIntent instead of creating a second one.
					PendingIntent resultPendingIntent = PendingIntent.getActivity(mPetstarApplication, noticeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(resultPendingIntent);
				}
				// Notifying with an id already on screen replaces that notification.
				nm.notify(noticeId,builder.build());

			}
		}, 600);
	}

	/**
	 * Cancels by id after the same 600 ms delay used when posting.
	 */
	private void dismissHardwareNotifycation(final int noticeId) {
		MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
			
			@Override
			public void run() {
				NotificationManager nm = (NotificationManager) mPetstarApplication.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(noticeId);
			}
		}, 600);
	}

	/**
	 * Starts the intent from the top activity when it is alive, and from the application context
	 * otherwise.
	 */
	private void launchStartActivity(Intent intent) {
		final BaseActivity baseActivity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
		if (baseActivity != null && !baseActivity.isDestroyedActivity()) {
			baseActivity.startActivity(intent);
		} else {
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
			// non-activity Context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mPetstarApplication.startActivity(intent);
		}
	}

	/**
	 * 通过反射调用 setInternalApp，失败时忽略
	 * @param builder
	 */
	private static void fixedNotifucationBuilder ( NotificationCompat.Builder builder){
			try {
				// The class and method are looked up by name at runtime, so a missing class or
				// method ends in the catch block.
				Class notifyBuilderClz = Class.forName( "android.app.Notification$Builder" );
				Method setInternalApp = notifyBuilderClz.getDeclaredMethod( "setInternalApp", int.class );
				// Passes 1 as the single int argument to the method found above.
				setInternalApp.invoke( builder, 1 );
			} catch ( Exception e ){
				return;
			}
 }
}
