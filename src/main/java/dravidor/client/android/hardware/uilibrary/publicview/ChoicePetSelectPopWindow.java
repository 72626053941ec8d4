/*
 * Shows a list of pets as a drop-down popup below an anchor view. A RecyclerView is the popup's
 * content, filled by a CommonRcvAdapter whose items reuse PetListSlideView.PetListItem. Each item
 * asks the callback whether its pet is selected, and on a click it reports the pet and dismisses.
 * A dismissal from any cause, including a tap outside, reaches the callback's onDismiss.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

import java.util.List;

import dravidor.client.android.hardware.library.bean.PetBean;

/**
 * Drop-down column of pets under an anchor, drawn with the pet cells of PetListSlideView. A
 * click reports the pet and closes the list.
 */
public class ChoicePetSelectPopWindow extends PopupWindow {
    private final CommonRcvAdapter<PetBean> mAdapter;
    private ChoicePetSelectCallback mCallback;

    public ChoicePetSelectPopWindow(Activity activity) {
        // Width is wrapped here, but show replaces it with its width argument before display.
        super(new RecyclerView(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        RecyclerView listView = (RecyclerView) getContentView();
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setBackgroundColor(0xf0ffffff);
        // The adapter starts with no data, and show supplies the list each time.
        mAdapter = new CommonRcvAdapter<PetBean>(null) {
            @Override
            public AdapterItem<PetBean> onCreateItem(int viewType) {
                return new PetListSlideView.PetListItem() {
                    @Override
                    public boolean isSelect(PetBean model) {
                        // Without a callback, no pet is drawn as selected.
                        return mCallback != null && mCallback.isPetSelect(model);
                    }

                    @Override
                    public void onClickItem(PetBean model, int position) {
                        if (mCallback != null) {
                            mCallback.onPetClick(model);
                        }
                        // Dismissing also fires the dismiss listener below, so the callback sees
                        // onPetClick and then onDismiss.
                        dismiss();
                    }
                };
            }
        };
        listView.setAdapter(mAdapter);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.onDismiss();
                }
            }
        });
    }

    public void setCallback(ChoicePetSelectCallback callback) {
        mCallback = callback;
    }

    public void show(View anchor, List<PetBean> pets, int width) {
        // The data is replaced on every show, so the list reflects only the pets passed this time.
        mAdapter.setData(pets);
        setWidth(width);
        showAsDropDown(anchor);
    }

    public interface ChoicePetSelectCallback {
        boolean isPetSelect(PetBean model);

        void onPetClick(PetBean model);

        void onDismiss();
    }
}
