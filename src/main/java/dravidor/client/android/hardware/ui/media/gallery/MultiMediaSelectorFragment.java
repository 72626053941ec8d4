/*
 * Shows a paged grid of photos or videos fetched through ResourceController and lets the user pick
 * one item (single mode) or several up to a limit (multi mode), reporting each choice to the host
 * Activity through Callback. onSafeViewCreated reads mode, limit, media type and any prior
 * selection from saved state or arguments, then builds the views and the load-more hook.
 * onSafeActivityCreated requests the first page, and mListener fills the grid, builds the "recent"
 * and "all" folders and turns load-more on or off. The fragment-wide state is mPageNextNo,
 * isLoading, mType, mLastController and mResultList. Selection changes go through
 * selectImageFromGrid, called from grid taps and from the preview screen's result.
 */
package dravidor.client.android.hardware.ui.media.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.decoration.GridSpacesItemDecoration;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.ResourceController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.entity.ImageFolder;
import dravidor.client.android.hardware.library.entity.Media;
import dravidor.client.android.hardware.library.http.bean.GetImageBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.media.gallery.adapter.FolderAdapter;
import dravidor.client.android.hardware.ui.media.gallery.adapter.ImageGridAdapter;
import dravidor.client.android.hardware.ui.media.gallery.utils.TimeUtils;

public class MultiMediaSelectorFragment extends PetstarFragment {

	/**
	 * Request code for every PreviewImagesActivity launch; onSafeActivityResult only handles
	 * results carrying it.
	 */
	private static final int REQUEST_CODE_PREVIEW = 0xF200;

	/**
	 * These keys serve both the launch arguments and onSaveInstanceState, so a restored instance
	 * reads its state with the same names it was created with.
	 */
	public static final String EXTRA_SELECT_MEIDA_TYPE = "select_media_mode";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_MAX_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_result";

	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	public static final int MEDIA_TYPE_IMG = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;

	public boolean isLoadVideo() {
		return mMediaType == MEDIA_TYPE_VIDEO;
	}

	/**
	 * Which folder the grid shows; it decides whether loading stops at mRecentCount or at
	 * mAllCount.
	 */
	private final static int TYPE_RECENT = 1;
	private final static int TYPE_ALL = 2;

	/**
	 * Total item count reported with the first page (result.count); it is the load-more limit
	 * while mType is TYPE_ALL.
	 */
	private int mAllCount;
	private int mType;

	/**
	 * Page size equals the recent cap, so the recent folder is exactly one page; after a folder
	 * switch the next page is count / 60 + 1, e.g. 120 loaded items give page 3.
	 */
	private static final int mPageSize = 60;
	private static final int mRecentCount = 60;
	private int mMediaType;
	private Button mPreviewBtn;
	// Fragment参数
	private int mMode;
	/**
	 * True from mListener.onStart until onNext or onError; Mugen reads it so no second page is
	 * requested while one is in flight.
	 */
	private boolean isLoading;
	private BaseAttacher mLoadMoreAttacher;
	private ProgressWheel mProgressWheel;
	private RecyclerView mRecyclerView;
	private TextView mTimeLineText;
	private TextView mCategoryText;
	private View mPopupAnchorView;

	private ImageGridAdapter mImageAdapter;
	private FolderAdapter mFolderAdapter;
	private ListPopupWindow mFolderPopupWindow;

	private Callback mCallback;

	private int mMaxSelectImageCount;

	/**
	 * Current multi-mode selection in the order picked; saved across recreation and passed to the
	 * preview screen as its selection.
	 */
	private final ArrayList<Media> mResultList = new ArrayList<Media>();

