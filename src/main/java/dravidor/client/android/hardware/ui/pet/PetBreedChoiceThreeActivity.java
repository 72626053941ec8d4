/*
 * Breed list for one race: it fetches the race's breeds, sorts them by pinyin, groups them under
 * sticky letter headers, and lets a side letter bar jump to a group and a search box filter by
 * name. The full response is kept in mDatas; each display pass, on first load or on a search edit,
 * goes through poplulateAsync, which filters and copies on a background queue, then poplulate,
 * which sorts, maps letters to positions, and on the UI thread swaps in that map and the adapter
 * data together. Tapping a breed either returns it as the result or, in wiki mode, opens its wiki
 * page.
 */
package dravidor.client.android.hardware.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.support.PinyinUtils;
import callara.client.android.uilibrary.decoration.DividerDecoration;
import callara.client.android.uilibrary.slidebar.SlideBarView;
import callara.client.android.uilibrary.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import callara.client.android.uilibrary.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.java.UriUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBreedBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.GetPetBreedsBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PetBreedChoiceThreeActivity extends PetstarActivity {

    private RecyclerView mPinnedSectionListView;
    private TextView mSearchIcon;
    private SlideBarView mIndexBarView;
    private PinnedSectionListAdapter mPinnedSectionListAdapter;
    /**
     * Full, unfiltered breed list from the last response; the search filter always starts from it,
     * and it stays null until the first response arrives.
     */
    private List<PetBreedBean> mDatas;
    /**
     * Maps a section letter to the adapter position of its first breed; each poplulate pass
     * rebuilds it and the letter bar reads it.
     */
    private Map<String, Integer> mListSectionPos;
    private int mRaceId;
    private Controller mLastController;
    private LoadingView mLoadingView;
    private String mRaceName;
    /**
     * Overwritten in onSafeCreate by the icon extra, which is null when the screen was started by
     * an overload that sets no icon.
     */
    private String mRaceIcon = "";
    /**
     * When true, an extra entry lettered '*' that stands for the whole race is appended to the
     * breed list.
     */
    private boolean mIsShowAllItem;
    private boolean mIsShowOtherItem;
    /**
     * Set only by launchWithBreedWiki; it makes a tap on a breed open its wiki page instead of
     * returning a result.
     */
    private boolean sourceBreedWiki;

    /**
     * Overload that also passes the race icon, which the optional whole-race entry shows. Both
     * launch overloads start the screen for a result and do nothing on a null activity.
     */
    public static void launch(Activity activity, int requestCode, int raceId, String name, String icon,
        boolean isShowAllItem, boolean isShowOtherItem) {
        if (activity != null) {
            activity.startActivityForResult(
                new Intent(activity, PetBreedChoiceThreeActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("name", name)
                    .putExtra("icon", icon)
                    .putExtra("isShowAllItem", isShowAllItem)
                    .putExtra("isShowOtherItem", isShowOtherItem), requestCode);
        }
    }

    public static void launch(Activity activity, int requestCode, int raceId, String name, boolean isShowAllItem,
        boolean isShowOtherItem) {
        if (activity != null) {
            activity.startActivityForResult(
                new Intent(activity, PetBreedChoiceThreeActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("name", name)
                    .putExtra("isShowAllItem", isShowAllItem)
                    .putExtra("isShowOtherItem", isShowOtherItem), requestCode);
        }
    }

    /**
     * Started without a result, so tapping a breed opens its wiki page rather than finishing with
     * a pick.
     */
    public static void launchWithBreedWiki(Activity activity, int raceId, String name, boolean isShowAllItem,
        boolean isShowOtherItem) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetBreedChoiceThreeActivity.class)
                .putExtra("raceId", raceId)
                .putExtra("name", name)
                .putExtra("isShowAllItem", isShowAllItem)
                .putExtra("sourceBreedWiki", true)
                .putExtra("isShowOtherItem", isShowOtherItem));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        Intent intent = getIntent();
        mRaceId = intent.getIntExtra("raceId", 0);
        mRaceName = intent.getStringExtra("name");
        this.mRaceIcon = intent.getStringExtra("icon");
        this.mIsShowAllItem = intent.getBooleanExtra("isShowAllItem", false);
        this.mIsShowOtherItem = intent.getBooleanExtra("isShowOtherItem", false);
        sourceBreedWiki = getIntent().getBooleanExtra("sourceBreedWiki", false);
        // A missing raceId reads as 0, so a start without a positive id closes the screen before
        // any layout is set.
        if (mRaceId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pet_breeds);

        initTitleBar();

        EditText searchView = (EditText)findViewById(R.id.search_view);
        mSearchIcon = (TextView)findViewById(R.id.search_icon);
        mIndexBarView = (SlideBarView)findViewById(R.id.indexbarview);// 右方字母列表
        mPinnedSectionListView = (RecyclerView)findViewById(R.id.pinned_section_list_view); // 品种列表
        mPinnedSectionListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mLoadingView = (LoadingView)findViewById(R.id.loadingView);

        // mFilterTextWatcher is a field initializer, so it already exists here during
        // onSafeCreate.
        searchView.addTextChangedListener(mFilterTextWatcher);
        mIndexBarView.setOnTouchLetterChangeListener(new SlideBarView.OnTouchLetterChangeListener() {

            @Override
            public void onLetterChange(String letter) {
                // '#' scrolls to the top; a letter with no section in the current list, or any
                // letter before the first pass builds mListSectionPos, is ignored.
                if ("#".equals(letter)) {
                    mPinnedSectionListView.scrollToPosition(0);
                }
                else {
                    // Uppercased before the lookup, so touching 'b' with a map of {A=0, B=3}
                    // scrolls to position 3.
                    letter = letter.toUpperCase(Locale.getDefault());
                    // 该字母首次出现的位置
                    if (mListSectionPos != null && mListSectionPos.containsKey(letter)) {
                        int pos = mListSectionPos.get(letter);
                        mPinnedSectionListView.scrollToPosition(pos);
                    }

                }
            }
        });

        mPinnedSectionListAdapter = new PinnedSectionListAdapter();
        // Sticky headers come from the adapter's getHeaderId and header view holder; rows with the
        // same header id share one header.
        StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(mPinnedSectionListAdapter);
        mPinnedSectionListView.addItemDecoration(decoration);
        // The divider decoration is inserted at index 1, after the sticky header decoration.
        mPinnedSectionListView.addItemDecoration(new DividerDecoration(getActivity(), getResources().getColor(
            R.color.cccccc)), 1);
        mPinnedSectionListView.setAdapter(mPinnedSectionListAdapter);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The request starts only after creation, once the loading view and adapter from
        // onSafeCreate exist.
        initData();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Cancels the pending breed request when the screen is released.
        cancelController(mLastController);
    }

    private void initData() {
        if (!mIsShowOtherItem) {

        }
        // A retry from the fail view also comes through here, so any earlier request is dropped
        // first.
        cancelController(mLastController);
        mLastController = PetController.getInstance().getPetBreeds(getLoginAccount(), mRaceId,
            new Listener<GetPetBreedsBean>() {
                @Override
                public void onStart(Controller controller) {
                    super.onStart(controller);
                    mLoadingView.setLoading(PetStringUtil.getString(R.string.loading));
                }

                @Override
                public void onNext(Controller controller, GetPetBreedsBean result) {
                    // The '*' entry takes the race's id and icon. Its name is a fixed label when
                    // the race name equals the pet_text_736 string, and otherwise the race name
                    // put into the all_race_format pattern. It is added to the response list
                    // itself, so mDatas and every later search include it.
                    if (mIsShowAllItem) {
                        PetBreedBean allPetBreedBean = new PetBreedBean();
                        allPetBreedBean.letter = "*";
                        // 如果是其他
                        if (PetStringUtil.getString(R.string.pet_text_736).equals(mRaceName)) {
                            allPetBreedBean.name = PetStringUtil.getString(R.string.pet_text_500);
                        }
                        else {
                            allPetBreedBean.name = String.format(PetStringUtil.getString(R.string.all_race_format),
                                mRaceName);
                        }
                        allPetBreedBean.raceId = mRaceId;
                        allPetBreedBean.icon = mRaceIcon;
                        result.allBreeds.add(allPetBreedBean);
                    }
                    // Keeps the full list so search edits can filter it again; the first pass uses
                    // no keyword.
                    mDatas = result.allBreeds;
                    poplulateAsync(result.allBreeds, false, null);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    // With nothing on screen yet, the error replaces the list with a fail view
                    // whose tap retries the load; with data already shown, the list stays and only
                    // a toast appears.
                    if (mPinnedSectionListAdapter.isDataEmpty()) {
                        mLoadingView.setLoadFailVisible(error.getDetail());
                        mLoadingView.setOnLoadFailListener(new LoadingView.OnLoadingViewClickFailListener() {

                            @Override
                            public void onClickFailView() {
                                initData();
                            }
                        });
                    }
                    else {
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                }
            });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(String.format(PetStringUtil.getString(R.string.bread_format), mRaceName));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * 创建索引列表,异步
     * 
     * @param isCache 是否缓存数据
     */
    private void poplulateAsync(final List<PetBreedBean> petBreedBeans, final boolean isCache, final String keyword) {
        // Filtering and sorting run off the UI thread; poplulate then posts the results back with
        // runOnUiThread.
        AsyncQueueExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // A null list, as before the first response, yields an empty list and so the
                // no-data view.
                if (petBreedBeans == null) {
                    poplulate(new ArrayList<PetBreedBean>(), isCache);
                }
                else if (!TextUtils.isEmpty(keyword)) {
                    // String.contains matches case-sensitively anywhere in the name, e.g. keyword
                    // 'Ter' keeps 'Terrier' but 'ter' does not.
                    List<PetBreedBean> filterPetBreedBeans = new ArrayList<PetBreedBean>();
                    for (PetBreedBean item : petBreedBeans) {
                        if (item.name.contains(keyword)) {
                            filterPetBreedBeans.add(item);
                        }
                    }
                    poplulate(new ArrayList<PetBreedBean>(filterPetBreedBeans), isCache);
                }
                else {
                    // poplulate sorts in place, so it gets a fresh copy and never reorders mDatas.
                    poplulate(new ArrayList<PetBreedBean>(petBreedBeans), isCache);
                }
            }
        });
    }

    private void poplulate(final List<PetBreedBean> petBreedBeans, final boolean isCache) {
        final Map<String, Integer> listSectionPos = new HashMap<String, Integer>();
        if (petBreedBeans.size() > 0) {
            // 排序（实现了中英混排）
            Collections.sort(petBreedBeans, new PinyinUtils.PinyinSortIgnoreCase());
            // A position is recorded each time an item's letter differs from the previous section,
            // e.g. sorted letters A, A, B give {A=0, B=2}.
            String prev_section = ""; // 前一个字母
            for (int i = 0; i < petBreedBeans.size(); i++) {
                PetBreedBean current_item = (PetBreedBean)petBreedBeans.get(i);
                String current_section = current_item.getLetter();

                // current的section未出现过,创建一个section
                if (!(prev_section.equals(current_section))) {
                    listSectionPos.put(current_section, i);
                    if (!mIndexBarView.isSpecialLetter(current_section)) {
                        prev_section = current_section;
                    }
                    else {
                        // Letters the index bar treats as special set the previous section to '#'
                        // instead of to themselves.
                        prev_section = "#";
                    }
                }
            }
        }

        // The section map and the adapter data are replaced together on the UI thread, so
        // letter-bar jumps match the rows shown.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // isCache is false in both calls here, so the loading view is always updated: it
                // is hidden when there are rows and otherwise shows the no-data text.
                if (!isCache) {
                    if (!petBreedBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    }
                    else {
                        mLoadingView.setNoDataVisible(PetStringUtil.getString(R.string.pet_text_694));
                    }
                }
                mListSectionPos = new HashMap<String, Integer>(listSectionPos);
                mPinnedSectionListAdapter.setData(petBreedBeans);
            }
        });
    }

    /**
     * RecyclerView adapter that also feeds the sticky header decoration; it holds its own copy of
     * the list passed to setData.
     */
    private class PinnedSectionListAdapter extends RecyclerView.Adapter<ItemViewHolder>
        implements StickyRecyclerHeadersAdapter {

        private List<PetBreedBean> data;

        /**
         * null becomes an empty list; otherwise the list is copied, then every row is redrawn.
         */
        public void setData(List<PetBreedBean> data) {
            if (data == null) {
                this.data = new ArrayList<PetBreedBean>();
            }
            else {
                this.data = new ArrayList<PetBreedBean>(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so callers cannot change the adapter's rows.
         */
        public List<PetBreedBean> getData() {
            return (data == null) ? new ArrayList<PetBreedBean>() : new ArrayList<PetBreedBean>(data);
        }

        /**
         * True for both a null and an empty list; onError uses it to choose between the fail view
         * and a toast.
         */
        public boolean isDataEmpty() {
            return !(data != null && !data.isEmpty());
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.pet_breed_list_item, parent, false);
            return new ItemViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bindData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the char code of the first character of the item's letter, e.g. 'A'
            // gives 65, so neighbouring rows with the same first character share one sticky
            // header.
            return (long)data.get(position).getLetter().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onStickyCreateHeaderViewHolder(ViewGroup parent) {
            // Headers reuse ItemViewHolder on the section layout; bindTitleData fills only its
            // name view.
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.pet_breed_list_section_item, parent,
                false);
            return new ItemViewHolder(convertView);
        }

        @Override
        public void onBindStickyHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                itemViewHolder.bindTitleData(data.get(position));
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public FrescoImageView icon;

        public ItemViewHolder(View view) {
            super(view);
            this.name = (TextView)view.findViewById(R.id.name);
            this.icon = (FrescoImageView)view.findViewById(R.id.icon);
        }

        /**
         * A new click listener is set on every bind, so a recycled row always acts on the breed it
         * now shows.
         */
        public void bindData(final PetBreedBean petBreedBean) {
            name.setText(petBreedBean.name);
            // The icon uses the size-60 URL helper.
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(petBreedBean.icon)));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Wiki mode keeps the list open and shows the breed's page; otherwise the
                    // chosen PetBreedBean goes back under the 'result' extra with RESULT_OK and
                    // the screen closes.
                    if (sourceBreedWiki) {
                        PublicWebViewActivity.launchBreedWiki(getActivity(), petBreedBean.id, petBreedBean.name);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra("result", petBreedBean);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }

        public void bindTitleData(PetBreedBean petBreedBean) {
            name.setText(petBreedBean.getLetter());
            // Clears the listener left from a bound row, so a header does nothing when tapped.
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Created at construction, before onSafeCreate registers it on the search box.
     */
    private TextWatcher mFilterTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String filterStr = s.toString();
            // Each edit filters the full list again, and empty text shows all breeds. Before the
            // first response mDatas is null, so typing shows the no-data view.
            poplulateAsync(mDatas, false, filterStr);
            // The search icon shows only while the box is empty.
            if (TextUtils.isEmpty(filterStr)) {
                mSearchIcon.setVisibility(View.VISIBLE);
            }
            else {
                mSearchIcon.setVisibility(View.GONE);
            }
        }
    };
}
