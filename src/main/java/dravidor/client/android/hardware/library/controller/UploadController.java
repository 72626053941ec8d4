/*
 * Uploads a local file to Qiniu storage and reports the outcome through a Controller returned at
 * once. uploadFile calls callStart, then on the async HTTP thread downscales images, asks
 * HttpBusinessStore for a file ID, token and URL, and hands the file to Qiniu's UploadManager. The
 * completion handler ends the controller with callNext plus callComplete, or with callError. When
 * uploadProgressKey is positive, progress is pushed at fixed steps and then from Qiniu's callbacks
 * through a throttling proxy, and the latest percent is kept in mFileUploadProgress for polling
 * until the upload ends.
 */
package dravidor.client.android.hardware.library.controller;

import android.graphics.Bitmap;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import callara.client.android.exception.ClientException;
import callara.client.android.retrofit.client.Ok3Client;
import callara.client.android.utils.BitmapUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.GetUploadTokenBean;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.controller.core.ProgressListener;
import dravidor.client.android.hardware.library.exception.HttpExceptionFilter;
import dravidor.client.android.hardware.library.store.remote.HttpBusinessStore;

public class UploadController extends BaseControllers {

    /**
     * Latest Qiniu progress per caller-chosen key; a concurrent map, because the upload callback
     * writes it while other threads poll through getUploadFileProgress.
     */
    private final Map<Long, Float> mFileUploadProgress = new ConcurrentHashMap<Long, Float>();
    
    private static class SingletonHolder {
        public static final UploadController INSTANCE = new UploadController();
    }
    
    /**
     * Only TYPE_IMAGE is downscaled before upload; every type value is also passed to the token
     * request.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIOCE = 2;
    public static final int TYPE_VIDEO = 3;
    
    /**
     * Service types are only forwarded to the token request.
     */
    public static final int SERVICE_TYPE_COMMON = 0;
    public static final int SERVICE_TYPE_MESSAGE = 1;
    public static final int SERVICE_TYPE_LOCAL_VIDEO = 2;

    public static UploadController getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private UploadController() {
    }
    
    /**
     * Returns -1 when no entry exists: the key was never used, Qiniu has not yet passed 0.05, or
     * the upload already finished or failed.
     */
    public float getUploadFileProgress(long uploadProgressKey){
        Float flaot = mFileUploadProgress.get(uploadProgressKey);
        return flaot == null ? -1 : flaot.floatValue();
    }

    /**
     * 上传文件到七牛
     * @param account
     * @param type {@link #TYPE_IMAGE}
     * @param serviceType
     * @param filePath
     * @param listener
     */
    public Controller uploadFile(final Account account, final int type, final int serviceType, final String filePath, final Listener<UploadFileResultBean> listener) {
        // Key 0 turns off all progress reporting, and the progress listener is null.
        return uploadFile(account, type, serviceType, filePath, 0L, listener, null);
    }

