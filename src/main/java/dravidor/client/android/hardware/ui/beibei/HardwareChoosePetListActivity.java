/*
 * Lists the pets carried in a serialized PetListBean and lets the user start binding a device for
 * pets that have none. onSafeCreate closes at once when the bean is missing, so the adapter can
 * read it without a null check. Each row shows the icon, the name and a badge chosen from the
 * pet's device status, and only unbound rows respond to a tap, which opens the bind instructions
 * for that pet id. Any OK result that carries data, whatever its request code, is passed back to
 * this screen's caller and the list closes.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 选择萌宠界面
 */
public class HardwareChoosePetListActivity extends PetstarActivity {
    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;
    private final PetListAdapter mAdapter = new PetListAdapter();

    private TitleBar mTitleBar;

    private PetListBean mPetListBean;

    public static void launch(Activity activity, PetListBean bean, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, HardwareChoosePetListActivity.class);
            intent.putExtra("petListBean", bean);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware_choose_pet_list);

        // The extra is read first, so a missing bean ends the screen before the inflater, title
        // bar or adapter are touched.
        mPetListBean = (PetListBean) getIntent().getSerializableExtra("petListBean");
        if (mPetListBean == null) {
            finish();
            return;
        }

        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        // The adapter exists from construction, but it is attached only after mPetListBean is
        // known to be non-null.
        mRecyclerView.setAdapter(mAdapter);
    }

    //设置标题
    private void initTitleBar() {
//      取得界面中的titleBar
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_746));

//      不显示右侧选项
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // The request code is not checked here, so an OK result with data from any child is
        // forwarded. A result without data is ignored and the list stays open.
        if (resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private class PetListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null pets list counts as empty, which keeps getItem and getView from being called
            // on it; getItem itself assumes a non-null list.
            return mPetListBean.pets == null ? 0 : mPetListBean.pets.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPetListBean.pets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder kept in the view's tag, so each status
            // branch below must reset the label, the badge and the row click listener that an
            // earlier pet may have left.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.hardware_choose_pet_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PetBean petBean = getItem(position);
            // The icon URL comes from ImageDisplayer.getWebP160PicUrl and is parsed to a Uri for
            // the Fresco view.
            holder.petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(petBean.icon)));
            holder.petName.setText(petBean.name);

            // Missing device info and onlineStatus 3 both count as unbound. The row gets the
            // unbound badge, the pet_text_1463 label and a click that opens
            // HardwareBindIllustrationActivity for this pet, and that screen's OK result returns
            // to onSafeActivityResult above.
            if (petBean.deviceInfo == null || petBean.deviceInfo.onlineStatus == 3) {
                holder.more.setText(PetStringUtil.getString(R.string.pet_text_1463));
                holder.offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
                holder.offlineView.setVisibility(View.VISIBLE);

                convertView.setOnClickListener(new OnNotFastClickListener() {
                    @Override
                    public void onSafeClickNotFast(View v) {
                        HardwareBindIllustrationActivity.launch(getActivity(), petBean.id);
                    }
                });
            } else {
                // Status 1 hides the badge, and any other value, such as 2, shows the offline
                // badge. Bound rows, online or offline, get no click listener, so tapping them
                // does nothing.
                if (petBean.deviceInfo.onlineStatus == 1) {
                    //在线
                    holder.more.setText("");
                    convertView.setOnClickListener(null);
                    holder.more.setOnClickListener(null);
                    holder.offlineView.setVisibility(View.GONE);
                } else {
                    //离线
                    holder.more.setText("");
                    holder.more.setOnClickListener(null);
                    convertView.setOnClickListener(null);
                    holder.offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
                    holder.offlineView.setVisibility(View.VISIBLE);
                }
            }

            // The divider is hidden only under the final row: with three pets, position 2 hides it
            // and positions 0 and 1 show it.
            if (position == getCount() - 1) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    private class ViewHolder {

        public ViewHolder(View view) {
            offlineView = view.findViewById(R.id.offline_view);
            more = (TextView) view.findViewById(R.id.more);
            petIcon = (FrescoImageView) view.findViewById(R.id.pet_icon);
            petName = (TextView) view.findViewById(R.id.name);
            line = view.findViewById(R.id.line);
        }

        View offlineView;
        TextView more;
        FrescoImageView petIcon;
        TextView petName;
        View line;
    }
}
