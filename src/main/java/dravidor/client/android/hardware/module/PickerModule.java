/*
 * Launches media selection from the in-app gallery selector or the system camera, and turns each
 * returned activity result into a call on a PickerMediaModuleCallback. Each launch method tags its
 * startActivityForResult with its own request code, and onActivityResult dispatches on that code,
 * so the host must forward its activity results here for anything to be delivered. Avatar results,
 * from either the selector or the camera, go through PhotoCropActivity first and reach the
 * callback only when the crop result comes back. Camera photos are written to a file whose path is
 * held in mLastCameraPicOutPath between launch and result. That path is carried through the
 * instance-state bundle so a recreated activity can still find the file.
 */
package dravidor.client.android.hardware.module;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.media.PhotoCropActivity;
import dravidor.client.android.hardware.ui.media.gallery.MultiMediaSelectorActivity;

/**
 * 资源选择器
 */
public class PickerModule extends BaseModule {
    /**
     * MediaSelector 参数，RequestCode
     */
    private static final int REQUEST_CODE_PICKER_SINGLE_AVATAR = 64002;
    /**
     * The request codes 64001 to 64007 and 64049 are all distinct, which is what lets
     * onActivityResult tell each launch apart, so a new code must not collide with any of them.
     */
    private static final int REQUEST_CODE_PICKER_SINGLE_PICKER_IMAGE = 64004;
    private static final int REQUEST_CODE_PICKER_SINGLE_PICKER_VIDEO = 64005;
    private static final int REQUEST_CODE_PICKER_MULTI_PICKER = 64006;

    //--------------------------------------------------------------------------------
    /**
     * 图片裁剪参数，RequestCode
     */
    private static final int REQUEST_CODE_CROP = 64049;
    /**
     * SystemCamera 拍照参数，RequestCode
     */
    private static final int REQUEST_CODE_SYSTEM_CAMERA_AVATAR = 64001;
    /**
     * Of the camera codes, 64001 feeds the crop step, 64003 returns the photo directly after
     * rotation, and 64007 is for video.
     */
    private static final int REQUEST_CODE_SYSTEM_CAMERA_PICKER = 64003;
    //--------------------------------------------------------------------------------
    private static final int REQUEST_CODE_SYSTEM_CAMERA_VIDEO_PICKER = 64007;

    /**
     * Absolute path the camera was told to write a photo to; it is set by makeLastCameraOutputFile
     * and cleared once its result is handled, so a later result never reads a stale path.
     */
    private String mLastCameraPicOutPath;
    /**
     * Path of the captured video, filled from the returned content Uri during result handling and
     * cleared right after.
     */
    private String mLastCameraVideoOutPath;
    private ModuleManager mModuleManager;
    /**
     * Receiver of all results; it is nulled in onActivityRelease, which is why every delivery
     * checks it first.
     */
    private PickerMediaModuleCallback mPickerMediaModuleCallback;

    public PickerModule(ModuleManager moduleManager, PickerMediaModuleCallback callback) {
        mModuleManager = moduleManager;
        mPickerMediaModuleCallback = callback;
    }

    @Override
    public void onActivityCreateView(View contentView) {
    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
        // The keys must match those written in onActivitySaveInstanceState; a null bundle leaves
        // both paths as they are.
        if (savedInstanceState != null) {
            mLastCameraPicOutPath = savedInstanceState.getString("LastCameraPicOutPath");
            mLastCameraVideoOutPath = savedInstanceState.getString("LastCameraVideoOutPath");
        }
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
        // Persisting the paths lets a camera result that arrives after the activity was recreated
        // still locate the file it asked the camera to write.
        if (outState != null) {
            outState.putString("LastCameraPicOutPath", mLastCameraPicOutPath);
            outState.putString("LastCameraVideoOutPath", mLastCameraVideoOutPath);
        }
    }

