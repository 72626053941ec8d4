/*
 * Shows a searchable, alphabetically sectioned list of countries with dialling codes and returns
 * the one the user taps to the calling activity. initData asks CounrtyCodeController for the list;
 * each cached or network delivery, and every change to the search text, goes through
 * poplulateAsync, which filters on a background queue and hands a copy to poplulate. poplulate
 * sorts by the account language, records where each letter section starts, then on the UI thread
 * updates the loading view, swaps in the section map and feeds the adapter. The index bar scrolls
 * using that section map, and the adapter's first-character header ids drive the sticky section
 * headers.
 */
package dravidor.client.android.hardware.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.decoration.DividerDecoration;
import callara.client.android.uilibrary.slidebar.SlideBarView;
import callara.client.android.uilibrary.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import callara.client.android.uilibrary.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.CounrtyCodeInfoBean;
import dravidor.client.android.hardware.library.bean.CounrtyCodeListResultBean;
import dravidor.client.android.hardware.library.controller.CounrtyCodeController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class ChoiceCountryCodeActivity extends PetstarActivity {
    /**
     * Starts the picker for a result; a tapped row comes back as RESULT_OK with its bean under the
     * "result" extra. A null activity is ignored.
     */
    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ChoiceCountryCodeActivity.class), requestCode);
        }
    }

    private PinnedSectionListAdapter mPinnedSectionListAdapter;
    private TextView mSearchIcon;
    private RecyclerView mPinnedSectionListView;
    private SlideBarView mIndexBarView;
    /**
     * Full, unfiltered list from the latest cache or network delivery. The search watcher always
     * filters this list, so typing before the first delivery passes null and shows an empty list.
     */
    private List<CounrtyCodeInfoBean> mDatas;
    private LoadingView mLoadingView;
    /**
     * The request in flight, kept so it can be cancelled before a retry and on release.
     */
    private Controller mLastController;
    /**
     * Set on the UI thread once a zh-tw list has been sorted; it switches row binding to the wider
     * right margin.
     */
    private boolean mLanguageIsTW=false;

    /**
     * Section letter to the adapter position of its first row. It is rebuilt and replaced as a
     * whole on the UI thread after every populate, so the index bar never reads a half-built map.
     */
    private Map<String, Integer> mListSectionPos;


    /**
     * 搜索框内容监听
     */
    private TextWatcher mFilterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // Each edit re-filters the full list on the background queue with isCache false, so a
            // keyword that matches nothing ends in the no-data view rather than an empty blank
            // list.
            poplulateAsync(mDatas, false, str);
            // The search icon shows only while the field is empty.
            if (TextUtils.isEmpty(str)) {
                mSearchIcon.setVisibility(View.VISIBLE);
            } else {
                mSearchIcon.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_country);
        initTitleBar();
        EditText searchView = (EditText) findViewById(R.id.search_view);
        mSearchIcon = (TextView) findViewById(R.id.search_icon);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mPinnedSectionListView = (RecyclerView) findViewById(R.id.pinned_section_list_view);
        mPinnedSectionListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mIndexBarView = (SlideBarView) findViewById(R.id.indexbarview);
        searchView.addTextChangedListener(mFilterTextWatcher);
        /*监听回调*/
        mIndexBarView.setOnTouchLetterChangeListener(new SlideBarView.OnTouchLetterChangeListener() {

            @Override
            public void onLetterChange(String s) {
                // "#" always jumps to the first row instead of looking up a section.
                if ("#".equals(s)) {
                    mPinnedSectionListView.scrollToPosition(0);
                    return;
                } else {
                    // Letters are upper-cased to match the map keys. A letter missing from the
                    // current, possibly filtered, list does nothing.
                    String index = s.toUpperCase(Locale.getDefault());
                    if (mListSectionPos != null && mListSectionPos.containsKey(index)) {
                        int pos = mListSectionPos.get(index);
                        mPinnedSectionListView.scrollToPosition(pos);
                    }
                }
            }
        });
        mPinnedSectionListAdapter = new PinnedSectionListAdapter();
        // The header decoration groups consecutive rows by the adapter's getHeaderId and draws
        // each group's header through the adapter's sticky-header methods.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mPinnedSectionListAdapter);
        mPinnedSectionListView.addItemDecoration(headersDecor);
        // Index 1 puts the divider after the sticky-header decoration in the decoration list.
        mPinnedSectionListView.addItemDecoration(new DividerDecoration(getActivity(), ContextCompat.getColor(BaseApplication.app, R.color.cccccc)),1);
        mPinnedSectionListView.setAdapter(mPinnedSectionListAdapter);
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.country_and_area));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Loading starts after creation, so every view that the listener touches already exists.
        initData();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Cancels the outstanding request so its listener gets no more results after release.
        cancelController(mLastController);
    }

    private void initData() {
        // Cancelling first matters because the retry button on the fail view calls initData again
        // while an older controller may still be live.
        cancelController(mLastController);
        mLastController = CounrtyCodeController.getInstance().getCounrtyList(getLoginAccount(), new Listener<CounrtyCodeListResultBean>() {

            @Override
            public void onCacheComplete(Controller controller, CounrtyCodeListResultBean counrtyListResultBean) {
                mDatas = counrtyListResultBean.CounrtyCodeBeans;
                // Cached data is populated with isCache true, so the loading view is left alone
                // until the network answers.
                poplulateAsync(counrtyListResultBean.CounrtyCodeBeans, true, null);
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cache, the loading text stays up until onNext or onError.
                mLoadingView.setLoading(PetStringUtil.getString(R.string.loading));
            }

            @Override
            public void onNext(Controller controller, CounrtyCodeListResultBean counrtyListResultBean) {
                mDatas = counrtyListResultBean.CounrtyCodeBeans;
                // A network result clears the loading view, or shows no-data if the list is empty.
                poplulateAsync(counrtyListResultBean.CounrtyCodeBeans, false, null);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing on screen, the fail view offers a retry. If a list is already
                // shown, for example from cache, that list is kept and only a toast is shown.
                if (mPinnedSectionListAdapter.isDataEmpty()) {
                    mLoadingView.setLoadFailVisible(PetStringUtil.getString(R.string.load_counrty_fail_please_try_again));
                    mLoadingView.setOnLoadFailListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.load_counrty_fail_please_try_again));
                }
            }


        });
        registController(mLastController);
    }

    /**
     * Filtering runs on AsyncQueueExecutor, off the UI thread. A null list becomes an empty one.
     * The list passed on is always a new copy, because poplulate sorts in place and must not
     * reorder mDatas.
     */
    private void poplulateAsync(final List<CounrtyCodeInfoBean> counrtyListBeans, final boolean isCache, final String keyword) {

        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (counrtyListBeans == null) {
                    poplulate(new ArrayList<CounrtyCodeInfoBean>(), isCache);
                } else {
                    if (!TextUtils.isEmpty(keyword)) {
                        List<CounrtyCodeInfoBean> filterCounrtyBeans = new ArrayList<CounrtyCodeInfoBean>();
                        for (CounrtyCodeInfoBean item : counrtyListBeans) {
                            // Plain case-sensitive substring match on the name in the account's
                            // language, so "an" does not match a name that only contains "An".
                            if (item.getNameByLanguage(getLoginAccount()).contains(keyword)) {
                                filterCounrtyBeans.add(item);
                            }
                        }
                        poplulate(new ArrayList<CounrtyCodeInfoBean>(filterCounrtyBeans), isCache);
                    } else {
                        poplulate(new ArrayList<CounrtyCodeInfoBean>(counrtyListBeans), isCache);
                    }
                }

            }
        });
    }

    /**
     * Runs on the background queue. It sorts, may rebuild the index bar letters, builds the
     * section map locally, and only then touches fields and views from a UI-thread runnable.
     */
    private void poplulate(final List<CounrtyCodeInfoBean> counrtyListBeans, final boolean isCache) {
        final Map<String, Integer> listSectionPos = new ArrayMap<String, Integer>();
        if (counrtyListBeans.size() > 0) {

            //sort
            sortByLanguage(counrtyListBeans);

            //match letter
            updateLetterByLanguage(counrtyListBeans);

            // Walks the sorted rows and records the first index of each new letter. For letters A,
            // A, B, C, C the map becomes {A:0, B:2, C:3}.
            String prev_section = "";
            for (int i = 0; i < counrtyListBeans.size(); i++) {
                CounrtyCodeInfoBean current_item = counrtyListBeans.get(i);
                String current_section = current_item.getLetterByLanguage(getLoginAccount());

                if (!prev_section.equals(current_section)) {
                    listSectionPos.put(current_section, i);

                    // After a letter the bar calls special, prev_section becomes "#" rather than
                    // that letter. The next row is therefore compared against "#", and its own
                    // letter is recorded only if it differs from "#".
                    if (!mIndexBarView.isSpecialLetter(current_section)) {
                        prev_section = current_section;
                    } else {
                        prev_section = "#";
                    }
                }
            }
        }
        // Posted to the UI thread so the loading view, section map and adapter change together,
        // after any index bar update queued earlier by updateLetterByLanguage.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cache deliveries never change the loading view. Only network or search results
                // hide it or show the no-data message.
                if (!isCache) {
                    if (!counrtyListBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible(PetStringUtil.getString(R.string.find_no_relevant_information));
                    }
                }

                mListSectionPos = new ArrayMap<String, Integer>();
                mListSectionPos.putAll(listSectionPos);
                mPinnedSectionListAdapter.setData(counrtyListBeans);
            }
        });


    }

    /**
     * "en" sorts with ComparatorUS and "zh-tw" with ComparatorTW. Any other language, including
     * null, falls to ComparatorCN.
     */
    public void sortByLanguage(List<CounrtyCodeInfoBean> counrtyListBeans) {
        String lan = LanguageUtil.getCurrentLanguage(getLoginAccount());
        if ("en".equals(lan)) {
            Collections.sort(counrtyListBeans, new CounrtyCodeInfoBean.ComparatorUS());
        } else if ("zh-tw".equals(lan)) {
            Collections.sort(counrtyListBeans, new CounrtyCodeInfoBean.ComparatorTW());
        } else {
            Collections.sort(counrtyListBeans, new CounrtyCodeInfoBean.ComparatorCN());
        }
    }

    /**
     * Only for zh-tw is the index bar's letter set replaced, using the letters of the already
     * sorted rows in order. Other languages keep the bar's own letters.
     */
    public void updateLetterByLanguage(List<CounrtyCodeInfoBean> counrtyListBeans) {
        String lan = LanguageUtil.getCurrentLanguage(getLoginAccount());
        if ("zh-tw".equals(lan)) {
            final List<String> letters = new ArrayList<>();
            for (CounrtyCodeInfoBean bean:counrtyListBeans) {
                letters.add(bean.getLetterByLanguage(getLoginAccount()));
            }
            // Called from the background queue, so the bar changes and the TW flag are posted to
            // the UI thread. That runnable is queued before poplulate's, so rows bound by the
            // following setData already see mLanguageIsTW.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLanguageIsTW = true;
                    mIndexBarView.setWaveTextSize(36);
                    mIndexBarView.setLettersOffset(ScreenUtils.sp2px(getContext(),30.0F));
                    mIndexBarView.setLetters(ChoiceCountryCodeActivity.removeDuplicateWithOrder(letters));
                }
            });
        }
    }

    /**
     * Keeps the first occurrence of each element in its original order, judged by equals and
     * hashCode. For example, [B, B, C, B] becomes [B, C].
     */
    public static List removeDuplicateWithOrder(List list) {
        Set set  = new HashSet();
        List newList = new ArrayList();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Object element = iter.next();
            if (set.add(element)) {
                newList.add(element);
            }
        }
        return newList;
    }

    /**
     * Used for both list rows and sticky headers. Headers go through bindTitleData, which touches
     * only the name view.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        public TextView name;
        public TextView areaCode;

        public ItemViewHolder(View view) {

            super(view);
            rootView = view;
            name = (TextView) view.findViewById(R.id.name);
            areaCode = (TextView) view.findViewById(R.id.area_code);
        }

        public void bindData(final CounrtyCodeInfoBean counrtyBean) {
            name.setText(counrtyBean.getNameByLanguage(getLoginAccount()));
            // In TW mode the area code's layout params are replaced with a match-parent width and
            // a 40dp right margin.
            if (mLanguageIsTW) {
                int padding = ScreenUtils.dp2px(BaseApplication.app,40.0F);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, padding, 0);
                areaCode.setLayoutParams(params);
            }
            areaCode.setText(counrtyBean.countryCode);
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The tapped bean is returned to the caller under "result" and the picker
                    // closes.
                    setResult(Activity.RESULT_OK, new Intent().putExtra("result", counrtyBean));
                    finish();

                }
            });
        }

        public void bindTitleData(final CounrtyCodeInfoBean counrtyBean) {
            name.setText(counrtyBean.getLetterByLanguage(getLoginAccount()));
            name.setOnClickListener(null);
        }
    }


    private class PinnedSectionListAdapter extends RecyclerView.Adapter<ItemViewHolder> implements StickyRecyclerHeadersAdapter {

        private List<CounrtyCodeInfoBean> data;

        /**
         * Stores a copy, so later changes to the caller's list cannot alter the rows without a
         * notify. Null becomes an empty list.
         */
        public void setData(List<CounrtyCodeInfoBean> data) {
            if (data == null) {
                this.data = new ArrayList<>();
            } else {
                this.data = new ArrayList<>(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, or an empty list before the first setData.
         */
        public List<CounrtyCodeInfoBean> getData(){
            return data == null?new ArrayList<CounrtyCodeInfoBean>():new ArrayList<CounrtyCodeInfoBean>(data);
        }

        public boolean isDataEmpty() {
            return data == null || data.isEmpty();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.choice_counrty_list_item, parent, false);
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

        /**
         * The header id is the char code of the letter's first character, for example "B" gives
         * 66. Consecutive rows whose letters share a first character share one sticky header.
         */
        @Override
        public long getHeaderId(int position) {
            return data.get(position).getLetterByLanguage(getLoginAccount()).charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onStickyCreateHeaderViewHolder(ViewGroup parent) {
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.choice_counrty_list_section_item, parent, false);
            return new ItemViewHolder(convertView);
        }

        @Override
        public void onBindStickyHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header holder always comes from onStickyCreateHeaderViewHolder, which builds an
            // ItemViewHolder. The check only guards the cast.
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bindTitleData(data.get(position));
            }
        }
    }


}