    /**
     * 上传文件到七牛
     * @param account
     * @param type {@link #TYPE_IMAGE}
     * @param serviceType
     * @param filePath
     * @param listener
     * @param progressListener
     */
    public Controller uploadFile(final Account account,
            final int type,
            final int serviceType,
            final String filePath,
            final long uploadProgressKey,
            final Listener<UploadFileResultBean> listener,
            final ProgressListener progressListener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // Throttle: a value is forwarded only once it reaches the last forwarded value plus 0.02,
        // or equals 1; after 0.10 is forwarded, 0.11 is dropped, 0.13 passes, and 1.0 always
        // passes.
        final ProgressListener proxyProgressListener = new ProgressListener() {
            private float progressThreshold = 0f;
            @Override
            public void onProgress(Controller controller, float progress) {
                if(progress >= progressThreshold || progress == 1f){
                    progressThreshold = progress + 0.02f;
                    callProgress(controller, progressListener, progress);
                }
            }
        };
        // Progress is reported only for a positive key, even when a progress listener was
        // supplied.
        if(uploadProgressKey > 0){
            callProgress(controller, proxyProgressListener, 0.01f);
        }
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file;
                    // For images this may be a resampled temporary file rather than the one at
                    // filePath.
                    if(type == TYPE_IMAGE) {
                        file = getSampleImageFile(account, filePath);
                    }else {
                        file = new File(filePath);
                    }
                    final File nFile = file;
                    if(uploadProgressKey > 0){
                        callProgress(controller, proxyProgressListener, 0.03f);
                    }
                    HttpBusinessStore businessStore = account.getHttpStoreManager().getStore(HttpBusinessStore.class);
                    // Exceptions from the token request reach the catch blocks below, which end
                    // the controller with callError.
                    final GetUploadTokenBean uploadTokenBean = businessStore.getUploadToken(controller.getTag(), type, serviceType);
                    if(uploadProgressKey > 0){
                        callProgress(controller, proxyProgressListener, 0.05f);
                    }
                    // retryMax(1) allows Qiniu one retry.
                    Configuration.Builder configurationBuilder = new Configuration.Builder()
                            .retryMax(1);
                    // Like Ok3Client, the petsvc.base setting sends the upload to a local server.
                    HttpUrl base = HttpUrl.parse(System.getProperty(Ok3Client.BASE_PROPERTY, ""));
                    // HttpUrl.parse returns null for the empty default or an unparsable value,
                    // leaving Qiniu's default zone and HTTPS; otherwise the upload goes to that
                    // host:port over plain HTTP.
                    if (base != null) {
                        configurationBuilder.zone(new FixedZone(new String[] {base.host() + ":" + base.port()})).useHttps(false);
                    }
                    Configuration configuration = configurationBuilder.build();
                    UploadManager uploadManager = new UploadManager(configuration);
                    UploadOptions uploadOptions;
                    if(uploadProgressKey > 0) {
                        uploadOptions 
                        = new UploadOptions(null, null, true, new UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {
                                // Values at or below 0.05 are skipped, so the bar never drops
                                // below the 0.05 step already reported before the upload began.
                                if (percent > 0.05f) {
                                    if (uploadProgressKey > 0) {
                                        mFileUploadProgress.put(
                                                uploadProgressKey, (float) percent);
                                    }
                                    callProgress(controller, proxyProgressListener,
                                            (float) percent);
                                }
                            }
                        }, null);
                    } else {
                        uploadOptions = new UploadOptions(null, null, true, null, null);
                    }
                    // The server-issued fileId is the storage key and the token authorises the
                    // put; the result arrives in the completion handler.
                    uploadManager.put(file, uploadTokenBean.fileId, uploadTokenBean.token,
                            new UpCompletionHandler() {
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    // an upload whose hash equals this value is treated as failed
                                    String hash = "Fto5o-5ea0sNMlW_75VgGJCv2AcJ";
                                    // Success needs both an OK response and a response hash that
                                    // differs from the constant, compared without regard to case.
                                    if (info.isOK()
                                            && !hash.toLowerCase().equals(
                                                    res.optString("hash").toLowerCase())) {
                                        // The progress entry is removed on every ending, success
                                        // or failure, so getUploadFileProgress goes back to -1.
                                        if (uploadProgressKey > 0) {
                                            mFileUploadProgress.remove(uploadProgressKey);
                                        }
                                        UploadFileResultBean uploadFileResultBean =
                                                new UploadFileResultBean();
                                        // The result holds the file actually uploaded, possibly
                                        // the resampled copy, and the URL from the token response.
                                        uploadFileResultBean.uploadFile = nFile;
                                        uploadFileResultBean.url = uploadTokenBean.url;
                                        callNext(controller, uploadFileResultBean);
                                        callComplete(controller);
                                    } else {
                                        if (uploadProgressKey > 0) {
                                            mFileUploadProgress.remove(uploadProgressKey);
                                        }
                                        // The error passed on is a default HTTP exception, not
                                        // built from the Qiniu response.
                                        callError(controller, HttpExceptionFilter.getInstance()
                                                .getDefaultHttpException());
                                    }
                                }
                            }, uploadOptions);
                }catch(ClientException e){
                    if (uploadProgressKey > 0) {
                        mFileUploadProgress.remove(uploadProgressKey);
                    }
                    // A ClientException is passed on unchanged; any other exception is wrapped in
                    // a ClientException.
                    callError(controller, e);
                }catch(Exception e){
                    if (uploadProgressKey > 0) {
                        mFileUploadProgress.remove(uploadProgressKey);
                    }
                    callError(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }
    
    /**
     * Upper bound for each image dimension before resampling.
     */
    private static final int SAMPLED_BITMAP_SIZE = 1080;
    
    /**
     * Returns the original when both dimensions are within 1080, e.g. 1080x720; a larger image
     * such as 4000x3000 is decoded at reduced size and saved to a temp file. If decoding or saving
     * yields null, the original path is used, and the bitmap is recycled in the finally block
     * either way.
     */
    private File getSampleImageFile(Account account, String imageFilePath) {
        File imageFile = new File(imageFilePath);
        int[] size = BitmapUtils.getBitmapSize(imageFile);
        // 小于指定大小时直接返回原图
        if (size[0] <= SAMPLED_BITMAP_SIZE
                && size[1] <= SAMPLED_BITMAP_SIZE) {
            return imageFile;
        }
        Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(imageFile,
                SAMPLED_BITMAP_SIZE, SAMPLED_BITMAP_SIZE);
        try {
            if (bmp != null && !bmp.isRecycled()) {
                // The resampled bitmap is written synchronously to the account's temp directory
                // through PictureController.
                File file = PictureController.getInstance().savePicToTmpDirSync(account, bmp,
                        100);
                if (file != null) {
                    imageFile = file;
                }
            }
        } finally {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return imageFile;
    }
}
