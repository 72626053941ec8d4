/*
 * Hosts a media grid fragment for picking pictures or videos and returns the chosen files to the
 * caller as file-URI strings. The static launchers put the limit, mode, media type and an optional
 * "type" marker into the intent; onSafeCreate reads them back, seeds mResultList from any
 * preselected paths, and hands the same settings to MultiMediaSelectorFragment. The fragment then
 * reports picks through the Callback methods, which keep mResultList and the title bar's submit
 * button in step. In multi mode done() packs mResultList into the result; in single mode
 * onSingleMediaSelected returns one item directly, rotating pictures first.
 */
package dravidor.client.android.hardware.ui.media.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.entity.Media;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.dialog.DialogUtils;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 多图选择
 */
public class MultiMediaSelectorActivity extends PetstarActivity implements MultiMediaSelectorFragment.Callback {

    // 返回结果数据
    public static final String EXTRA_RESULT = "select_result";
    /**
     * Parallel to EXTRA_RESULT: entry i is the thumbnail URI for result i, or null when that item
     * has no thumbnail.
     */
    public static final String EXTRA_RESULT_THUMB = "select_result_thumb";
    // 选择模式(单选/多选)，类型Int
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;
    // 选择最多图片数量，类型Int
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    // 默认选择图片默认选中的列表，List<String>
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    // 选择媒体类型，
    public static final String EXTRA_SELECT_MEIDA_TYPE = "select_media_mode";
    public static final int MEDIA_TYPE_IMG = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    /**
     * Only checked in onSafeActivityResult, where a matching RESULT_OK closes this screen with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_SHARE = 64257;

    private TitleBar mTitleBar;

    private int mMode;
    private int mMaxSelectCount;

    /**
     * Current selection, in the order items were added; duplicates are kept out with contains, so
     * Media equality decides what counts as the same item.
     */
    private final ArrayList<Media> mResultList = new ArrayList<>();

    private int mMediaType;

    private DialogUtils mDialogUtils;

