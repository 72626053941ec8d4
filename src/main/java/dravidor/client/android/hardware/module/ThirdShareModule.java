/*
 * Adapts the share library's singleton helper to the module lifecycle so screens can check whether
 * QQ, QZone, Weibo and WeChat clients and tokens are usable, run OAuth, fetch account profiles,
 * share content and clear stored authorization. Each public call looks up the helper with the
 * manager's current activity and passes that same activity as the context, so the manager must
 * have an activity attached whenever these methods run. Auth, profile and share calls wrap the
 * caller's listener in a relay that forwards each outcome and, on failure, posts the throwable to
 * the exception log before forwarding it. Of the lifecycle hooks, only activity creation does
 * work: the first time it finds the logo path empty, it writes a bundled image to a file and keeps
 * that path in a static field shared by all instances.
 */
package dravidor.client.android.hardware.module;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.sharelib.IShareInterface;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.OnCheckTokenListener;
import callara.client.android.sharelib.OnGetPlatformAccountInfoListener;
import callara.client.android.sharelib.ShareUtils;

import java.io.File;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * 第三方分享组件
 */
public class ThirdShareModule extends BaseModule implements IShareInterface {

	/**
	 * Path of the saved share logo file. It is empty until the save started in onActivityCreate
	 * reports back, and it is static, so a later activity creation that finds it set skips saving
	 * again.
	 */
	public static String LOGO_IMAGE_PATH;
	public static String LOGO_IMAGE_PATH_WEIBO;


	/**
	 * This holds a string resource id, not the name itself; getWeiBoName resolves the same
	 * resource to text.
	 */
	public static final int WEIBO_NAME = R.string.weibo_name_dravidor_intelligent;
	public static String getWeiBoName(){
		return PetStringUtil.getString(R.string.weibo_name_dravidor_intelligent);
	}
	
	/**
	 * Supplies the host activity, which serves as both the helper lookup key and the context in
	 * every library call below.
	 */
	private ModuleManager mModuleManager;

	/**
	 * Distinct integer codes, 1 to 5, for the five share targets; none of them is read inside this
	 * class.
	 */
	public static final int SHARE_TYPE_QQ = 1;
	public static final int SHARE_TYPE_QZONE = 2;
	public static final int SHARE_TYPE_SINA = 3;
	public static final int SHARE_TYPE_WECHAT = 4;
	public static final int SHARE_TYPE_WECHAT_MOMECTS = 5;

	public ThirdShareModule(ModuleManager moduleManager){
		mModuleManager = moduleManager;
	}

	@Override
	public void onActivityCreateView(View contentView) {
		
	}

	@Override
	public void onActivityCreate() {
		// TextUtils.isEmpty treats both null (the initial static value) and an empty path as
		// missing, so either triggers the save; once a path is stored, later creations do nothing.
		if (TextUtils.isEmpty(LOGO_IMAGE_PATH)) {
			// The login account is handed to the picture controller along with the file name and
			// drawable; how a missing account is treated is decided there.
			Account account = AccountManager.getInstance().getLoginAccount();
			PictureController.getInstance().savePicToFile(account,
					"121share_logo.jpg", R.drawable.share_local_img,
					new Listener<File>() {
						@Override
						public void onNext(Controller requester, File object) {
							// Only this callback assigns the path, so any code that reads
							// LOGO_IMAGE_PATH before it runs sees null.
							LOGO_IMAGE_PATH = object.getPath();
						}
					});
		}
	}

	@Override
	public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityResume() {
	}

	@Override
	public void onActivityPause() {
	}

	@Override
	public void onActivityFinish() {
	}

	@Override
	public void onActivitySaveInstanceState(Bundle outState) {
	}

	@Override
	public void onActivityRelease() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getModuleName() {
		return "ThirdShareModule";
	}

	@Override
	public boolean checkWeiboClientValid() {
		// None of the checks computes anything here: each fetches the helper for the current
		// activity and returns its answer unchanged, so the result reflects the library's view at
		// call time.
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkWeiboClientValid(mModuleManager.getActivity());
	}

