/*
 * Shows a one-to-one chat with a single user, identified by a positive uid, and sends text, voice,
 * image and video messages through MessagingController. History is read from MessagingController
 * in pages of MESSAGE_LIST_SIZE: the first page is loaded during setup, and further pages load
 * when the list goes idle or a touch ends, but only while the adapter reports a bound load-more
 * item and the previous page was full. Live changes arrive as EventBus events on the main thread;
 * each handler keeps only events for target type 1 and this uid, then updates the adapter and the
 * title. The activity registers with both buses at the end of setup and unregisters in
 * onSafeRelease, where it also saves or clears the unsent input draft that initMessageBar
 * restores.
 */
package dravidor.client.android.hardware.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomRecyclerViewEx;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BeepManagerUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.UserBean;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.entity.ChatDraft;
import dravidor.client.android.hardware.library.event.AccountInfoChangeEvent;
import dravidor.client.android.hardware.library.event.message.ChatAttachmentUploadEvent;
import dravidor.client.android.hardware.library.event.message.ReceiveMessageEvent;
import dravidor.client.android.hardware.library.event.message.ReceiveMessagesEvent;
import dravidor.client.android.hardware.library.event.message.SaveMessageEvent;
import dravidor.client.android.hardware.library.event.message.SendMessageEvent;
import dravidor.client.android.hardware.library.event.message.UpdateMessageEvent;
import dravidor.client.android.hardware.library.store.local.sharepre.ChatPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.message.adapter.MessagesListAdapter;
import dravidor.client.android.hardware.ui.message.bar.AudioRecordView;
import dravidor.client.android.hardware.ui.message.bar.MessageBar;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class UserMessageActivity extends BaseChatActivity {

    private TitleBar mTitleBar;

    private MessageBar mMessageBar;
    private PullToZoomRecyclerViewEx mPullZoomView;
    private RecyclerView mMessagesListView;
    private AudioRecordView mAudioRecordView;
    private BeepManagerUtils mBeepManagerUtils;

    /**
     * Set by AccountInfoChangeEvent and consumed on the next onSafeResume, so avatar changes made
     * elsewhere are shown when the user returns to this screen.
     */
    private boolean isNeedRefreshAvatar = false;
    /**
     * Uid of the chat partner; values of 0 or below make onSafeCreate finish the activity.
     */
    private long mUid;
    /**
     * Starts from the uid and intent extras, and is replaced by the sender's UserBean whenever a
     * message from this user is received.
     */
    private UserBean mTargetUser;

    private MessagesListAdapter mMessagesListAdapter;

    /**
     * Page size for history requests; the offset of the next page is mPageNo times this value.
     */
    private static final int MESSAGE_LIST_SIZE = 20;

    /**
     * True only after a page came back full, meaning older messages may still exist; it gates
     * reLoadMessageData.
     */
    private boolean mHasMore = false;
    /**
     * Set in the listener's onStart and cleared in onNext or onError, so a second page request is
     * not started while one is running.
     */
    private boolean mIsloading = false;
    /**
     * Number of full pages loaded so far. After two full pages it is 2, so the next request asks
     * for offset 40, limit 20.
     */
    private int mPageNo = 0;

    /**
     * If a live instance is already chatting with the same uid, closeToTarget is called on it and
     * no new activity is started; otherwise a new one is launched with the uid, icon and nickname
     * as extras. Null activities and non-positive uids are ignored.
     */
    public static void launch(Activity activity, long uid, String icon, String nickName) {
        if (activity != null && uid > 0) {
            List<Activity> activities = ActivitiesHelper.getInstance().getTargetActivity(
                    UserMessageActivity.class);
            if (activities != null) {
                for (Activity a : activities) {
                    if (!a.isFinishing()) {
                        UserMessageActivity activity2 = ((UserMessageActivity) a);
                        if (activity2.getUid() == uid) {
                            ActivitiesHelper.getInstance().closeToTarget(a);
                            return;
                        }
                    }
                }
            }
            activity.startActivity(new Intent(activity, UserMessageActivity.class)
                    .putExtra("uid", uid)
                    .putExtra("icon", icon)
                    .putExtra("nickName", nickName)
            );
        }
    }
    /**
     * Same reuse check as the three-argument launch, but the new activity gets only the uid, so
     * its UserBean starts without icon or nickname.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null && uid > 0) {
            List<Activity> activities = ActivitiesHelper.getInstance().getTargetActivity(
                    UserMessageActivity.class);
            if (activities != null) {
                for (Activity a : activities) {
                    if (!a.isFinishing()) {
                        UserMessageActivity activity2 = ((UserMessageActivity) a);
                        if (activity2.getUid() == uid) {
                            ActivitiesHelper.getInstance().closeToTarget(a);
                            return;
                        }
                    }
                }
            }
            activity.startActivity(new Intent(activity, UserMessageActivity.class).putExtra("uid", uid));
        }
    }

    public long getUid() {
        return mUid;
    }

    @Override
    public String getActivityKey() {
        return String.valueOf(mUid);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // A restored instance reads the uid saved under "data" by onSaveInstanceState. A first
        // launch reads the "uid" extra. Both default to -1, which fails the check below.
        if (savedInstanceState != null) {
            mUid = savedInstanceState.getLong("data", -1);
        } else {
            mUid = getIntent().getLongExtra("uid", -1);
        }
        if (mUid <= 0) {
            finish();
        } else {
            mTargetUser = new UserBean();
            mTargetUser.uid = mUid;
            // Icon and nickname always come from the intent extras, even after a restore, because
            // only the uid is saved in the bundle.
            mTargetUser.icon = getIntent().getStringExtra("icon");
            mTargetUser.nickName = getIntent().getStringExtra("nickName");
            setContentView(R.layout.activity_private_message);
            initAll();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mTargetUser is only set when onSafeCreate accepted a positive uid, so an instance that
        // finished at once saves nothing.
        if (mTargetUser != null) {
            outState.putLong("data", mUid);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The views must be found before the title bar and message bar are set up, and the adapter
     * must exist before the first load, whose callback writes into it. The event buses are
     * registered last so that no event handler runs before the adapter exists.
     */
    private void initAll() {
        initView();
        initTitleBar();
        initMessageBar();
        // When the list area changes size, for example when the keyboard or an input panel opens,
        // the list jumps to its last item so the newest message stays visible.
        mPullZoomView.setOnSizeChangedListener(new PullToZoomRecyclerViewEx.OnSizeChangedListener() {
            @Override
            public void onSizeChange() {
                RecyclerView.Adapter adapter = mMessagesListView.getAdapter();
                if (adapter != null) {
                    if (adapter.getItemCount() > 0) {
                        mMessagesListView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }
        });
        mMessagesListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Reaching idle after a scroll is one trigger for loading older history;
                    // reLoadMessageData itself decides whether a request is actually made.
                    reLoadMessageData(mPageNo * MESSAGE_LIST_SIZE, MESSAGE_LIST_SIZE);
                }
            }
        });
        mMessagesListView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                } else if ((event.getAction() == MotionEvent.ACTION_UP)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    // a short tap on the list closes the input panels
                    if ((System.currentTimeMillis() - downTime) < 300) {
                        mMessageBar.hideAll();
                    }
                    // The end of every touch also tries to load older history, whether or not the
                    // tap closed the panels.
                    reLoadMessageData(mPageNo * MESSAGE_LIST_SIZE, MESSAGE_LIST_SIZE);
                }
                // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
                // and handles clicks normally.
                return false;
            }
        });

        // A staggered grid with one vertical span lays the messages out as a single column.
        mMessagesListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mMessagesListAdapter = new MessagesListAdapter(this, mMessagesListView, mTargetUser);
        mMessagesListView.setAdapter(mMessagesListAdapter);
        // An empty header view, as wide as the screen and 5 pixels tall, together with an empty
        // zoom view, fills the pull-to-zoom container without showing any real content.
        mPullZoomView.setHeaderView(new View(getContext()));
        mPullZoomView.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), 5);
        mPullZoomView.setZoomView(new View(getContext()));

        // First page: offset 0 (mPageNo is still 0) and limit 20. Its result decides whether
        // mHasMore and load-more are switched on.
        loadMessageData(mPageNo, MESSAGE_LIST_SIZE);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        // The flag is cleared before the refresh is posted, so a later resume does not repeat it
        // unless another AccountInfoChangeEvent arrives.
        if (isNeedRefreshAvatar && mMessagesListAdapter != null) {
            isNeedRefreshAvatar = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMessagesListAdapter.notifyAvatarChanged();
                }
            }, 500);
        }

        // Every resume marks the whole conversation with this user (target type 1, the same type
        // the event handlers filter on) as read.
        MessagingController.getInstance().setReadedWithTarget(getLoginAccount(), 1, mUid, null);
    }

    @Override
    protected void onSafePause() {
        super.onSafePause();
        if (mMessagesListAdapter != null) {
            // Voice playback stops when the screen leaves the foreground.
            mMessagesListAdapter.stopPlayVoice();
        }
    }

    @Override
    protected void onSafeStop() {
        super.onSafeStop();
        // Input panels are closed on stop so they do not stay open when the user returns.
        if (mMessageBar != null) {
            mMessageBar.hideAll();
        }
    }

    @Override
    public void onTouchVoiceRecorder() {
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.stopPlayVoice();
        }
    }

    private void initMessageBar() {
        mMessageBar.setVisibility(View.VISIBLE);
        mMessageBar.requestInputFocus();
        // The record view is attached with a size of 160 dp, converted to pixels for this screen.
        mMessageBar.setAudioRecordView(mAudioRecordView, ScreenUtils.dp2px(getContext(), 160));
        mMessageBar.setMessageBarListener(this);
        mMessageBar.setAddPanelListener(this);

        // Restores unsent text saved by onSafeRelease for this login account and this target user;
        // a draft that is empty or missing leaves the input blank.
        ChatDraft draft = ChatPreferencesStore.getPrivateChatDraft(getLoginAccount(), mTargetUser);
        if (draft != null && !TextUtils.isEmpty(draft.content)) {
            mMessageBar.setInputDraft(draft.content);
        }
    }
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(mTargetUser.getDisplayName());
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                finish();
            }
        });
    }

    private void initView() {
        mMessageBar = (MessageBar) findViewById(R.id.message_bar);
        mMessageBar.listenKeyBoard();

        mPullZoomView = (PullToZoomRecyclerViewEx) findViewById(R.id.swipe_target);
        mMessagesListView = mPullZoomView.getPullRootView();
        mMessagesListView.setItemAnimator(null);

        mAudioRecordView = (AudioRecordView) findViewById(R.id.audioRecordView);
    }

    /**
     * The message bar handles back first, for example to close an open panel. The activity
     * finishes only when the bar did not use the key. Returning true always consumes the key.
     */
    private boolean onBackKeyDown() {
        if (!mMessageBar.onBackKeyDown()) {
            finish();
        }
        return true;
    }

    @Override
    public void onSafeRelease() {
        super.onSafeRelease();
        // Exceptions from unregistering are ignored, so the cleanup of the beep player and the
        // draft below still runs.
        try {
            EventBusUtil.getInstance().getMessageEventBus().unregister(this);
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {}

        if (mBeepManagerUtils != null) {
            mBeepManagerUtils.release();
        }
        // Non-empty input is saved with the current time as the draft for this account and user.
        // Empty input clears any older draft, so a message that was sent does not come back as a
        // draft.
        if (mMessageBar != null) {
            String draft = mMessageBar.getInputDraft();
            if (!TextUtils.isEmpty(draft)) {
                ChatDraft chatDraft = new ChatDraft();
                chatDraft.content = draft;
                chatDraft.time = System.currentTimeMillis();
                ChatPreferencesStore.savePrivateChatDraft(getLoginAccount(), mTargetUser, chatDraft);
            } else {
                ChatPreferencesStore.clearPrivateChatDraft(getLoginAccount(), mTargetUser);
            }
        }
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        // Releases the message bar and the adapter, which hold the input, recording and
        // voice-playback resources.
        if (mMessageBar != null) {
            mMessageBar.release();
        }
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK ? onBackKeyDown() : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPickerImage(Uri photoUri) {
        if (mMessageBar != null) {
            mMessageBar.onChoiceImage(photoUri);
        }
    }

    @Override
    public void onPickerImages(List<Uri> photoUris) {
        if (mMessageBar != null) {
            mMessageBar.onChoiceImages(photoUris);
        }
    }

    @Override
    public void onPickerVideo(Uri videoUri, Uri thumbUri) {
        if (mMessageBar != null) {
            mMessageBar.onChoiceVideo(videoUri, thumbUri);
        }
    }

    @Override
    public void onChoosePictures(Uri... photoUris) {
        // The network check only shows a toast; the images are still passed to the controller
        // either way.
        if (photoUris != null) {
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_check_the_network));
            }
            MessagingController.getInstance().sendImagesMessageToUser(getLoginAccount(), mTargetUser, photoUris);
        }
    }

    @Override
    public void onChooseVideo(Uri videoUri, Uri thumbUri) {
        // As with the other send paths, a missing network only shows a toast and does not stop the
        // send.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_check_the_network));
        }
        if (videoUri != null) {
            MediaMetadataRetriever mediaDataRet = new MediaMetadataRetriever();
            try {
                // The URI's path is treated as a local file path. Its length in bytes is sent as
                // the size, and the retriever reads the metadata from the same file.
                File file = new File(videoUri.getPath());
                mediaDataRet.setDataSource(file.getAbsolutePath());
                long size = file.length();
                String duration = mediaDataRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidth = mediaDataRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = mediaDataRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotation = mediaDataRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // For rotation 90 or 270 the stored frame is sideways, so width and height are
                // swapped. A 1920x1080 clip with rotation 90 is sent as 1080 wide and 1920 high.
                if ("90".equals(rotation) || "270".equals(rotation)) {
                    String temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
                // Duration metadata is in milliseconds and is sent in whole seconds. For example,
                // "12345" becomes 12. Missing metadata makes Integer.valueOf throw, which ends up
                // in the catch below.
                MessagingController.getInstance().sendVideoMessageToUser(getLoginAccount(), mTargetUser, videoUri, thumbUri,
                        Integer.valueOf(videoWidth), Integer.valueOf(videoHeight), Integer.valueOf(duration) / 1000, size);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading the file or its metadata shows a fixed failure toast,
                // and no message is sent.
                ToastUtils.show(getContext(), "消息发送失败,可能是不支持的视频格式或视频文件不完整");
            }
        }
    }

    @Override
    protected void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if (mMessagesListAdapter != null) {
            mMessagesListAdapter.setSpeakerphoneOn(isSpeakerphoneOn);
        }
    }

    @Override
    public void onInputMessage(CharSequence msg) {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_check_the_network));
        }
        // The text is sent even when the network check failed. Whether it is delivered is left to
        // MessagingController.
        MessagingController.getInstance().sendTextMessageToUser(getLoginAccount(), mTargetUser, msg.toString());
    }

    @Override
    public void onInputVoice(Uri voiceUri, long time) {
        // Recordings with a time below 1 are rejected with a toast and never sent.
        if (time >= 1) {
            // The beep player is created on the first accepted recording, reused afterwards, and
            // released in onSafeRelease.
            if (mBeepManagerUtils == null) {
                mBeepManagerUtils = new BeepManagerUtils(getContext(), R.raw.after_upload_voice);
            }
            mBeepManagerUtils.playBeepSoundAndVibrate(0, -1);
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.please_check_the_network));
            }
            MessagingController.getInstance().sendVoiceMessageToUser(getLoginAccount(), mTargetUser, voiceUri, time);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(getApplicationContext(), PetStringUtil.getString(R.string.pet_text_689));
                }
            });
        }
    }

    /**
     * Loads one older page, but only when the adapter has a bound load-more item, the last page
     * was full and no request is running. Clearing the bound state first means a second trigger
     * does nothing until the adapter binds the load-more item again.
     */
    private synchronized void reLoadMessageData(final int offset, final int limit) {
        if (mMessagesListAdapter.hasLoadMoreBind() &&
                (mHasMore && !mIsloading)) {
            mMessagesListAdapter.clearLoadMoreBindState();
            MessagingController.getInstance().getMessagesForUser(getLoginAccount(), mTargetUser, offset, limit,
                    new Listener<List<MessageModel>>() {

                        @Override
                        public void onStart(Controller controller) {
                            super.onStart(controller);
                            mIsloading = true;
                        }

                        @Override
                        public void onNext(Controller controller, List<MessageModel> result) {
                            if (mMessagesListAdapter != null) {
                                // Any result for a page after the first is applied. An empty first
                                // page changes nothing, so mHasMore stays false and load-more
                                // stays hidden.
                                if (offset != 0 || (result != null && !result.isEmpty())) {
                                    if (offset == 0) {
                                        mMessagesListAdapter.addOldMessages(result);
                                        setListviewAutoMoveToEnd();
                                    } else {
                                        mMessagesListAdapter.addOldMessages(result);
                                    }
                                    // A short page ends paging. With limit 20, a page of 7 sets
                                    // mHasMore to false, hides load-more and leaves mPageNo
                                    // unchanged. A full page of 20 advances mPageNo so the next
                                    // offset is 20 further on.
                                    if (limit > result.size()) {
                                        mHasMore = false;
                                        mMessagesListAdapter.hideLoadMore();
                                    } else {
                                        mMessagesListAdapter.showLoadMore();
                                        mPageNo++;
                                        mHasMore = true;
                                    }
                                }
                                // Cleared only inside the adapter check. If the adapter were null,
                                // mIsloading would stay true and block later reloads.
                                mIsloading = false;
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException throwable) {
                            // A failed request frees the loading flag, but mHasMore and mPageNo
                            // stay as they were, so the same offset is requested again on the next
                            // trigger.
                            mIsloading = false;
                        }
            });
        }
    }

    /**
     * Initial load with the same result handling as reLoadMessageData, but with no gate: it always
     * requests, and it is the only way mHasMore first becomes true.
     */
    private synchronized void loadMessageData(final int offset, final int limit) {
        MessagingController.getInstance().getMessagesForUser(getLoginAccount(), mTargetUser, offset, limit,
                new Listener<List<MessageModel>>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        mIsloading = true;
                    }

                    @Override
                    public void onNext(Controller controller, List<MessageModel> result) {
                        if (mMessagesListAdapter != null) {
                            if (offset != 0 || (result != null && !result.isEmpty())) {
                                // Only the first page scrolls to the end, because it holds the
                                // newest messages. Older pages are added without moving the view.
                                if (offset == 0) {
                                    mMessagesListAdapter.addOldMessages(result);
                                    setListviewAutoMoveToEnd();
                                } else {
                                    mMessagesListAdapter.addOldMessages(result);
                                }
                                if(limit > result.size()) {
                                    mHasMore = false;
                                    mMessagesListAdapter.hideLoadMore();
                                } else {
                                    mMessagesListAdapter.showLoadMore();
                                    mPageNo++;
                                    mHasMore = true;
                                }
                            }
                            mIsloading = false;
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException throwable) {
                        mIsloading = false;
                    }
        });
    }

    /**
     * Scrolls the list to the position equal to the adapter's item count, which puts the newest
     * message in view. The 200 given to the base-class runOnUiThread applies to this scroll.
     */
    public void setListviewAutoMoveToEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMessagesListAdapter != null) {
                    mMessagesListView.smoothScrollToPosition(mMessagesListAdapter.getItemCount());
                }
            }
        }, 200);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SaveMessageEvent event) {
        // Only saved messages for target type 1 and this uid are added as new items at the bottom,
        // followed by a scroll to the end.
        if (!isDestroyedActivity() && event.messageModel != null && event.messageModel.getTargetType() == 1
                && event.messageModel.getTargetId() == mUid) {
            if (mMessagesListAdapter != null) {
                mMessagesListAdapter.addNewMessage(event.messageModel);
                setListviewAutoMoveToEnd();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateMessageEvent event) {
        if (!isDestroyedActivity() && event.messageModel != null && event.messageModel.getTargetType() == 1
                && event.messageModel.getTargetId() == mUid) {
            if (mMessagesListAdapter != null) {
                mMessagesListAdapter.updateMessage(event.messageModel);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendMessageEvent event) {
        if (!isDestroyedActivity() && event.messageModel != null && event.messageModel.getTargetType() == 1
                && event.messageModel.getTargetId() == mUid) {
            if (mMessagesListAdapter != null) {
                mMessagesListAdapter.updateMessage(event.messageModel);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiveMessageEvent event) {
        // An incoming message from this user replaces mTargetUser with the sender's UserBean and
        // gives it to the adapter. The title is changed only when the display name differs. The
        // message is then shown and marked read by its id, because the chat is open.
        if (!isDestroyedActivity() && event.messageModel != null && event.messageModel.getTargetType() == 1 && event.messageModel.getTargetId() == mUid) {
            if (mMessagesListAdapter != null) {
                UserBean userBean = event.messageModel.getUserBean();
                if (!mTargetUser.getDisplayName().equals(userBean.getDisplayName())) {
                    mTitleBar.setTitleView(userBean.getDisplayName());
                }
                mTargetUser = userBean;
                mMessagesListAdapter.setUserBean(mTargetUser);
                mMessagesListAdapter.addNewMessage(event.messageModel);
                setListviewAutoMoveToEnd();
                MessagingController.getInstance().setReadedWithId(getLoginAccount(), event.messageModel.getIdValue(), null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiveMessagesEvent event) {
        // A batch can hold messages from several chats. Only those for target type 1 and this uid
        // are added, in batch order. The list scrolls to the end even when none of them matched.
        if (!isDestroyedActivity() && event.messageModels != null && !event.messageModels.isEmpty()) {
            if (mMessagesListAdapter != null) {
                MessageModel lastMessageModel = null;
                for (int i = 0, size = event.messageModels.size(); i < size; i++) {
                    final MessageModel messageModel = event.messageModels.get(i);
                    if (messageModel.getTargetType() == 1 && messageModel.getTargetId() == mUid) {
                        lastMessageModel = messageModel;
                        mMessagesListAdapter.addNewMessage(messageModel);
                    }
                }
                setListviewAutoMoveToEnd();
                // The last matching message provides the newest UserBean for the title and the
                // adapter. The whole conversation is marked read once, not message by message.
                if (lastMessageModel != null) {
                    UserBean userBean = lastMessageModel.getUserBean();
                    if (!mTargetUser.getDisplayName().equals(userBean.getDisplayName())) {
                        mTitleBar.setTitleView(userBean.getDisplayName());
                    }
                    mTargetUser = userBean;
                    mMessagesListAdapter.setUserBean(mTargetUser);
                    MessagingController.getInstance().setReadedWithTarget(getLoginAccount(), 1, mUid, null);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatAttachmentUploadEvent event) {
        // Upload progress for this chat's attachments goes to the adapter item that matches the
        // event's messageFlag.
        if (!isDestroyedActivity() && mMessagesListAdapter != null) {
            if (event.targetType == 1) {
                if (mUid == event.targetId) {
                    mMessagesListAdapter.setProgress(event.messageFlag, event.progress);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountInfoChangeEvent event) {
        // The avatar is not redrawn here; only the flag is set, and onSafeResume refreshes the
        // avatars.
        if (!isDestroyedActivity() && mMessagesListAdapter != null) {
            isNeedRefreshAvatar = true;
        }
    }

}
