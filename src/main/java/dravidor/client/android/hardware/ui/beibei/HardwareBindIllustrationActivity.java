/*
 * Shows the pictured instructions for binding a device to one pet, and carries the pet id from its
 * launcher to the QR scanning screen. launch starts it for a result under request code 8213. The
 * bind button records a statistic and opens the scanner with the stored id. An OK result that
 * comes back under 8213 is handed unchanged to this screen's caller before it closes, so a
 * finished bind unwinds past this screen.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.qrcode.CaptureActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 绑定设备的图文说明
 */
public class HardwareBindIllustrationActivity extends PetstarActivity {
    private long mPetId;

    private TitleBar mTitleBar;

    public static void launch(Activity activity, long petId) {
        activity.startActivityForResult(new Intent(activity, HardwareBindIllustrationActivity.class)
                        .putExtra("petId", petId),
                8213);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_hard_ware_bind_illustration);
        // Falls back to -1 when the caller gave no pet id; the value is passed on to the scanner
        // unchanged.
        mPetId = getIntent().getLongExtra("petId", -1);

        initTitleBar();

        View bindButton = findViewById(R.id.bind_button);
        bindButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The click event is recorded before the scanner opens, while the event below is
                // recorded on each onSafeCreate call.
                HardwareStatistics.addStatisticEvent(10003033);
                CaptureActivity.launchForHardWareBind(getActivity(), mPetId);
            }
        });
        //统计
        HardwareStatistics.addStatisticEvent(10003032);
    }

    private void initTitleBar() {
//      取得界面中的titleBar
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsBack();

        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1537));

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Only request code 8213 together with RESULT_OK closes this screen; a cancelled scan
        // leaves the instructions open so the user can try again.
        if (requestCode == 8213 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