	@Override
	public boolean checkQQClientValid() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkQQClientValid(mModuleManager.getActivity());
	}

	@Override
	public boolean checkWechatClientValid() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkWechatClientValid(mModuleManager.getActivity());
	}

	@Override
	public boolean checkQzoneClientValid() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkQzoneClientValid(mModuleManager.getActivity());
	}

	/**
	 * These token checks return the library's boolean directly, while the Expired variants below
	 * deliver their answer through the listener passed in.
	 */
	@Override
	public boolean checkWeiboToken() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkWeiboToken(mModuleManager.getActivity());
	}

	@Override
	public boolean checkQZoneToken() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkQZoneToken(mModuleManager.getActivity());
	}

	@Override
	public boolean checkQQToken() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkQQToken(mModuleManager.getActivity());
	}

	@Override
	public boolean checkWechatToken() {
		return ShareUtils.getInstance(mModuleManager.getActivity()).checkWechatToken(mModuleManager.getActivity());
	}

	@Override
	public void checkWeiboTokenExpired(OnCheckTokenListener listener) {
		// Weibo maps to the library's Sina-named method here and in the auth and profile calls;
		// the listener is passed straight through, with no null check or logging.
		ShareUtils.getInstance(mModuleManager.getActivity()).checkSinaTokenExpired(mModuleManager.getActivity(), listener);
	}

	@Override
	public void checkQQTokenExpired(OnCheckTokenListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).checkQQTokenExpired(mModuleManager.getActivity(),listener);
	}

	@Override
	public void checkWechatTokenExpired(OnCheckTokenListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).checkWechatTokenExpired(mModuleManager.getActivity(), listener);
	}

	@Override
	public void weiboAuth(final OnAuthListener listener) {
		// The anonymous relay forwards all three outcomes unchanged; refreshToken, accessToken and
		// expiresIn arrive exactly as the library reports them.
		ShareUtils.getInstance(mModuleManager.getActivity()).sinaAuth(mModuleManager.getActivity(), new OnAuthListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				// The failure is logged only inside the null check, so a call made with a null
				// listener drops both the callback and the log entry.
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "oauth weibo fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void qqAuth(final OnAuthListener listener) {
		// This relay has the same shape as the one in weiboAuth and differs only in the library
		// method and the log message, so edits to the relay pattern must be repeated in all four
		// auth methods to keep them consistent.
		ShareUtils.getInstance(mModuleManager.getActivity()).qqAuth(mModuleManager.getActivity(), new OnAuthListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "oauth qq fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void qZoneAuth(final OnAuthListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).qZoneAuth(mModuleManager.getActivity(), new OnAuthListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "oauth qzone fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void wechatAuth(final OnAuthListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).wechatAuth(mModuleManager.getActivity(), new OnAuthListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "oauth wechat fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void getWeiboPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
		// Profile lookups forward the tokens together with name, gender, head image URL and
		// description, in the order the library supplies them; gender stays the library's int
		// code.
		ShareUtils.getInstance(mModuleManager.getActivity()).getSinaPlatformInfo(mModuleManager.getActivity(), new OnGetPlatformAccountInfoListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn, String name, int gender, String headImageUrl, String description) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn,name,gender,headImageUrl,description);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "get weibo platform info fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void getQQPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).getQQPlatformInfo(mModuleManager.getActivity(), new OnGetPlatformAccountInfoListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn, String name, int gender, String headImageUrl, String description) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn,name,gender,headImageUrl,description);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "get qq platform info fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void getWeChatPlatformInfo(final OnGetPlatformAccountInfoListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).getWeChatPlatformInfo(mModuleManager.getActivity(),new OnGetPlatformAccountInfoListener() {
			@Override
			public void onComplete(String refreshToken, String accessToken, long expiresIn, String name, int gender, String headImageUrl, String description) {
				if(listener != null){
					listener.onComplete(refreshToken, accessToken, expiresIn,name,gender,headImageUrl,description);
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "get wechat platform info fail", throwable);
					listener.onFail(throwable);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null){
					listener.onCancel();
				}
			}
		});
	}

	@Override
	public void shareToWeibo(String title,String imageUrl, final ShareUtils.PlatformShareListener listener) {
		// Weibo sharing takes only a title and an image URL, whereas the QQ and QZone variants
		// also take content, a link and an isLocal flag, all of which go to the library as given.
		ShareUtils.getInstance(mModuleManager.getActivity()).shareToWeibo(mModuleManager.getActivity(), title, imageUrl, new ShareUtils.PlatformShareListener() {
			@Override
			public void onComplete(String platformName) {
				if(listener != null){
					listener.onComplete(platformName);
				}
			}

			@Override
			public void onError(String platformName, Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "share to weibo fail", throwable);
					listener.onError(platformName, throwable);
				}
			}

			@Override
			public void onCancel(String platformName) {
				if(listener != null){
					listener.onCancel(platformName);
				}
			}
		});
	}

	@Override
	public void shareToQQ(String title,String content, String imageUrl,String shareUrl,boolean isLocal,final ShareUtils.PlatformShareListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).shareToQQ(mModuleManager.getActivity(), title,content, imageUrl,shareUrl,isLocal, new ShareUtils.PlatformShareListener() {
			@Override
			public void onComplete(String platformName) {
				if(listener != null){
					listener.onComplete(platformName);
				}
			}

			@Override
			public void onError(String platformName, Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "share to qq fail", throwable);
					listener.onError(platformName, throwable);
				}
			}

			@Override
			public void onCancel(String platformName) {
				if(listener != null){
					listener.onCancel(platformName);
				}
			}
		});
	}

	@Override
	public void shareToQZone(String title,String content, String imageUrl,String shareUrl,boolean isLocal,final ShareUtils.PlatformShareListener listener) {
		ShareUtils.getInstance(mModuleManager.getActivity()).shareToQZone(mModuleManager.getActivity(), title,content, imageUrl,shareUrl,isLocal,new ShareUtils.PlatformShareListener() {
			@Override
			public void onComplete(String platformName) {
				if(listener != null){
					listener.onComplete(platformName);
				}
			}

			@Override
			public void onError(String platformName, Throwable throwable) {
				if(listener != null){
					ExceptionLogUtils.postCatchedException("ThirdShare", "share to qzone fail", throwable);
					listener.onError(platformName, throwable);
				}
			}

			@Override
			public void onCancel(String platformName) {
				if(listener != null){
					listener.onCancel(platformName);
				}
			}
		});
	}

	@Override
	public void shareToWechat(String title,String content, String logoPath, String shareUrl, int shareForm,final ShareUtils.PlatformShareListener listener) {
		// WeChat sharing checks the client before calling the library; if it is not usable, the
		// user sees a one-button dialog and the listener receives no callback at all.
		if(!checkWechatClientValid()){
			// This branch builds the dialog directly with MaterialDialog on the activity, using
			// the same three strings that shareToWechatMoments shows through the dialog module.
			new MaterialDialog.Builder(mModuleManager.getActivity())
					.title(PetStringUtil.getString(R.string.pet_text_1362))
					.content(PetStringUtil.getString(R.string.pet_text_289))
					.positiveText(PetStringUtil.getString(R.string.pet_text_136))
					.show();
		}else {
			// logoPath and shareForm pass through to the library unchanged.
			ShareUtils.getInstance(mModuleManager.getActivity()).shareToWechat(mModuleManager.getActivity(), title,content, logoPath,shareUrl, shareForm,new ShareUtils.PlatformShareListener() {
				@Override
				public void onComplete(String platformName) {
					if(listener != null){
						listener.onComplete(platformName);
					}
				}

				@Override
				public void onError(String platformName, Throwable throwable) {
					if(listener != null){
						ExceptionLogUtils.postCatchedException("ThirdShare", "share to wechat fail", throwable);
						listener.onError(platformName, throwable);
					}
				}

				@Override
				public void onCancel(String platformName) {
					if(listener != null){
						listener.onCancel(platformName);
					}
				}
			});
		}
	}

	@Override
	public void shareToWechatMoments(String title,String content,String imagPath,String shareUrl,int shareFrom, final ShareUtils.PlatformShareListener listener) {
		// This is the same client gate as in shareToWechat, so without a usable client the
		// listener again receives no callback.
		if(!checkWechatClientValid()){
			// Shows the dialog through the manager's dialog module, with null as the last
			// argument, instead of building it here.
			mModuleManager.getDialogModule().showOneButtonDialog(PetStringUtil.getString(R.string.pet_text_1362), PetStringUtil.getString(R.string.pet_text_289), PetStringUtil.getString(R.string.pet_text_136), null);
		}else {
			ShareUtils.getInstance(mModuleManager.getActivity()).shareToWechatMoments(mModuleManager.getActivity(), title,content, imagPath,shareUrl,shareFrom, new ShareUtils.PlatformShareListener() {
				@Override
				public void onComplete(String platformName) {
					if(listener != null){
						listener.onComplete(platformName);
					}
				}

				@Override
				public void onError(String platformName, Throwable throwable) {
					if(listener != null){
						ExceptionLogUtils.postCatchedException("ThirdShare", "share to wechatmoments fail", throwable);
						listener.onError(platformName, throwable);
					}
				}

				@Override
				public void onCancel(String platformName) {
					if(listener != null){
						listener.onCancel(platformName);
					}
				}
			});
		}
	}


	/**
	 * SMS sharing takes no listener and skips the client check, so this module never observes its
	 * result.
	 */
	@Override
	public void shareToShortMessage(String mobile,String content) {
		ShareUtils.getInstance(mModuleManager.getActivity()).shareToShortMessage(mModuleManager.getActivity(),mobile,content);
	}

	/**
	 * Clearing auth is delegated per platform; this class keeps no tokens of its own, so nothing
	 * here needs resetting.
	 */
	@Override
	public void clearQQAuth() {
		ShareUtils.getInstance(mModuleManager.getActivity()).clearQQAuth(mModuleManager.getActivity());
	}

	@Override
	public void clearWeiboAuth() {
		ShareUtils.getInstance(mModuleManager.getActivity()).clearWeiBoAuth(mModuleManager.getActivity());
	}

	@Override
	public void clearWechatAuth() {
		ShareUtils.getInstance(mModuleManager.getActivity()).clearWechatAuth(mModuleManager.getActivity());
	}
}
