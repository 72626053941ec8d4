/*
 * Edits the login account's nickname. The field is filled from the account and capped by
 * EditTextUtil at 32 length units, with a counter shown out of 16 and a clear button hidden when
 * the limit and remaining counts are equal. Save in the title bar trims the name, strips newlines
 * and checks it before sending it through UserController and closing, while back just closes;
 * closing also hides the soft keyboard.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.ValidationUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class EditNickNameActivity extends PetstarActivity {

    private EditText mEditView;
    private ImageView mClearView;
    private TextView mCountView;

    public static void launch(Activity context){
        if(context != null){
            context.startActivity(new Intent(context, EditNickNameActivity.class));
        }
    }
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);

        mEditView = (EditText)findViewById(R.id.edit);
        mClearView = (ImageView)findViewById(R.id.clear);
        mCountView = (TextView)findViewById(R.id.count);

        // The cap here and the check in save both use 32, so they must stay equal.
        EditTextUtil.autoLimitLength(mEditView, 32, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long limitCount, long overCount) {
                if (limitCount == overCount) {
                    mClearView.setVisibility(View.GONE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
                // Counter shows half the used units with integer division, e.g. limit 32 and over
                // 22 gives 10/2 = "5/16", and an odd difference rounds down.
                mCountView.setText((limitCount - overCount)/2 + "/16");
            }

        });
        initTitleBar();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();

        refreshAccountInfo();
    }

    @Override
    public void finish() {
        super.finish();
        if (mEditView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mEditView);
        }
    }

    private void refreshAccountInfo() {
        Account account = getLoginAccount();
        mEditView.setText(account.getNickName());
        // The cursor goes to the trimmed length, which never exceeds the full length; "Bob " puts
        // it after "Bob".
        mEditView.setSelection(mEditView.getText().toString().trim().length());
        mClearView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mEditView.setText("");
            }
        });
    }

    private void save() {
        String name = mEditView.getText().toString().trim();
        // Newlines are filtered after trimming, so the length check sees the final name.
        name = StringUtils.filterNewline(name);
        int textLength = EditTextUtil.calculateLength(name, true);
        // An empty name gets its own message before the length rule, which accepts 1 to 32 units.
        if (ValidationUtils.isEmpty(name)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_797));
        } else if (textLength > 32 || textLength <= 0) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_410));
        } else {
			// Only errors are handled; the screen closes at once, so an error toast appears after
			// it is gone.
			UserController.getInstance().updateNickName(getLoginAccount(), name, new Listener<Boolean>() {
                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
            finish();
        }
    }

    private void initTitleBar(){
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_385));
        // The right view is the save action; the left view leaves without saving.
        titleBar.setRightView(PetStringUtil.getString(R.string.pet_text_1303));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                save();
            }
        });
    }
}