	@Override
	public void onSafeAttach(Context context) {
		super.onSafeAttach(context);
		try {
			// The host Activity must implement Callback; any other host fails here with a
			// ClassCastException.
			mCallback = (Callback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("The Activity must implement MultiImageSelectorFragment.Callback interface...");
		}
	}

	@Nullable
	@Override
	public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_multi_media, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putSerializable(EXTRA_DEFAULT_SELECTED_LIST, mResultList);
			outState.putInt(EXTRA_MAX_SELECT_COUNT, mMaxSelectImageCount);
			outState.putInt(EXTRA_SELECT_MODE, mMode);
			outState.putInt(EXTRA_SELECT_MEIDA_TYPE, mMediaType);
		}
	}

	@Override
	public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onSafeViewCreated(view, savedInstanceState);
		// Saved state wins over arguments. Arguments hold the default selection as a Media[] (read
		// only in multi mode), while saved state holds an ArrayList, hence the two different
		// casts.
		if (savedInstanceState != null) {
			List<Media> resultSet = (List<Media>) savedInstanceState.getSerializable(EXTRA_DEFAULT_SELECTED_LIST);
			if (resultSet != null && !resultSet.isEmpty()) {
				mResultList.addAll(resultSet);
			}
			mMaxSelectImageCount = savedInstanceState.getInt(EXTRA_MAX_SELECT_COUNT);
			mMode = savedInstanceState.getInt(EXTRA_SELECT_MODE);
			mMediaType = savedInstanceState.getInt(EXTRA_SELECT_MEIDA_TYPE);
		} else {
			mMaxSelectImageCount = getArguments().getInt(EXTRA_MAX_SELECT_COUNT);
			mMode = getArguments().getInt(EXTRA_SELECT_MODE);
			mMediaType = getArguments().getInt(EXTRA_SELECT_MEIDA_TYPE);
			if (mMode == MODE_MULTI) {
				Media[] resultList = (Media[]) getArguments().getSerializable(EXTRA_DEFAULT_SELECTED_LIST);
				if (resultList != null && resultList.length > 0) {
					mResultList.addAll(Arrays.asList(resultList));
				}
			}
		}

		// initView must run first, because initLoadMore attaches to the RecyclerView that initView
		// creates.
		initView(view);
		initLoadMore();
		if (mMode == MODE_SINGLE) {
			mPreviewBtn.setVisibility(View.GONE);
		}
		// With nothing selected the preview button is dimmed and gets no listener; otherwise it
		// shows the count and opens the preview at index 0 with the selection as both the list and
		// the selected set.
		if (mResultList.size() <= 0) {
			mPreviewBtn.setTextColor(getResources().getColor(R.color.c99ffffff));
			mPreviewBtn.setText(R.string.preview);
		} else {
			mPreviewBtn.setTextColor(getResources().getColor(R.color.ffffff));
			mPreviewBtn.setText(String.format(getResources().getString(R.string.preview_num), mResultList.size()));
			mPreviewBtn.setOnClickListener(new OnNotFastClickListener() {
				@Override
				public void onSafeClickNotFast(View view) {
					PreviewImagesActivity.launchToPositionForResult(MultiMediaSelectorFragment.this, mResultList, 0, mResultList,
							mMaxSelectImageCount, REQUEST_CODE_PREVIEW);
				}
			});
		}
	}

	private void initView(View view) {
		mProgressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
		mPopupAnchorView = view.findViewById(R.id.footer);
		mTimeLineText = (TextView) view.findViewById(R.id.timeline_area);
		// The timeline label stays hidden until a fling, and the category button until setFolders
		// has folders to offer.
		mTimeLineText.setVisibility(View.GONE);
		mCategoryText = (TextView) view.findViewById(R.id.category_btn);
		mCategoryText.setVisibility(View.INVISIBLE);
		mCategoryText.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View view) {
				// The popup is built lazily on the first tap at the current screen width; later
				// taps toggle it, and showing it scrolls the list to the folder already chosen.
				if (mFolderPopupWindow == null) {
					createPopupFolderList(ScreenUtils.getScreenWidth(getActivity()));
				}

				if (mFolderPopupWindow.isShowing()) {
					mFolderPopupWindow.dismiss();
				} else {
					mFolderPopupWindow.show();
					int index = mFolderAdapter.getSelectIndex();
					mFolderPopupWindow.getListView().setSelection(index);
					mFolderPopupWindow.getListView().setVerticalScrollBarEnabled(false);
				}
			}
		});
		mPreviewBtn = (Button) view.findViewById(R.id.preview);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.grid);
		// Three columns; the spacing decoration is given the same column count so gaps line up.
		mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
		mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_3px), 3, getResources()
				.getColor(R.color.black)));
		mRecyclerView.setItemAnimator(null);
		// In single mode a tap selects at once; in multi mode it opens the preview positioned at
		// the tapped item among all loaded media, carrying the current selection and limit.
		mImageAdapter = new ImageGridAdapter(getActivity(), this) {
			@Override
			public void onClickItem(Media media) {
				if (mMode == MODE_SINGLE) {
					selectImageFromGrid(media, false);
				} else {
					List<Media> allMedias = mImageAdapter.getData();
					PreviewImagesActivity.launchToPositionForResult(MultiMediaSelectorFragment.this, allMedias, allMedias.indexOf(media),
							mResultList, mMaxSelectImageCount, REQUEST_CODE_PREVIEW);
				}
			}
		};
		mImageAdapter.showSelectIndicator(mMode == MODE_MULTI);
		mRecyclerView.setAdapter(mImageAdapter);
		mFolderAdapter = new FolderAdapter(getActivity());
	}

	private void initLoadMore() {
		// Mugen calls loadMoreData near the end of the list unless isLoading reports a request in
		// flight.
		mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
			@Override
			public void onLoadMore() {
				loadMoreData();
			}

			@Override
			public boolean isLoading() {
				return isLoading;
			}
		});
		mLoadMoreAttacher.setLoadMoreOffset(30);
		mLoadMoreAttacher.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The date label appears only while the list settles after a fling and hides when
				// it stops; during a drag its visibility is left as it was.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					mTimeLineText.setVisibility(View.GONE);
				} else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
					mTimeLineText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (mTimeLineText.getVisibility() == View.VISIBLE) {
					int firstVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
					int count = mImageAdapter.getItemCount();
					// The date comes from the item after the first visible one, e.g. first visible
					// 10 of 40 gives item 11; when the first visible item is the last, it uses
					// count - 1 to stay in range. Media time is in seconds, hence the multiply by
					// 1000.
					int visibleJ = firstVisibleItem + 1 == count ? (count - 1) : (firstVisibleItem + 1);
					Media m = mImageAdapter.getItem(visibleJ);
					if (m != null) {
						mTimeLineText.setText(TimeUtils.formatPhotoDate(m.path, m.time * 1000L));
					}
				}
			}
		});
	}

	@Override
	protected void onSafeRelease() {
		super.onSafeRelease();
		// Cancels the request still in flight when the fragment is released.
		cancelController(mLastController);
	}

	@Override
	public void onSafeDestroy() {
		super.onSafeDestroy();
		mResultList.clear();
		System.gc();
	}

	private void createPopupFolderList(int width) {
		mFolderPopupWindow = new ListPopupWindow(getActivity());
		mFolderPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.page_grey_bg)));
		mFolderPopupWindow.setAdapter(mFolderAdapter);
		// Both content and window width are 90% of the width passed in, e.g. 1080 px gives 972 px.
		mFolderPopupWindow.setContentWidth((int) (width * 0.9));
		mFolderPopupWindow.setWidth((int) (width * 0.9));
		int heitht = ScreenUtils.dp2px(getActivity(), 184f);
		mFolderPopupWindow.setHeight(heitht);
		mFolderPopupWindow.setAnchorView(mPopupAnchorView);
		mFolderPopupWindow.setModal(true);
		mFolderPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {
				mFolderAdapter.setSelectIndex(i);
				// The folder switch is posted with a delay argument of 100, below the 200 used for
				// the scroll to top, so the new data is set before the list scrolls.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							mFolderPopupWindow.dismiss();

							ImageFolder folder = (ImageFolder) adapterView.getAdapter().getItem(i);
							if (folder != null) {
								// The old request is cancelled and isLoading cleared so load-more
								// can restart for the new folder. Index 0 is the recent folder,
								// any other index the full one. The selection marks are reapplied
								// because setData replaced the items.
								cancelController(mLastController);
								isLoading = false;
								mType = i == 0 ? TYPE_RECENT : TYPE_ALL;
								mImageAdapter.setData(folder.medias);
								mCategoryText.setText(folder.name);
								if (mResultList.size() > 0) {
									mImageAdapter.setDefaultSelected(mResultList);
								}
								int count = mImageAdapter.getItemCount();
								// Next page follows from what the folder already holds, e.g. 60
								// items means page 2; the recent folder at 60 items disables
								// load-more instead.
								mPageNextNo = count / mPageSize + 1;
								int itemCount = mType == TYPE_RECENT ? mRecentCount : mAllCount;
								if (count >= itemCount) {
									mLoadMoreAttacher.setLoadMoreEnabled(false);
								} else {
									mLoadMoreAttacher.setLoadMoreEnabled(true);
									mLoadMoreAttacher.start();
								}
							}
						}
					}
				}, 100);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							mRecyclerView.smoothScrollToPosition(0);
						}
					}
				}, 200);
			}
		});
	}

	@Override
	public void onSafeActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onSafeActivityCreated(savedInstanceState);
		// First load: recent folder, page 1.
		initDate(TYPE_RECENT);
	}

	private void initDate(int type) {
		mType = type;
		mPageNextNo = 1;
		loadData();
	}

	private Controller mLastController;

	private void loadData() {
		// Any earlier request is cancelled before the next page is asked for; a media type other
		// than image or video issues no request and leaves mLastController null.
		cancelController(mLastController);
		if (mMediaType == MEDIA_TYPE_IMG) {
			mLastController = ResourceController.getInstance().getAllPhoto(getLoginAccount(), mPageNextNo, mPageSize, mListener);
		} else if (mMediaType == MEDIA_TYPE_VIDEO) {
			mLastController = ResourceController.getInstance().getAllVideo(getLoginAccount(), mPageNextNo, mPageSize, mListener);
		}

	}

	/**
	 * The first call builds two folders, recent at index 0 sized mRecentCount and all at index 1
	 * sized result.count, each with its own copy of the first page. Later calls store the
	 * adapter's data into the folder matching mType, so switching back keeps the pages already
	 * loaded.
	 */
	private void setFolders(GetImageBean result) {
		List<ImageFolder> folders = mFolderAdapter.getData();
		if (folders.isEmpty()) {
			List<ImageFolder> imageFolders = new ArrayList<>();
			ImageFolder recentlyFolder = new ImageFolder();
			recentlyFolder.name = PetStringUtil.getString(R.string.pet_text_130);
			recentlyFolder.size = mRecentCount;
			List<Media> recentMedias = new ArrayList<>();
			recentMedias.addAll(result.medias);
			recentlyFolder.medias = recentMedias;
			imageFolders.add(recentlyFolder);

			ImageFolder allFolder = new ImageFolder();
			allFolder.name = PetStringUtil.getString(R.string.all);
			allFolder.size = result.count;
			List<Media> allMedias = new ArrayList<>();
			allMedias.addAll(result.medias);
			allFolder.medias = allMedias;
			imageFolders.add(allFolder);
			mFolderAdapter.setData(imageFolders);
			mCategoryText.setVisibility(View.VISIBLE);
			mCategoryText.setText(imageFolders.get(mFolderAdapter.getSelectIndex()).name);
		} else if (folders.size() == 2) {
			if (mType == TYPE_RECENT) {
				ImageFolder recentFolder = folders.get(0);
				if (recentFolder != null) {
					recentFolder.medias = mImageAdapter.getData();
				}
			} else if (mType == TYPE_ALL) {
				ImageFolder allFolder = folders.get(1);
				if (allFolder != null) {
					allFolder.medias = mImageAdapter.getData();
				}
			}
		}
	}

	private int mPageNextNo = 1;

	private Listener<GetImageBean> mListener = new Listener<GetImageBean>() {
		@Override
		public void onStart(Controller controller) {
			if (getActivity() != null) {
				// The spinner shows only for the first page; later pages load quietly.
				if (mPageNextNo <= 1) {
					mProgressWheel.setVisibility(View.VISIBLE);
				}
				isLoading = true;
			}

		}

		@Override
		public void onNext(Controller controller, GetImageBean result) {
			if (getActivity() != null) {
				// First page: the total is recorded and the grid cleared, so a fresh load replaces
				// items instead of appending.
				if (mPageNextNo <= 1) {
					mProgressWheel.setVisibility(View.GONE);
					mAllCount = result.count;
					mImageAdapter.clearData();
				}
				if (result.medias != null && !result.medias.isEmpty()) {
					mImageAdapter.addData(result.medias);
					// If the first page reports fewer than 60 items in total, everything fits in
					// one page: the grid is treated as the full folder and the folder picker is
					// hidden (the whole footer in single mode, just the category button in multi
					// mode), e.g. a total of 25.
					if (mPageNextNo <= 1 && result.count < mPageSize) {
						mType = TYPE_ALL;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mMode == MODE_SINGLE) {
									mPopupAnchorView.setVisibility(View.GONE);
								} else if (mMode == MODE_MULTI) {
									mCategoryText.setVisibility(View.GONE);
								}
							}
						});
					} else {
						setFolders(result);
					}
				}

				// New items need the selection marks reapplied.
				if (mResultList.size() > 0) {
					mImageAdapter.setDefaultSelected(mResultList);
				}
				if (result.medias != null && !result.medias.isEmpty()) {
					// Load-more stops once the grid holds the limit: 60 for recent, mAllCount for
					// all, e.g. a total of 150 stops after the third page. An empty page also
					// stops it.
					if (mImageAdapter.getItemCount() >= (mType == TYPE_RECENT ? mRecentCount : mAllCount)) {
						mLoadMoreAttacher.setLoadMoreEnabled(false);
					} else {
						mLoadMoreAttacher.setLoadMoreEnabled(true);
						mLoadMoreAttacher.start();
					}
				} else {
					mLoadMoreAttacher.setLoadMoreEnabled(false);
				}
				// The page number advances only on success; onError leaves it alone, so the next
				// load-more asks for the same page again.
				++mPageNextNo;
				isLoading = false;
			}

		}

		@Override
		public void onError(Controller controller, ClientException error) {
			if (getActivity() != null) {
				if (mPageNextNo <= 1) {
					mProgressWheel.setVisibility(View.GONE);
				}
				// Load-more is re-enabled on error so further scrolling retries.
				mLoadMoreAttacher.setLoadMoreEnabled(true);
				isLoading = false;
				ToastUtils.show(getActivity(), error.getDetail());
			}

		}
	};

	private void loadMoreData() {
		loadData();
	}

	@Override
	public void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
		super.onSafeActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PREVIEW) {
			if (resultCode == getActivity().RESULT_OK) {
				// The preview returns its selection as an Object[]. The selection is rebuilt from
				// scratch: cleared, adapter marks cleared, then each item force-selected. An empty
				// array goes through the null path to reset the preview button. The host is then
				// cast to MultiMediaSelectorActivity, so no other host may launch this preview.
				Object[] selectedImages = (Object[]) data.getSerializableExtra("select_result");
				if (selectedImages != null) {
					mResultList.clear();
					mImageAdapter.setDefaultSelected(null);
					ArrayList<Media> resultList = new ArrayList<>();
					for (Object obj : selectedImages) {
						resultList.add((Media) obj);
						selectImageFromGrid((Media) obj, true);
					}
					if (selectedImages.length == 0) {
						selectImageFromGrid(null, true);
					}
					if (mCallback != null) {
						mCallback.onDone(resultList, data.getBooleanExtra("done", false));
					}
					((MultiMediaSelectorActivity) getActivity()).refreshSubmitButtonStatus();
				}
			}
		}
	}

	/**
	 * Multi mode toggles: an item already selected is removed unless forced, updating the button,
	 * the callback and the adapter. Otherwise it is added unless the limit is reached. foceSelect
	 * lets the preview result re-add items without removing them. Single mode only forwards the
	 * tap. A null media only resets the button when the selection is empty.
	 */
	public void selectImageFromGrid(Media media, boolean foceSelect) {
		if (media != null) {
			// 多选模式
			if (mMode == MODE_MULTI) {
				if (mResultList.contains(media) && !foceSelect) {
					mResultList.remove(media);
					if (mResultList.size() <= 0) {
						mPreviewBtn.setTextColor(getResources().getColor(R.color.c99ffffff));
						mPreviewBtn.setText(R.string.preview);
						mPreviewBtn.setOnClickListener(null);
					} else {
						mPreviewBtn.setTextColor(getResources().getColor(R.color.ffffff));
						mPreviewBtn.setText(String.format(getResources().getString(R.string.preview_num), mResultList.size()));
						mPreviewBtn.setOnClickListener(new OnNotFastClickListener() {
							@Override
							public void onSafeClickNotFast(View view) {
								PreviewImagesActivity.launchToPositionForResult(MultiMediaSelectorFragment.this, mResultList, 0, mResultList,
										mMaxSelectImageCount, REQUEST_CODE_PREVIEW);
							}
						});
					}
					if (mCallback != null) {
						mCallback.onMediaUnselected(media);
					}
					mImageAdapter.unSelect(media);
				} else {
					// At the limit the toast is shown and nothing changes, e.g. with a limit of 9
					// and 9 selected, a tenth tap is refused.
					if (mResultList.size() == mMaxSelectImageCount) {
						Toast.makeText(getActivity(), String.format(PetStringUtil.getString(R.string.pet_text_996), mMaxSelectImageCount),
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Guards against duplicates when a forced reselect passes an item already in
					// the list.
					if (!mResultList.contains(media)) {
						mResultList.add(media);
					}
					mPreviewBtn.setTextColor(getResources().getColor(R.color.ffffff));
					mPreviewBtn.setText(String.format(getResources().getString(R.string.preview_num), mResultList.size()));
					mPreviewBtn.setOnClickListener(new OnNotFastClickListener() {
						@Override
						public void onSafeClickNotFast(View view) {
							PreviewImagesActivity.launchToPositionForResult(MultiMediaSelectorFragment.this, mResultList, 0, mResultList,
									mMaxSelectImageCount, REQUEST_CODE_PREVIEW);
						}
					});
					// 回调onMediaSelected
					if (mCallback != null) {
						mCallback.onMediaSelected(media);
					}
					mImageAdapter.select(media);
				}
			} else if (mMode == MODE_SINGLE) {
				// 单选模式
				if (mCallback != null) {
					mCallback.onSingleMediaSelected(media);
				}
			}
		} else {
			if (mResultList.size() <= 0) {
				mPreviewBtn.setTextColor(getResources().getColor(R.color.c99ffffff));
				mPreviewBtn.setText(R.string.preview);
				mPreviewBtn.setOnClickListener(null);
			}
		}
	}

	/**
	 * 回调接口
	 */
	public interface Callback {

		/**
		 * Called after a media is added in multi mode, including once for each item restored from
		 * the preview result.
		 */
		void onMediaSelected(Media media);

		/**
		 * Called after a media is removed from the multi-mode selection.
		 */
		void onMediaUnselected(Media media);

		/**
		 * Called on a grid tap in single mode; no selection is kept here.
		 */
		void onSingleMediaSelected(Media media);

		/**
		 * Called after the preview returns, with the rebuilt selection and the preview's "done"
		 * flag, false when absent.
		 */
		void onDone(List<Media> selectedMedias, boolean done);
	}
}
