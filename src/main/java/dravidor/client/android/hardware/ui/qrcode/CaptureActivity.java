/*
 * Takes a device code, either from the launching intent or typed into a field, splits it into a
 * device id and a bind code, and binds that device to the pet given at launch. A successful bind
 * returns the device info and pet id to the caller. The manual path opens HardwareBindActivity and
 * forwards its OK result as this activity's own. mController holds the single bind request, so a
 * new attempt or release cancels the previous one.
 */
package dravidor.client.android.hardware.ui.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.HardwareBindActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Stand-in for the camera QR scanner (no scanning library is in the tree): the scanned text comes
 * in as the "scanResult" extra or is typed into the text field. It is then bound like
 * HardwareBindActivity, through HardwareController.deviceBindByQRCode, and the result carries
 * "deviceInfo" and "pet_id". The manual entry opens HardwareBindActivity (IMEI and code) and hands
 * its result on.
 */
public class CaptureActivity extends PetstarActivity {

    /**
     * The same key is used to read the launch extra and to write the pet id into the result.
     */
    private static final String PET_ID = "pet_id";

    private EditText mScanText;
    private long mPetId;
    private Controller mController;

    /**
     * Request code 8213 is the one HardwareBindIllustrationActivity and HardwareMainActivity check.
     */
    public static void launchForHardWareBind(Activity activity, long petId) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, CaptureActivity.class).putExtra(PET_ID, petId), 8213);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // A missing extra gives 0, which is sent to the bind request and returned unchanged.
        mPetId = getIntent().getLongExtra(PET_ID, 0);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_89));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        mScanText = (EditText) findViewById(R.id.scan_text);
        findViewById(R.id.bind).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The field text is passed as typed; bind trims and parses it.
                bind(mScanText.getText().toString());
            }
        });
        findViewById(R.id.manual_input).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The child's result comes back through onSafeActivityResult.
                HardwareBindActivity.launch(getActivity(), mPetId);
            }
        });
        // With a scan result present, the text is placed in the field and bound at once; if it
        // cannot be parsed, the toast shows and the text stays there to edit.
        String scanResult = getIntent().getStringExtra("scanResult");
        if (!TextUtils.isEmpty(scanResult)) {
            mScanText.setText(scanResult);
            bind(scanResult);
        }
    }

    /**
     * The code holds the device id and its bind code, either as "id" and "code" query parameters
     * of a link or as two words separated by a comma, semicolon or space.
     */
    private void bind(String scanResult) {
        // Trimming matters for the split below: " A1 77" untrimmed would split into an empty first
        // word and two others, giving three parts and a rejection.
        String text = scanResult.trim();
        String id = null;
        String code = null;
        Uri uri = Uri.parse(text);
        // A plain text such as "A1 77" also parses as a hierarchical relative Uri, but it has no
        // id parameter, so it falls through to the word split.
        if (uri.isHierarchical() && uri.getQueryParameter("id") != null) {
            id = uri.getQueryParameter("id");
            // The code parameter may be absent; the emptiness check below catches that.
            code = uri.getQueryParameter("code");
        } else {
            // "A1;77" or "A1, 77" both give ["A1", "77"], since one or more separators count as
            // one break; one word or three words leave id and code null.
            String[] parts = text.split("[,;\\s]+");
            if (parts.length == 2) {
                id = parts[0];
                code = parts[1];
            }
        }
        // Both parts must be non-empty; otherwise only the invalid-code toast appears and no
        // request is sent.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(code)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.qrcode_invalid));
            return;
        }
        // Cancelling the earlier request keeps a second tap on bind from running two binds at
        // once.
        cancelController(mController);
        mController = HardwareController.getInstance().deviceBindByQRCode(getLoginAccount(), id, code, mPetId, new Listener<DeviceInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_698), true);
            }

            @Override
            public void onNext(Controller controller, DeviceInfoBean deviceInfo) {
                getDialogModule().dismissDialog();
                setResult(RESULT_OK, new Intent().putExtra("deviceInfo", deviceInfo).putExtra(PET_ID, mPetId));
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // On failure the dialog closes and the screen stays open for another try.
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is forwarded, passing the child's data Intent on as
        // this activity's result; any other result leaves the screen open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Cancels a bind still pending at release and closes its progress dialog.
        cancelController(mController);
        getDialogModule().dismissDialog();
    }
}