    @Override
    public void onActivityRelease() {
        // From here on every result branch skips delivery, including the rotation listener if it
        // completes later.
        mPickerMediaModuleCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first selected Uri is used, and its thumbnail, if the selector sent one, is
        // passed to the cropper; the callback is not called here but when REQUEST_CODE_CROP
        // returns.
        if (requestCode == REQUEST_CODE_PICKER_SINGLE_AVATAR && resultCode == Activity.RESULT_OK && data != null) {//单选头像回调
            List<String> uris = data.getStringArrayListExtra("select_result");
            if (uris != null && !uris.isEmpty()) {
                Uri uri = UriUtils.parseUri(uris.get(0));
                if (uri != null) {
                    Uri thumbUri = null;
                    List<String> thumbUris = data.getStringArrayListExtra("select_result_thumb");
                    if (thumbUris != null && !thumbUris.isEmpty()) {
                        thumbUri = UriUtils.parseUri(thumbUris.get(0));
                    }
                    PhotoCropActivity.launchForResult(mModuleManager.getActivity(), uri, thumbUri, REQUEST_CODE_CROP);
                }
            }
        } else if (requestCode == REQUEST_CODE_SYSTEM_CAMERA_AVATAR) {//系统相机拍摄头像回调
            // The photo is located only through the path recorded at launch, and a cancelled
            // capture skips the crop.
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mLastCameraPicOutPath)) {
                File file = new File(mLastCameraPicOutPath);
                PhotoCropActivity.launchForResult(mModuleManager.getActivity(), Uri.fromFile(file), REQUEST_CODE_CROP);
            }
            // Cleared whatever the result code, so a cancelled capture does not leave a path that
            // a later camera result could pick up.
            mLastCameraPicOutPath = null;
        } else if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK && data != null) {//头像裁剪回调
            // The cropped image arrives as the result's data Uri; without one nothing is
            // delivered.
            Uri uri = data.getData();
            if (uri != null && mPickerMediaModuleCallback != null) {
                mPickerMediaModuleCallback.onPickerImage(uri);
            }
        } else if (requestCode == REQUEST_CODE_PICKER_SINGLE_PICKER_IMAGE && resultCode == Activity.RESULT_OK && data != null) {//单选图片资源回调
            List<String> uris = data.getStringArrayListExtra("select_result");

            // Only the first entry is delivered even if the selector returned more.
            if (uris != null && !uris.isEmpty()) {
                Uri uri = UriUtils.parseUri(uris.get(0));
                if (uri != null && mPickerMediaModuleCallback != null) {
                    mPickerMediaModuleCallback.onPickerImage(UriUtils.parseUri(uris.get(0)));
                }
            }
        } else if (requestCode == REQUEST_CODE_PICKER_SINGLE_PICKER_VIDEO && resultCode == Activity.RESULT_OK && data != null) {//单选视频资源回调
            List<String> uris = data.getStringArrayListExtra("select_result");
            // The thumbnail is optional: a missing or empty thumbnail list gives a null thumbUri,
            // unlike the camera video branch, which passes Uri.EMPTY.
            List<String> thumbUris = data.getStringArrayListExtra("select_result_thumb");
            if (uris != null && !uris.isEmpty()) {
                Uri uri = UriUtils.parseUri(uris.get(0));
                if (uri != null && mPickerMediaModuleCallback != null) {
                    mPickerMediaModuleCallback.onPickerVideo(
                            UriUtils.parseUri(uris.get(0)),
                            thumbUris == null || thumbUris.isEmpty() ? null : UriUtils.parseUri(thumbUris.get(0)));
                }
            }
        } else if (requestCode == REQUEST_CODE_PICKER_MULTI_PICKER && resultCode == Activity.RESULT_OK && data != null) {//多选图片资源回调
            List<String> uris = data.getStringArrayListExtra("select_result");

            // Entries that UriUtils.parseUri turns into null are dropped, so three strings with
            // one unparseable give a list of two; the callback still fires when every entry was
            // dropped and the list is empty.
            if (uris != null && !uris.isEmpty()) {
                List<Uri> list = new ArrayList<Uri>();
                for (int i = 0; i < uris.size(); i++) {
                    Uri uri = UriUtils.parseUri(uris.get(i));
                    if (uri != null) {
                        list.add(uri);
                    }
                }
                if (mPickerMediaModuleCallback != null) {
                    mPickerMediaModuleCallback.onPickerImages(list);
                }
            }
        } else if (requestCode == REQUEST_CODE_SYSTEM_CAMERA_PICKER) {//系统相机拍摄一般图片回调
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mLastCameraPicOutPath)) {//获取相机图片
                // The login account is passed to PictureController, which rotates the captured
                // file asynchronously and reports back through the listener.
                Account account = AccountManager.getInstance().getLoginAccount();

                // 异步旋转
                PictureController.getInstance().rotationPicReturnFile(account, new File(mLastCameraPicOutPath),
                        new Listener<File>() {

                            @Override
                            public void onStart(Controller controller) {
                                // A progress dialog covers the rotation; both onNext and onError
                                // dismiss it, so each outcome has to keep its dismiss call or the
                                // dialog stays up.
                                mModuleManager.getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_480), false);
                            }

                            @Override
                            public void onNext(Controller controller, File result) {
                                mModuleManager.getDialogModule().dismissDialog();
                                // Only a result that passes FileUtils.checkFile reaches the
                                // callback; otherwise the capture is dropped without a message.
                                if (FileUtils.checkFile(result)) {
                                    if (mPickerMediaModuleCallback != null) {
                                        mPickerMediaModuleCallback.onPickerImage(Uri.fromFile(result));
                                    }
                                }
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                mModuleManager.getDialogModule().dismissDialog();
                            }
               });
            }
            // The listener works from the File built from this path before the call, so clearing
            // the field here does not affect the pending rotation.
            mLastCameraPicOutPath = null;
        } else if (requestCode == REQUEST_CODE_SYSTEM_CAMERA_VIDEO_PICKER) {//系统相机拍摄视频回调
            //第一步，判断result状态，并拿到媒体数据路径
            if (resultCode == Activity.RESULT_OK && data != null) {//先获取视频资源
                // The returned content Uri is resolved to a file path through MediaStore and kept
                // in the video field; a null path skips the thumbnail and callback steps.
                mLastCameraVideoOutPath = getFilePathFromContentUri(data.getData());
                //第二步，生成视频缩略图，然后执行回调
                if (!TextUtils.isEmpty(mLastCameraVideoOutPath)) {
                    File videoFile = new File(mLastCameraVideoOutPath);
                    if (FileUtils.checkFile(videoFile)) {
                        if (mPickerMediaModuleCallback != null) {
                            // The MICRO_KIND thumbnail is a small frame taken from the video file
                            // itself.
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mLastCameraVideoOutPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // The thumbnail reuses the photo output location, which also
                                // overwrites mLastCameraPicOutPath; that field is cleared at the
                                // end of this branch.
                                File outFile = makeLastCameraOutputFile();
                                BitmapUtils.saveBitmap(outFile, bitmap);
                                mPickerMediaModuleCallback.onPickerVideo(Uri.fromFile(videoFile), Uri.fromFile(outFile));
                            } else {
                                //缩略图获取失败，返回一个Uri.EMPTY，表示缩略图没有生成
                                mPickerMediaModuleCallback.onPickerVideo(Uri.fromFile(videoFile), Uri.EMPTY);
                            }
                        }
                    }
                }
            }
            //第三步，再执行必要的数据清理
            mLastCameraPicOutPath = null;
            mLastCameraVideoOutPath = null;
        }
    }

    /**
     * Looks up the MediaStore DATA column for a content Uri and returns the first row's value. It
     * returns null when the Uri or activity is null, when the query gives no cursor, or when the
     * cursor has no rows, and it closes the cursor after reading.
     */
    public String getFilePathFromContentUri(Uri selectedVideoUri) {
        String filePath = null;
        if (selectedVideoUri != null) {
            String[] filePathColumn = {MediaStore.Video.Media.DATA};
            Context context = mModuleManager.getActivity();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    // If the cursor is empty, moveToFirst returns false and the path stays
                    // null.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    @Override
    public String getModuleName() {
        // Fixed name string identifying this module.
        return "PickerModule";
    }

    /**
     * 启动系统相机进行头像拍摄
     */
    public void launchSystemCameraToAvatarForResult() {
        // Creating the file also records its path in mLastCameraPicOutPath, which the 64001 result
        // branch reads back; a null file means no output location could be made and shows a toast
        // instead of launching.
        File file = makeLastCameraOutputFile();
        if (file != null) {
            Intent intent = IntentUtils.photoCapture(mModuleManager.getActivity(), file.getAbsolutePath());
            // Checked before launching so a device with no matching camera app gets a toast rather
            // than a failed start.
            if (IntentUtils.isIntentAvailable(mModuleManager.getActivity(), intent)) {
                mModuleManager.getActivity().startActivityForResult(intent, REQUEST_CODE_SYSTEM_CAMERA_AVATAR);
            } else {
                ToastUtils.show(mModuleManager.getActivity(), PetStringUtil.getString(R.string.pet_text_788), Toast.LENGTH_LONG);
            }
        } else {
            ToastUtils.show(mModuleManager.getActivity(), PetStringUtil.getString(R.string.pet_text_691));
        }
    }

    /**
     * 启动选择器进行头像获取
     */
    public void launchPickerToAvatarForResult() {
        // 这边是选择 单个头像的
        MultiMediaSelectorActivity.launchSingleForResult(mModuleManager.getActivity(), 0, REQUEST_CODE_PICKER_SINGLE_AVATAR);
    }

    /**
     * 启动系统相机进行图片拍摄
     */
    public void launchSystemCameraToPictureForResult() {
        // Same launch as the avatar capture except for request code 64003, which sends the photo
        // through rotation rather than cropping.
        File file = makeLastCameraOutputFile();
        if (file != null) {
            Intent intent = IntentUtils.photoCapture(mModuleManager.getActivity(), file.getAbsolutePath());
            if (IntentUtils.isIntentAvailable(mModuleManager.getActivity(), intent)) {
                mModuleManager.getActivity().startActivityForResult(intent, REQUEST_CODE_SYSTEM_CAMERA_PICKER);
            } else {
                ToastUtils.show(mModuleManager.getActivity(), PetStringUtil.getString(R.string.pet_text_788), Toast.LENGTH_LONG);
            }
        } else {
            ToastUtils.show(mModuleManager.getActivity(), PetStringUtil.getString(R.string.pet_text_691));
        }
    }

    /**
     * 启动系统相机进行视频拍摄
     */
    public void launchSystemCameraToVideoForResult() {
        // No output file is prepared for video; the result branch finds the file from the Uri the
        // camera returns.
        Intent intent = videoCapture();
        if (IntentUtils.isIntentAvailable(mModuleManager.getActivity(), intent)) {
            mModuleManager.getActivity().startActivityForResult(intent, REQUEST_CODE_SYSTEM_CAMERA_VIDEO_PICKER);
        } else {
            ToastUtils.show(mModuleManager.getActivity(), PetStringUtil.getString(R.string.call_system_video_capture_fail), Toast.LENGTH_LONG);
        }
    }

    /**
     * 调用系统视频摄制器
     */
    public static Intent videoCapture() {
        // Static and independent of module state, so the capture intent can be built without an
        // instance; it names no output location, which is why the result is read from the returned
        // data Uri.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0 为低质量，1 为高质量

            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 600);//10分钟


        return intent;
    }

    /**
     * 启动选择器进行图片获取
     */
    public void launchMultilPickerForResult(int selectCount, ArrayList<String> selectedUriStrs) {
        // selectCount and selectedUriStrs are passed through unchanged; the results come back
        // under REQUEST_CODE_PICKER_MULTI_PICKER and are delivered together through
        // onPickerImages.
        MultiMediaSelectorActivity.launchMultiForResult(
                mModuleManager.getActivity(),
                selectCount,
                selectedUriStrs,
                0,
                REQUEST_CODE_PICKER_MULTI_PICKER);

    }


    /**
     * Asks the login account's file store for a new camera output file and mirrors its path into
     * mLastCameraPicOutPath, clearing the field when no file could be made, so the field always
     * matches the last call.
     */
    public File makeLastCameraOutputFile() {
        Account account = AccountManager.getInstance().getLoginAccount();
        File file = account.getFileStoreManager().makeSystemCameraOutputFile();
        if (file != null) {
            mLastCameraPicOutPath = file.getAbsolutePath();
        } else {
            mLastCameraPicOutPath = null;
        }
        return file;
    }

    /**
     * Video counterpart of makeLastCameraOutputFile, writing into mLastCameraVideoOutPath with the
     * same handling of a null file.
     */
    public File makeLastCameraVideoOutputFile() {
        Account account = AccountManager.getInstance().getLoginAccount();
        File file = account.getFileStoreManager().makeSystemCameraVideoOutputFile();
        if (file != null) {
            mLastCameraVideoOutPath = file.getAbsolutePath();
        } else {
            mLastCameraVideoOutPath = null;
        }
        return file;
    }

    /**
     * Results are delivered by media kind: a single image, a list of images, or a video with its
     * thumbnail Uri, which is null or Uri.EMPTY when no thumbnail exists.
     */
    public interface PickerMediaModuleCallback {
        void onPickerImage(Uri uri);

        void onPickerImages(List<Uri> uris);

        void onPickerVideo(Uri uri, Uri thumbUri);
    }
}