    /**
     * Single-picture launcher tagged "type" 1; the optional params bundle is echoed back unchanged
     * in the result intent.
     */
    public static void launchToShareImageForResult(Activity context, int requestCode, Bundle params) {
        Intent intent = new Intent(context, MultiMediaSelectorActivity.class);
        intent.putExtra(EXTRA_SELECT_COUNT, 1);
        intent.putExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
        intent.putExtra(EXTRA_SELECT_MEIDA_TYPE, MEDIA_TYPE_IMG);
        intent.putExtra("type", 1);
        if (params != null) {
            intent.putExtra("params", params);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Single-item launcher tagged "type" 2, the only tag for which onSingleMediaSelected sets a
     * result before finishing.
     */
    public static void launchSingleForResult(Activity context, int type, int requestCode) {
        Intent intent = new Intent(context, MultiMediaSelectorActivity.class);
        intent.putExtra(EXTRA_SELECT_COUNT, 1);
        intent.putExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
        intent.putExtra(EXTRA_SELECT_MEIDA_TYPE, type);
        intent.putExtra("type", 2);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * No "type" extra is set here, so single-pick result handling does not apply to this path.
     */
    public static void launchMultiForResult(Activity context, int count, ArrayList<String> defaultImages, int type, int requestCode) {
        Intent intent = new Intent(context, MultiMediaSelectorActivity.class);
        // Clamps the limit to at least one, so a count of 0 or -3 becomes 1.
        intent.putExtra(EXTRA_SELECT_COUNT, Math.max(1, count));
        intent.putExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        intent.putExtra(EXTRA_SELECT_MEIDA_TYPE, type);
        if (defaultImages != null) {
            intent.putStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST, defaultImages);
        }
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_multil_image_selector);

        Intent intent = getIntent();
        // Falls back to 9 only when the extra is absent; all three launchers set it.
        mMaxSelectCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        mMediaType = intent.getIntExtra(EXTRA_SELECT_MEIDA_TYPE, MEDIA_TYPE_IMG);
        // Preselected paths are honoured only in multi mode; single mode starts with an empty
        // selection.
        if (mMode == MODE_MULTI && intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
            ArrayList<String> uris = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
            mResultList.clear();
            for (String uri : uris) {
                // Each default string is URI-encoded, parsed, and reduced to a local File so the
                // Media gets an absolute path, name and modification time; no thumbnail is known,
                // so thumb is null.
                File file = new File(UriUtils.parseUri(Uri.encode(uri)).getPath());
                Media media = new Media(file.getAbsolutePath(), null, file.getName(), file.lastModified());
                if (!mResultList.contains(media)) {
                    mResultList.add(media);
                }
            }
        }

        mDialogUtils = new DialogUtils();

        initTitleBar();

        // Must run after initTitleBar, because it writes to mTitleBar.
        refreshSubmitButtonStatus();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SELECT_COUNT, mMaxSelectCount);
        bundle.putInt(EXTRA_SELECT_MODE, mMode);
        bundle.putInt(EXTRA_SELECT_MEIDA_TYPE, mMediaType);
        // The fragment receives the seeded selection as a Media array under "default_result" so
        // its grid can show those items as already checked.
        bundle.putSerializable("default_result", mResultList.toArray(new Media[0]));
        // commitAllowingStateLoss lets the fragment be placed even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.image_grid, Fragment.instantiate(this,
                MultiMediaSelectorFragment.class.getName(), bundle)).commitAllowingStateLoss();

    }

    @Override
    public void finish() {
        // Closes any progress dialog left open by the rotation request before the activity goes
        // away.
        if (mDialogUtils != null) {
            mDialogUtils.dismissDialog(getActivity());
        }
        super.finish();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        systemGC();
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        mResultList.clear();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        if (mMediaType == MEDIA_TYPE_VIDEO) {
            mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1556));
        } else {
            mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1101));
        }
        mTitleBar.setTitleViewColor(getResources().getColor(R.color.white));
        // Both title bar buttons use OnNotFastClickListener, so rapid repeated taps do not run
        // finish or done twice.
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                done();
            }
        });
    }

    /**
     * Called after every change to mResultList so the button reflects the current count.
     */
    public void refreshSubmitButtonStatus() {
        if (mMode == MultiMediaSelectorActivity.MODE_MULTI) {
            // With nothing selected the button gets the dimmed background and text colour, and the
            // count passed to the label is 0; otherwise the real size is used, so 3 picks with a
            // limit of 9 passes 3 and 9.
            if (mResultList.isEmpty()) {
                mTitleBar.setRightViewsetBackground(R.drawable.corners_99507daf_bg);
                mTitleBar.setRightView(String.format(PetStringUtil.getString(R.string.pet_text_278), 0, mMaxSelectCount));
                mTitleBar.setRightViewTextColor(getResources().getColor(R.color.c99ffffff));
            } else {
                mTitleBar.setRightViewsetBackground(R.drawable.corners_507daf_bg);
                mTitleBar.setRightView(String.format(PetStringUtil.getString(R.string.pet_text_278), mResultList.size(), mMaxSelectCount));
                mTitleBar.setRightViewTextColor(getResources().getColor(R.color.ffffff));
            }
        } else {
            // Single mode has no submit button because a pick returns at once through
            // onSingleMediaSelected.
            mTitleBar.setRightViewsetBackground(0);
            mTitleBar.setRightViewIsGone();
        }
    }

    @Override
    public void onSingleMediaSelected(Media media) {
        if (media != null) {
            // Pictures go through PictureController.rotationPicReturnFile and the rotated File it
            // delivers is what is returned; videos skip this and use their own path.
            if (!media.isVideo()) {
                // 旋转图片后再回显
                PictureController.getInstance().rotationPicReturnFile(getLoginAccount(), new File(media.path), new Listener<File>() {
                    @Override
                    public void onStart(Controller controller) {
                        // The progress dialog cannot be cancelled, so it stays up until onNext or
                        // onError dismisses it.
                        mDialogUtils.showProgressDialog(getActivity(), PetStringUtil.getString(R.string.pet_text_480), false);
                    }

                    @Override
                    public void onNext(Controller controller, File result) {
                        mDialogUtils.dismissDialog(getActivity());
                        // Only launches tagged "type" 2 get a result here; any other tag just
                        // finishes, leaving the caller's result unset by this path.
                        if (getIntent().getIntExtra("type", -1) == 2) {
                            ArrayList<String> resultList = new ArrayList<String>();
                            ArrayList<String> resultThumbList = new ArrayList<String>();
                            // The returned URI points at the rotated file, while the thumbnail
                            // still comes from the original media entry.
                            resultList.add(Uri.fromFile(result).toString());
                            if (!TextUtils.isEmpty(media.thumb)) {
                                resultThumbList.add(Uri.fromFile(new File(media.thumb)).toString());
                            } else {
                                resultThumbList.add(null);
                            }

                            Intent data = new Intent();
                            data.putStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT, resultList);
                            data.putStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT_THUMB, resultThumbList);
                            data.putExtra("params", getIntent().getBundleExtra("params"));
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // On failure the dialog is closed and the error detail is shown, but the
                        // screen stays open so another item can be picked.
                        mDialogUtils.dismissDialog(getActivity());
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
            } else {
                // Videos whose duration is below 3000 are rejected with a message and no result;
                // the screen stays open.
                if (media.duration < 3000) {
                    ToastUtils.show(getContext(), getString(R.string.pet_text_2020));
                } else {
                    if (getIntent().getIntExtra("type", -1) == 2) {
                        ArrayList<String> resultList = new ArrayList<String>();
                        ArrayList<String> resultThumbList = new ArrayList<String>();
                        resultList.add(Uri.fromFile(new File(media.path)).toString());
                        if (!TextUtils.isEmpty(media.thumb)) {
                            resultThumbList.add(Uri.fromFile(new File(media.thumb)).toString());
                        } else {
                            resultThumbList.add(null);
                        }

                        Intent data = new Intent();
                        data.putStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT, resultList);
                        data.putStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT_THUMB, resultThumbList);
                        data.putExtra("params", getIntent().getBundleExtra("params"));
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onMediaSelected(Media media) {
        if (media != null) {
            // The fragment may report an item already held, for example one seeded from the
            // default list, so the contains check keeps the list free of duplicates.
            if (!mResultList.contains(media)) {
                mResultList.add(media);
            }
            refreshSubmitButtonStatus();
        }
    }

    @Override
    public void onMediaUnselected(Media media) {
        if (media != null) {
            // Removing an item not in the list has no effect, but the button is refreshed only for
            // non-null media.
            mResultList.remove(media);
            refreshSubmitButtonStatus();
        }
    }

    @Override
    public void onDone(List<Media> images, boolean isPress) {
        // The fragment's list replaces the current selection wholesale rather than being merged,
        // so an empty or null list clears it.
        mResultList.clear();
        if (images != null && !images.isEmpty()) {
            // Copies the incoming list first, so later changes to the fragment's list do not reach
            // mResultList through this call.
            mResultList.addAll(new ArrayList<Media>(images));
        }

        // Passing false only syncs the selection; true also submits it through done().
        if (isPress) {
            // 按了确定
            done();
        }
    }

    private void done() {
        // With an empty selection nothing happens: no result is set and the activity stays open.
        if (mResultList.size() > 0) {
            ArrayList<String> resultList = new ArrayList<String>();
            ArrayList<String> resultThumbList = new ArrayList<>();
            // Builds the two lists index by index; for picks A with a thumbnail and B without,
            // EXTRA_RESULT holds A's and B's file URIs and EXTRA_RESULT_THUMB holds A's thumbnail
            // URI followed by null.
            for (Media img : mResultList) {
                resultList.add(Uri.fromFile(new File(img.path)).toString());
                if (!TextUtils.isEmpty(img.thumb)) {
                    resultThumbList.add(Uri.fromFile(new File(img.thumb)).toString());
                } else {
                    resultThumbList.add(null);
                }
            }

            Intent data = new Intent();
            data.putStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT, resultList);
            data.putStringArrayListExtra(MultiMediaSelectorActivity.EXTRA_RESULT_THUMB, resultThumbList);
            data.putExtra("params", getIntent().getBundleExtra("params"));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE && resultCode == Activity.RESULT_OK) {
            // Passes RESULT_OK up without data, so the caller gets no EXTRA_RESULT in this case.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
