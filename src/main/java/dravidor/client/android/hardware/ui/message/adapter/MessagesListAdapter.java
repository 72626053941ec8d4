/*
 * Displays one chat conversation in a RecyclerView from a single list that mixes Long time markers
 * with MessageModel rows, with a header at adapter position 0, a load-more row at position 1 and
 * list index i at position i + 2. New messages go in through addNewMessage at the tail and older
 * pages through addOldMessages at the head, and both insert a time marker wherever the gap between
 * messages is large enough. Each message's type and send direction pick a view type, and that
 * picks a holder class and layout. Voice rows share one AudioPlayer whose callbacks rebind the
 * visible voice rows on the main thread and move on to the next unread voice message when one
 * finishes. Call release when the screen goes away, so playback stops and the list and view
 * references are dropped.
 */
package dravidor.client.android.hardware.ui.message.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.drawable.ScalingUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.pulltozoomview.RecyclerViewHeaderAdapter;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.SizeUtils;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.java.UriUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import dravidor.client.android.hardware.MediaManager;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.UserBean;
import dravidor.client.android.hardware.library.controller.DownloadController;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.UploadController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.entity.ImageMessage;
import dravidor.client.android.hardware.library.entity.VideoMessage;
import dravidor.client.android.hardware.library.entity.VoiceMessage;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.LoadProgressBarDrawable;
import dravidor.client.android.hardware.ui.media.ShowImagesActivity;
import dravidor.client.android.hardware.ui.message.BaseChatActivity;
import dravidor.client.android.hardware.ui.message.widget.AutoPlayImageView;
import dravidor.client.android.hardware.uilibrary.publicview.PetstarTextView;
import dravidor.client.android.hardware.uilibrary.publicview.SmallPetstarProgressBar;
import dravidor.client.android.hardware.uilibrary.widget.ChatImageView;

/**
 * Rows are addressed in two index spaces: list indices into mMessageItems, and adapter positions,
 * which are two higher. translatePosition converts between them before each notify call.
 */
public final class MessagesListAdapter extends RecyclerViewHeaderAdapter<RecyclerView.ViewHolder> {
    /**
     * Gap in getTime() units that starts a new time marker. addNewMessage needs a gap strictly
     * greater than this, while addShowTime inserts a marker at a gap of exactly this value too.
     */
    private static final int MESSAGE_TIMELINE_TIME = 180000;
    /**
     * Holds the items in display order, oldest first. Each Long is a time marker shown above the
     * messages that follow it, and each MessageModel is one chat row. Deletion removes a marker
     * once no message is left under it.
     */
    private final LinkedList<Object> mMessageItems = new LinkedList<>();
    /**
     * The only load-more holder. It is created in the constructor and returned for every view type
     * 9 request, so showLoadMore, hideLoadMore and the bind flag always act on the row being
     * displayed.
     */
    private LoadMoreViewHolder mLoadMoreHolder;
    private LayoutInflater mLayoutInflater;
    /**
     * Weak references, so the adapter does not keep the activity or the list alive. Every use
     * checks get() for null first.
     */
    private WeakReference<BaseChatActivity> mChatActivity;
    private WeakReference<RecyclerView> mMessagesListView;
    private UserBean mTargetUser;
    /**
     * Chooses the audio route passed to MediaManager on each play. It starts out on.
     */
    private boolean isSpeakerphoneOn = true;
    /**
     * One player serves every voice row. Its playing tag is compared with each message's _id to
     * decide which row animates and which click handler it gets.
     */
    private AudioPlayer mCurrentAudioPlayer = new AudioPlayer();
    /**
     * Holder that was bound while its message was the one playing. release stops its animation.
     */
    private ChatVoiceViewHolder mLastPlayChatVoiceViewHolder;
    /**
     * Message most recently started. While it is non-null, onPlayComplete moves on to the next
     * unread voice message. stopPlayVoice, the stop click and a failed lookup clear it, which ends
     * that chain.
     */
    private MessageModel mLastPlayVoiceMessage;
    /**
     * Player callbacks only touch views through MainThreadExecutor, because rows must be rebound
     * on the UI thread.
     */
    private AudioPlayer.OnAudioPlayerListener mOnAudioPlayerListener = new AudioPlayer.OnAudioPlayerListener() {

        @Override
        public void onTimerChange(long timeInMile) {
        }

        @Override
        public void onProgress(long total, long pro, int sp) {
        }

        @Override
        public void onPrepare() {
            // Rebinding the visible voice rows makes the row whose _id matches the player's
            // playing tag start its level animation.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    notifyVoiceDataSetChanged();
                }
            });
        }

        @Override
        public void onStartPlay() {
        }

        @Override
        public void onStopPlay() {
            // Each visible voice row re-reads the playing tag, then switches its animation and
            // click handler to match.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    notifyVoiceDataSetChanged();
                }
            });
        }

        @Override
        public void onPlayComplete() {
            // On completion the rows are refreshed first. Then, if a message was being played, the
            // controller is asked for an unread voice message based on that message's _id, and any
            // result is played in turn.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    MessagesListAdapter.this.notifyVoiceDataSetChanged();
                    if (mLastPlayVoiceMessage != null) {
                        Account account = AccountManager.getInstance().getLoginAccount();
                        MessagingController.getInstance().getUnReadVoiceMessageForUser(account, mTargetUser, mLastPlayVoiceMessage.get_id(), new Listener<MessageModel>() {
                            @Override
                            public void onNext(Controller controller, MessageModel result) {
                                if (result != null) {
                                    MessagesListAdapter.this.playVoice(result);
                                } else {
                                    // No further unread voice message, so the chain ends here.
                                    mLastPlayVoiceMessage = null;
                                }
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                // A lookup failure also ends the chain, so a failed lookup is
                                // never retried.
                                mLastPlayVoiceMessage = null;
                            }
                        });
                    }
                }
            });
        }
    };

    public MessagesListAdapter(BaseChatActivity chatActivity, RecyclerView messagesListView, UserBean user) {
        super(chatActivity);
        mChatActivity = new WeakReference<>(chatActivity);
        mMessagesListView = new WeakReference<>(messagesListView);
        mTargetUser = user;
        mLayoutInflater = LayoutInflater.from(chatActivity);
        // Attaching the listener here means every play started through MediaManager with this
        // player reports back to this adapter.
        mCurrentAudioPlayer.setOnAudioPlayerListener(mOnAudioPlayerListener);
        // Inflated with the list as parent only for its layout params and not attached; the
        // RecyclerView attaches it when position 1 is laid out.
        mLoadMoreHolder = new LoadMoreViewHolder(mLayoutInflater.inflate(R.layout.chat_item_more, messagesListView, false));
    }

    /**
     * Works before the row is ever bound, because the holder exists from construction.
     */
    public void hideLoadMore() {
        mLoadMoreHolder.progress.setVisibility(View.GONE);
    }

    public void showLoadMore() {
        mLoadMoreHolder.progress.setVisibility(View.VISIBLE);
    }

    /**
     * True once onBindView has bound the load-more row since the last clearLoadMoreBindState call,
     * so a caller can tell that the row has been laid out again.
     */
    public boolean hasLoadMoreBind() {
        return mLoadMoreHolder.hasBind();
    }

    public void clearLoadMoreBindState() {
        mLoadMoreHolder.clearBindState();
    }

    /**
     * Only the visible rows get their avatar refreshed here. Rows bound later read mTargetUser
     * directly.
     */
    public void setUserBean(UserBean user) {
        mTargetUser = user;
        notifyAvatarChanged();
    }

    /**
     * Appends one incoming or outgoing message at the tail. A marker goes in before it when the
     * list is empty or the time gap is large enough. An equal message already in the list is
     * ignored.
     */
    public void addNewMessage(MessageModel messageModel) {
        if (!mMessageItems.contains(messageModel)) {
            int count = mMessageItems.size();
            // An empty list has no previous time to compare with, so the first message always gets
            // its own marker.
            if (count == 0) {
                mMessageItems.addLast(messageModel.getTime());
                mMessageItems.addLast(messageModel);
                // size - 2 is the list index of the new marker, so the two inserted rows are
                // announced as one range starting at the marker's adapter position.
                notifyItemRangeInserted(translatePosition(mMessageItems.size() - 2), 2);
            } else {
                Object object = mMessageItems.getLast();
                if (object instanceof MessageModel) {
                    // Example: the last message has time 1000000, so flagTime is 1180000. A new
                    // message at 1180001 gets a marker; one at 1180000 joins the current group.
                    long flagTime = ((MessageModel) object).getTime() + MESSAGE_TIMELINE_TIME;
                    if (messageModel.getTime() > flagTime) {
                        mMessageItems.addLast(messageModel.getTime());
                        mMessageItems.addLast(messageModel);
                        notifyItemRangeInserted(translatePosition(mMessageItems.size() - 2), 2);
                    } else {
                        mMessageItems.addLast(messageModel);
                        notifyItemInserted(translatePosition(mMessageItems.size() - 1));
                    }
                }
            }
        }
    }

    /**
     * Replaces the stored message whose getIdValue matches, so a newer object for the same message
     * can replace the old one. The scan runs from the tail and does nothing if no match is found.
     */
    public void updateMessage(MessageModel messageModel) {
        int position = -1;
        Object obj;
        for (int i = mMessageItems.size() - 1; i >= 0; i--) {
            obj = mMessageItems.get(i);
            if (obj instanceof MessageModel && ((MessageModel) obj).getIdValue() == messageModel.getIdValue()) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            mMessageItems.set(position, messageModel);
            notifyItemChanged(translatePosition(position));
        }
    }

    /**
     * Prepends a page of older messages. Time markers are added with addShowTime, and items
     * already in the list are skipped. A null list does nothing.
     */
    public void addOldMessages(List<MessageModel> messageModels) {
        if (messageModels != null) {
            // The input is copied into a LinkedList, so the caller's list is not modified by the
            // marker pass.
            List<Object> messageItems = addShowTime(new LinkedList<>(messageModels));
            int count = 0;
            // addShowTime returns the block as message-then-marker in input order. Pushing each
            // item to the front in forward order reverses it, so each marker ends up above its
            // message and a newest-first page is shown oldest first.
            for (int i = 0; i < messageItems.size(); i++) {
                Object messageItem = messageItems.get(i);
                // contains uses equals, so a Long marker whose value equals a marker already in
                // the list is skipped too, just like a duplicate message.
                if (!mMessageItems.contains(messageItem)) {
                    count++;
                    mMessageItems.addFirst(messageItem);
                }
            }
            // All new rows sit at the top, so one range insert starting at the first content
            // position covers them. A count of 0 announces an empty range.
            notifyItemRangeInserted(translatePosition(0), count);
        }
    }

    public void deleteAllMessage() {
        // Stops playback before clearing, so the player does not go on with a message that is no
        // longer listed.
        stopPlayVoice();
        mMessageItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the row whose getIdValue matches. The time marker above it goes too when no other
     * message is left under that marker, so the list never shows a marker with nothing below it.
     */
    public void deleteMessage(MessageModel messageModel) {
        // Deleting the message that is playing stops the player first. This also clears
        // mLastPlayVoiceMessage, so the completion chain does not continue from a removed message.
        if (mLastPlayVoiceMessage != null && mLastPlayVoiceMessage.getIdValue() == messageModel.getIdValue()) {
            stopPlayVoice();
        }
        int count = mMessageItems.size();
        int position = -1;
        Object obj;
        for (int i = count - 1; i >= 0; i--) {
            obj = mMessageItems.get(i);
            if (obj != null && obj instanceof MessageModel) {
                if (((MessageModel) obj).getIdValue() == messageModel.getIdValue()) {
                    position = i;
                    break;
                }
            }
        }
        if (position >= 0) {
            // Index 0 has no predecessor, so only the message itself is removed.
            if (position == 0) {
                mMessageItems.remove(position);
                notifyItemRemoved(translatePosition(position));
            } else if (position == mMessageItems.size() - 1) {
                Object preObj = mMessageItems.get(position - 1);
                if (preObj instanceof Long) {
                    // The higher index is removed first, so position - 1 still points at the
                    // marker during the second removal.
                    mMessageItems.remove(position);
                    mMessageItems.remove(position - 1);
                    notifyItemRangeRemoved(translatePosition(position - 1), 2);
                } else {
                    mMessageItems.remove(position);
                    notifyItemRemoved(translatePosition(position));
                }
            } else {
                Object preObj = mMessageItems.get(position - 1);
                Object postObj = mMessageItems.get(position + 1);
                // A marker on both sides means this message is alone in its group. If the next
                // item is a message, the marker stays, since it still heads that message.
                if (preObj instanceof Long && postObj instanceof Long) {
                    mMessageItems.remove(position);
                    mMessageItems.remove(position - 1);
                    notifyItemRangeRemoved(translatePosition(position - 1), 2);
                } else {
                    mMessageItems.remove(position);
                    notifyItemRemoved(translatePosition(position));
                }
            }
        }
    }

    /**
     * Adds 2 for the header and the load-more row. Example: list index 0 is adapter position 2.
     */
    public int translatePosition(int position) {
        return position + 2;
    }

    public boolean isEmpty() {
        return mMessageItems.isEmpty();
    }

    /**
     * Returns the nearest message at or after the given list index. If none is found, it returns
     * the nearest one before it instead, or null when the list holds no MessageModel. Callers must
     * pass an index below the item count, because the backward scan reads that index directly.
     */
    public MessageModel getLastMessage(int position) {
        MessageModel messageModel = null;
        int count = mMessageItems.size();
        int i;
        for (i = position; i < count; i++) {
            Object obj = mMessageItems.get(i);
            if (obj instanceof MessageModel) {
                messageModel = (MessageModel) obj;
                break;
            }
        }
        if (messageModel == null) {
            for (i = position; i >= 0; i--) {
                Object obj = mMessageItems.get(i);
                if (obj instanceof MessageModel) {
                    messageModel = (MessageModel) obj;
                    break;
                }
            }
        }
        return messageModel;
    }

    /**
     * Returns a list index, not an adapter position; pass it through translatePosition before
     * using it with RecyclerView. Returns -1 for null or when no getIdValue matches.
     */
    public int findMessagePosition(MessageModel messageModel) {
        if (messageModel != null) {
            int count = mMessageItems.size();
            for (int i = 0; i < count; ++i) {
                Object obj = mMessageItems.get(i);
                if (obj instanceof MessageModel && ((MessageModel) obj).getIdValue() == messageModel.getIdValue()) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Builds a block of messages with time markers, working from the last input element back to
     * the first and pushing each onto the front. Example, newest first: C at 500000, B at 200000,
     * A at 100000. A gives [A, 100000] and flag 280000. B at 200000 is below the flag, giving [B,
     * A, 100000]. C at 500000 is not, giving [C, 500000, B, A, 100000].
     */
    private static List<Object> addShowTime(List<MessageModel> messageModels) {
        LinkedList<Object> newMessageItems = new LinkedList<>();
        long flagTime = 0;
        MessageModel messageModel;
        for (int i = messageModels.size() - 1; i >= 0; i--) {
            messageModel = messageModels.get(i);
            // The last input element always starts a group, so every block opens with a marker
            // once addOldMessages reverses it.
            if (i == messageModels.size() - 1) {
                newMessageItems.addFirst(messageModel.getTime());
                newMessageItems.addFirst(messageModel);
                flagTime = messageModel.getTime() + MESSAGE_TIMELINE_TIME;
            } else {
                // The comparison is >=, so a message exactly one gap later gets a new marker here,
                // unlike in addNewMessage.
                if (messageModel.getTime() >= flagTime) {
                    newMessageItems.addFirst(messageModel.getTime());
                    newMessageItems.addFirst(messageModel);
                    flagTime = messageModel.getTime() + MESSAGE_TIMELINE_TIME;
                } else {
                    newMessageItems.addFirst(messageModel);
                }
            }
        }
        return newMessageItems;
    }

    public void stopPlayVoice() {
        // The message is cleared before stopping, so any completion callback that follows does not
        // look up a next unread message.
        mLastPlayVoiceMessage = null;
        mCurrentAudioPlayer.stopPlaying();
    }

    public Object getItem(int position) {
        return mMessageItems == null ? null : mMessageItems.get(position);
    }

    @Override
    public int getCount() {
        // One more than the item count, for the load-more row that comes before the items.
        return mMessageItems == null ? 1 : mMessageItems.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_timeline_view, parent, false);
            viewHolder = new TimeLineHolder(convertView);
        } else if (viewType == 1) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_myself, parent, false);
            viewHolder = new ChatTextViewHolder(convertView);
        } else if (viewType == 2) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_other, parent, false);
            viewHolder = new ChatTextViewHolder(convertView);
        } else if (viewType == 3) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_image_view_myself, parent, false);
            viewHolder = new ChatImageViewHolder(convertView);
        } else if (viewType == 4) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_image_view_other, parent, false);
            viewHolder = new ChatImageViewHolder(convertView);
        } else if (viewType == 5) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_voice_view_myself, parent, false);
            // Voice holders set their level icon's initial value and reset it once at creation.
            // Bind then only starts or stops the animation.
            viewHolder = new ChatVoiceViewHolder(convertView);
            ((ChatVoiceViewHolder) viewHolder).voice.setInitValue(2);
            ((ChatVoiceViewHolder) viewHolder).voice.reset();
        } else if (viewType == 6) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_voice_view_other, parent, false);
            viewHolder = new ChatVoiceViewHolder(convertView);
            ((ChatVoiceViewHolder) viewHolder).voice.setInitValue(2);
            ((ChatVoiceViewHolder) viewHolder).voice.reset();
        } else if (viewType == 7) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_video_view_myself, parent, false);
            viewHolder = new ChatVideoViewHolder(convertView);
        } else if (viewType == 8) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_video_view_other, parent, false);
            viewHolder = new ChatVideoViewHolder(convertView);
        } else if (viewType == 9) {
            // The same holder instance is returned every time, which assumes only one load-more
            // row exists.
            viewHolder = mLoadMoreHolder;
        } else {
            // 默认是未知消息
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_other, parent, false);
            // Unknown types, code -1, reuse the received text layout and show a fixed string
            // instead of the content.
            viewHolder = new ChatUnKnowViewHolder(convertView);
        }
        return viewHolder;
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder viewHolder, int position) {
        Object o = null;
        if (position != 0) {
            o = getItem(position - 1);
        }
        if (viewHolder instanceof TimeLineHolder) {
            ((TimeLineHolder) viewHolder).bindData((Long) o);
        } else if (viewHolder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) viewHolder).bindData();
        } else {
            // Every holder other than the marker and load-more holders expects a MessageModel at
            // this position.
            MessageModel messageModel = (MessageModel) o;
            if (viewHolder instanceof SimpleChatViewHolder) {
                SimpleChatViewHolder simpleChatViewHolder = (SimpleChatViewHolder) viewHolder;
                // messageModel must be set before bindData and checkSendStatus, because both read
                // it. Since holders are recycled, it always replaces the previous row's message.
                simpleChatViewHolder.messageModel = messageModel;
            }
            if (viewHolder instanceof ChatUnKnowViewHolder) {
                ChatUnKnowViewHolder chatUnKnowViewHolder = (ChatUnKnowViewHolder) viewHolder;
                chatUnKnowViewHolder.bindData();
                // Passing false keeps the send spinner hidden for unknown messages, whatever their
                // status.
                chatUnKnowViewHolder.checkSendStatus(false);
            } else if (viewHolder instanceof ChatTextViewHolder) {
                ChatTextViewHolder chatTextViewHolder = (ChatTextViewHolder) viewHolder;
                chatTextViewHolder.bindData();
                chatTextViewHolder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatImageViewHolder) {
                ChatImageViewHolder chatImageViewHolder = (ChatImageViewHolder) viewHolder;
                chatImageViewHolder.bindData();
                chatImageViewHolder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatVoiceViewHolder) {
                ChatVoiceViewHolder chatVoiceViewHolder = (ChatVoiceViewHolder) viewHolder;
                // Recorded on the voice holder before its bindData runs.
                chatVoiceViewHolder.position = position;
                chatVoiceViewHolder.bindData();
                chatVoiceViewHolder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatVideoViewHolder) {
                ChatVideoViewHolder chatVideoViewHolder = (ChatVideoViewHolder) viewHolder;
                chatVideoViewHolder.bindData();
                chatVideoViewHolder.checkSendStatus(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is left to the base class for the header, position 1 is the load-more row
        // (9), and later positions are typed from item position - 2.
        return position == 0 ? super.getItemViewType(position) : position == 1 ? 9 : getItemViewType(getItem(position - 2));
    }

    public int getItemViewType(Object obj) {
        // Defaults to 1, a sent text row, so type 1 only needs to handle the received case.
        int i = 1;
        int itemType;
        if (obj instanceof MessageModel) {
            MessageModel messageModel = (MessageModel) obj;
            itemType = messageModel.getType();
            // Type 1 selects a text row. getIsSend() == 1 means a sent message, and any other
            // value counts as received.
            if (itemType == 1) {
                if (messageModel.getIsSend() != 1) {
                    i = 2;
                }
            } else {
                // Type 2 selects an image row, 3 a voice row and 12 a video row. Each one is split
                // into sent and received codes the same way.
                if (itemType == 2) {
                    if (messageModel.getIsSend() == 1) {
                        i = 3;
                    } else {
                        i = 4;
                    }
                } else if (itemType == 3) {
                    if (messageModel.getIsSend() == 1) {
                        i = 5;
                    } else {
                        i = 6;
                    }
                } else if (itemType == 12) {
                    if (messageModel.getIsSend() == 1) {
                        i = 7;
                    } else {
                        i = 8;
                    }
                } else {
                    //其余的放到未知消息类型中去
                    i = -1;
                }
            }
        } else {
            //时间轴
            i = 0;
        }
        return i;
    }

    /**
     * Parses a size string of the form width*height and applies width / height as the view's
     * aspect ratio. An empty or malformed string leaves the ratio unchanged.
     */
    private void setImageAspecRatio(FrescoImageView image, String size) {
        if (!TextUtils.isEmpty(size)) {
            // The asterisk is escaped because split takes a regular expression.
            String[] sizes = size.split("\\*");
            if (size != null && sizes.length == 2) {
                try {
                    float width = Float.valueOf(sizes[0]);
                    float height = Float.valueOf(sizes[1]);
                    // Example: "640*480" gives 640 / 480 = 1.333.
                    float aspecRatio = width / height;
                    image.setAspectRatio(aspecRatio);
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Does nothing when the route is unchanged. Otherwise, if a message is playing, playback
     * restarts on the new route from where it stopped.
     */
    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if (this.isSpeakerphoneOn != isSpeakerphoneOn) {
            this.isSpeakerphoneOn = isSpeakerphoneOn;
            if (mLastPlayVoiceMessage != null && mCurrentAudioPlayer != null && mChatActivity.get() != null) {
                // stopPlaying returns the position reached, and that is passed back in so playback
                // resumes rather than restarting.
                int currentPosition = mCurrentAudioPlayer.stopPlaying();
                MediaManager.getInstance().playVoice(mCurrentAudioPlayer, mChatActivity.get(), mLastPlayVoiceMessage, MessagesListAdapter.this.isSpeakerphoneOn, currentPosition);
            }
        }
    }

    /**
     * Starts a message from the beginning, records it as the message being played, then asks the
     * controller to mark it read. A null message does nothing.
     */
    private void playVoice(final MessageModel messageModel) {
        if (messageModel != null) {
            mLastPlayVoiceMessage = messageModel;
            MediaManager.getInstance().playVoice(mCurrentAudioPlayer, mChatActivity.get(), mLastPlayVoiceMessage, isSpeakerphoneOn, 0);
            Account account = AccountManager.getInstance().getLoginAccount();
            // Marking as read runs after playback has started, so a slow or failed read update
            // does not delay the audio.
            MessagingController.getInstance().setReadedVoiceMessageForUser(account, mTargetUser, messageModel.getIdValue(), new Listener<Boolean>() {
                @Override
                public void onComplete(Controller controller) {
                    // Once the controller completes, tag1 is set to 1 on the local object and the
                    // row is rebound through updateMessage.
                    messageModel.setTag1(1);
                    MessagesListAdapter.this.updateMessage(messageModel);
                }
            });
        }
    }

    /**
     * Rebinds only the avatar of each visible chat row, so the change shows at once without
     * notifying the whole data set.
     */
    public void notifyAvatarChanged() {
        if (mMessagesListView.get() != null) {
            try {
                // Only rows currently attached to the layout manager are visited. Any exception,
                // such as one from a missing layout manager, is swallowed, so the refresh is best
                // effort.
                for (int i = 0; i < mMessagesListView.get().getLayoutManager().getChildCount(); i++) {
                    View view = mMessagesListView.get().getLayoutManager().getChildAt(i);
                    RecyclerView.ViewHolder viewHolder = mMessagesListView.get().getChildViewHolder(view);
                    if (viewHolder instanceof SimpleChatViewHolder) {
                        SimpleChatViewHolder simpleChatViewHolder = (SimpleChatViewHolder) viewHolder;
                        simpleChatViewHolder.bindUserInfo();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fully rebinds the visible voice rows so their animation, unread icon and click handler
     * follow the player's current tag. Exceptions are swallowed, just as in notifyAvatarChanged.
     */
    private void notifyVoiceDataSetChanged() {
        if (mMessagesListView.get() != null) {
            try {
                for (int i = 0; i < mMessagesListView.get().getLayoutManager().getChildCount(); i++) {
                    View view = mMessagesListView.get().getLayoutManager().getChildAt(i);
                    RecyclerView.ViewHolder viewHolder = mMessagesListView.get().getChildViewHolder(view);
                    if (viewHolder instanceof ChatVoiceViewHolder) {
                        ChatVoiceViewHolder chatVoiceViewHolder = (ChatVoiceViewHolder) viewHolder;
                        chatVoiceViewHolder.bindData();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pushes an upload progress value to every visible image row whose message flag matches. Rows
     * that are off screen pick up the progress from UploadController when they are bound.
     */
    public void setProgress(long messageFlag, float progress) {
        if (mMessagesListView.get() != null) {
            // This walks the RecyclerView's own children rather than the layout manager's, and it
            // has no exception guard.
            for (int i = 0; i < mMessagesListView.get().getChildCount(); i++) {
                if (mMessagesListView.get().getChildViewHolder(mMessagesListView.get().getChildAt(i)) instanceof ChatImageViewHolder) {
                    ChatImageViewHolder chatImageViewHolder = (ChatImageViewHolder) mMessagesListView.get().getChildViewHolder(mMessagesListView.get().getChildAt(i));
                    if (chatImageViewHolder.messageModel.getFlag() == messageFlag) {
                        chatImageViewHolder.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * Stops audio and its animation, drops the view references and empties the list. After this,
     * the notify helpers find a null list view and do nothing.
     */
    public void release() {
        if (mCurrentAudioPlayer != null) {
            mCurrentAudioPlayer.stopPlaying();
        }
        if (mLastPlayChatVoiceViewHolder != null) {
            mLastPlayChatVoiceViewHolder.voice.stopLevelAnim();
            mLastPlayChatVoiceViewHolder = null;
        }
        mChatActivity.clear();
        mMessagesListView.clear();
        mMessageItems.clear();
    }

    private class TimeLineHolder extends RecyclerView.ViewHolder {
        public TextView timeline;

        public TimeLineHolder(View view) {
            super(view);
            timeline = (TextView) view.findViewById(R.id.time_line);
        }

        /**
         * Formats a marker's timestamp with the chat time format; onBindView passes the Long list
         * item, which is unboxed here.
         */
        public void bindData(long time) {
            timeline.setText(PetTimeUtils.timeFormatToChat(BaseApplication.app, time));
        }
    }

    /**
     * Base holder for every message row. It finds the shared avatar, status, spinner and retry
     * views, and it supplies the avatar binding, the send status display and the retry and
     * long-press handlers.
     */
    private class SimpleChatViewHolder extends RecyclerView.ViewHolder {
        public FrescoImageView icon;
        public TextView status;
        public ProgressBar progressBar;
        public ImageView retry;
        public TextView timeLine;
        public TextView blackFlag;
        /**
         * Set by onBindView on every bind. The listeners below read it when they fire, so they
         * always act on the row's current message.
         */
        public MessageModel messageModel;

        public SimpleChatViewHolder(View view) {
            super(view);
            icon = (FrescoImageView) view.findViewById(R.id.icon);
            status = (TextView) view.findViewById(R.id.status);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            retry = (ImageView) view.findViewById(R.id.retry);
            timeLine = (TextView) view.findViewById(R.id.time_line);
            blackFlag = (TextView) view.findViewById(R.id.black_flag);
        }

        public void bindData() {
            bindUserInfo();
        }

        /**
         * A message marked "ME" or sent by this side shows the logged-in account's avatar.
         * Otherwise the target user's avatar is shown, or Uri.EMPTY if no target user is set.
         */
        private void bindUserInfo() {
            Uri avatarUri;
            if ("ME".equals(messageModel.getUser()) || messageModel.getIsSend() == 1) {
                Account account = AccountManager.getInstance().getLoginAccount();
                avatarUri = account.getBigIconUri();
            } else {
                if (mTargetUser != null) {
                    avatarUri = mTargetUser.getBigIconUri();
                } else {
                    avatarUri = Uri.EMPTY;
                }
            }
            icon.setImageURI(avatarUri);
        }

        /**
         * Shows the retry button for a failed send (status -1) and the spinner for status 0, 3 or
         * 4 when showProgress is true. A sent message (status 1) shows neither.
         */
        public void checkSendStatus(boolean showProgress) {
            // Everything is hidden first, because a recycled holder may still show the indicators
            // of the previous message.
            progressBar.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            retry.setVisibility(View.GONE);
            // Checked for null because some layouts may not contain this view.
            if (blackFlag != null) {
                blackFlag.setVisibility(View.GONE);
            }
            if (messageModel.getIsSend() == 1) {
                if (messageModel.getStatus() == -1) {
                    retry.setVisibility(View.VISIBLE);
                    retry.setOnClickListener(retrySendClickListener);
                } else if (messageModel.getStatus() == 1) {
                    // sent: nothing to show
                } else if (messageModel.getStatus() == 0) {
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (messageModel.getStatus() == 3) {
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (messageModel.getStatus() == 4) {
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // For a received voice message, the spinner shows while DownloadController has a
                // running task for its voice URL.
                if (messageModel.getIsSend() == 0 && messageModel.getType() == 3) {
                    VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                    if (voiceMessage != null && voiceMessage.voiceUri != null) {
                        String url = voiceMessage.voiceUri.toString();
                        BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(url);
                        if (task != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        /**
         * Asks for confirmation before resending a failed message.
         */
        public OnNotFastClickListener retrySendClickListener = new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                if (mChatActivity.get() != null) {
                    new DraviDorDialogBuilder(mChatActivity.get())
                            .content(PetStringUtil.getString(R.string.pet_text_452))
                            .positiveText(PetStringUtil.getString(R.string.pet_text_650))
                            .negativeText(PetStringUtil.getString(R.string.pet_text_802))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    Account account = AccountManager.getInstance().getLoginAccount();
                                    // The failed row is removed locally before the resend is
                                    // requested, so the row the resend produces does not sit next
                                    // to a stale copy.
                                    deleteMessage(messageModel);
                                    MessagingController.getInstance().resendMessage(account, mTargetUser, messageModel);
                                }
                            }).show();
                }
            }
        };

        /**
         * Only text messages (type 1) get the copy-to-clipboard dialog.
         */
        public View.OnLongClickListener messageItemOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (messageModel.getType() == 1) {
                    if (mChatActivity.get() != null) {
                        new DraviDorDialogBuilder(mChatActivity.get())
                                .items(new String[]{PetStringUtil.getString(R.string.pet_text_475)})
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        if (which == 0) {
                                            Helper.setPrimaryClip(BaseApplication.app, messageModel.getMsg());
                                        }
                                    }
                                }).show();
                    }
                }
                // Returns true for every type, so the long press is consumed and no click follows
                // it, even when no dialog is shown.
                return true;
            }
        };
    }

    /**
     * Holder for the single load-more row. Its flag records that the row was bound, until a caller
     * clears it.
     */
    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private boolean hasBind;
        public View progress;

        public LoadMoreViewHolder(View view) {
            super(view);
            progress = view.findViewById(R.id.progress);
            hasBind = false;
        }

        public void bindData() {
            hasBind = true;
        }

        public boolean hasBind() {
            return hasBind;
        }

        public void clearBindState() {
            hasBind = false;
        }
    }

    /**
     * Text row with a width cap and inline icon sizing, so long messages wrap.
     */
    private class ChatTextViewHolder extends SimpleChatViewHolder {

        public PetstarTextView text;

        public ChatTextViewHolder(View view) {
            super(view);
            text = (PetstarTextView) view.findViewById(R.id.content);
            text.setIconSize(mLayoutInflater.getContext().getResources().getDimensionPixelSize(R.dimen.txt_size_b0));
            // Caps the bubble width at the screen width minus 140 dp, leaving room for the avatar
            // and margins.
            text.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
            text.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();
            text.setText(messageModel.getMsg());
        }

    }

    /**
     * Row for unrecognised message types, showing a fixed placeholder string instead of the
     * message content.
     */
    private class ChatUnKnowViewHolder extends SimpleChatViewHolder {
        public TextView text;
        public int viewType;

        public ChatUnKnowViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public void bindData() {
            super.bindData();
            text.setText(PetStringUtil.getString(R.string.pet_text_670));
        }
    }

    /**
     * Image row that sizes its frame to the image message's dimensions and shows upload progress
     * from UploadController.
     */
    private class ChatImageViewHolder extends SimpleChatViewHolder {

        public View contentLayout;
        public ChatImageView image;
        public SmallPetstarProgressBar petstarProgressBar;

        public ChatImageViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.content_layout);
            petstarProgressBar = (SmallPetstarProgressBar) view.findViewById(R.id.smallCircleProgressBar);
            image = (ChatImageView) view.findViewById(R.id.content);
            image.setOnClickListener(imageClickListener);
            image.setOnLongClickListener(messageItemOnLongClickListener);
            LoadProgressBarDrawable progressBarDrawable = new LoadProgressBarDrawable();
            progressBarDrawable.setColor(ContextCompat.getColor(BaseApplication.app, R.color.vi));

            // Thumbnails are focus-cropped to fill the frame, and the placeholder and failure
            // images are centred unscaled.
            image.setDraweeHierarchy(
                    ScalingUtils.ScaleType.FOCUS_CROP,
                    R.color.page_grey_bg,
                    R.drawable.default_pic_s,
                    ScalingUtils.ScaleType.CENTER,
                    R.drawable.default_pic_s,
                    ScalingUtils.ScaleType.CENTER);
        }

        /**
         * A value of exactly 1 hides the bar. Any other value is shown as a whole percentage, for
         * example 0.37 shows as 37.
         */
        public void setProgress(float progress) {
            if (progress == 1) {
                petstarProgressBar.setVisibility(View.GONE);
            } else {
                petstarProgressBar.setVisibility(View.VISIBLE);
                petstarProgressBar.setProgress((int) (progress * 100));
            }
        }

        @Override
        public void bindData() {
            super.bindData();

            // A negative value or 1 hides the bar. A negative value covers a message with no
            // upload in progress.
            float progress = UploadController.getInstance().getUploadFileProgress(messageModel.getFlag());
            if (progress < 0 || progress == 1) {
                petstarProgressBar.setVisibility(View.GONE);
            } else {
                petstarProgressBar.setVisibility(View.VISIBLE);
                petstarProgressBar.setProgress((int) (progress * 100));
            }

            ImageMessage imgMessage = messageModel.getImageMessageBean(BaseApplication.app);
            if (imgMessage != null) {
                // Layout params are created or changed only when the size differs, which avoids a
                // layout request on every rebind of the same image.
                ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
                if (params == null) {
                    ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(imgMessage.width, imgMessage.height);
                    contentLayout.setLayoutParams(params1);
                } else if (params.width != imgMessage.width || params.height != imgMessage.height) {
                    params.width = imgMessage.width;
                    params.height = imgMessage.height;
                    contentLayout.setLayoutParams(params);
                }
                image.setImageURI(imgMessage.thumbImageUri, imgMessage.width, imgMessage.height);
            } else {
                image.setImageURI(Uri.EMPTY);
            }
        }

        /**
         * Opens the image viewer with the full-size images of every image message in the list, in
         * list order, starting at the one tapped.
         */
        public OnNotFastClickListener imageClickListener = new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                if (messageModel.getType() == 2) {
                    int currentImageMessagePosition = 0;
                    List<String> uris = new ArrayList<>();
                    for (Object obj : mMessageItems) {
                        if (obj != null && obj instanceof MessageModel) {
                            MessageModel msgModel = (MessageModel) obj;
                            if (msgModel.getType() == 2) {
                                ImageMessage imageMessage = msgModel.getImageMessageBean(BaseApplication.app);
                                if (imageMessage != null && imageMessage.srcImageUri != null) {
                                    uris.add(imageMessage.srcImageUri.toString());
                                    // Messages are matched by getMessageId. If the tapped message
                                    // has no source URI, the viewer starts at index 0.
                                    if (msgModel.getMessageId() == messageModel.getMessageId()) {
                                        currentImageMessagePosition = uris.size() - 1;
                                    }
                                }
                            }
                        }
                    }
                    if (!mMessageItems.isEmpty() && mChatActivity.get() != null) {
                        ShowImagesActivity.launchFromChat(mChatActivity.get(), uris.toArray(new String[]{}), currentImageMessagePosition);
                    }
                }
            }
        };
    }

    /**
     * Voice row whose bubble width grows with the clip length, and whose click either plays or
     * stops depending on whether this message is the one playing.
     */
    private class ChatVoiceViewHolder extends SimpleChatViewHolder {

        public LinearLayout voiceLayout;
        public AutoPlayImageView voice;
        public TextView time;
        public ImageView unReadIcon;
        public int position;
        public int voiceMaxWitch;
        public int voiceMinWitch;
        public int voiceDistanceWitch;
        public int marginWitch;

        public ChatVoiceViewHolder(View view) {
            super(view);
            voice = (AutoPlayImageView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
            unReadIcon = (ImageView) view.findViewById(R.id.voice_unread_icon);
            voiceLayout = (LinearLayout) view.findViewById(R.id.voice_layout);
            // Example: if the screen is 1080 pixels wide and dp2px gives 450 for 150 and 234 for
            // 78, the maximum is 630, the minimum 234, and each of the 12 steps is (630 - 234) /
            // 12 = 33.
            voiceMaxWitch = ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 150);
            voiceMinWitch = ScreenUtils.dp2px(BaseApplication.app, 78);
            voiceDistanceWitch = (voiceMaxWitch - voiceMinWitch) / 12;
            marginWitch = ScreenUtils.dp2px(BaseApplication.app, 8);
            voiceLayout.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();
            // Only received messages show the unread icon, and it is hidden once the voice has
            // been read.
            if (!messageModel.isSend()) {
                if (messageModel.isVoiceReaded()) {
                    unReadIcon.setVisibility(View.GONE);
                } else {
                    unReadIcon.setVisibility(View.VISIBLE);
                }
            }
            VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
            if (voiceMessage != null) {
                // The shared pointer is reset on every bind and set again only by the holder whose
                // message _id equals the player's playing tag.
                mLastPlayChatVoiceViewHolder = null;
                if (messageModel.get_id().equals(mCurrentAudioPlayer.getPlayingTag())) {
                    mLastPlayVoiceMessage = messageModel;
                    mLastPlayChatVoiceViewHolder = this;
                    voiceLayout.setOnClickListener(unVoiceClickListener);
                    voice.startLevelAnim();
                } else {
                    voice.stopLevelAnim();
                    voiceLayout.setOnClickListener(voiceClickListener);
                }
                // Duration is shown with a double-quote mark as the unit, for example 7 shows as
                // 7''.
                time.setText(voiceMessage.time + "''");
                setTimeWitch(voiceMessage.time);
            } else {
                voice.stopLevelAnim();
                time.setText("0''");
                voiceLayout.setOnClickListener(null);
            }
        }

        /**
         * Clips of 1 to 2 get the minimum width, and 3 to 10 add one step per unit above 2. Longer
         * clips get one step per 10-unit band up to 60, which reaches 12 steps, the maximum.
         * Example with the numbers above: 5 gives 234 + 33 * 3 = 333, and 15 gives 234 + 33 * 8 =
         * 498.
         */
        private void setTimeWitch(int time) {
            int witch = 0;
            if (time > 0 && time <= 2) {
                witch = voiceMinWitch;
            } else if (time > 2 && time <= 10) {
                witch = voiceMinWitch + voiceDistanceWitch * (time - 2);
            } else if (time > 10 && time <= 20) {
                witch = voiceMinWitch + voiceDistanceWitch * 8;
            } else if (time > 20 && time <= 30) {
                witch = voiceMinWitch + voiceDistanceWitch * 9;
            } else if (time > 30 && time <= 40) {
                witch = voiceMinWitch + voiceDistanceWitch * 10;
            } else if (time > 40 && time <= 50) {
                witch = voiceMinWitch + voiceDistanceWitch * 11;
            } else if (time > 50 && time <= 60) {
                witch = voiceMinWitch + voiceDistanceWitch * 12;
            }
            // A width of 0, from a time of 0 or below or above 60, leaves the existing layout
            // params untouched.
            if (witch > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(witch, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margin goes on the side facing the avatar: right for sent clips, left for
                // received ones.
                if (messageModel.isSend()) {
                    params.setMargins(0, 0, marginWitch, 0);
                } else {
                    params.setMargins(marginWitch, 0, 0, 0);
                }
                voiceLayout.setLayoutParams(params);
            }
        }

        /**
         * Set on rows that are not playing. Tapping plays this message and starts the unread chain
         * from it.
         */
        public OnNotFastClickListener voiceClickListener = new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                playVoice(messageModel);
            }
        };

        /**
         * Set on the playing row. Clearing the message before stopping means any later completion
         * callback does not move on to another message.
         */
        public OnNotFastClickListener unVoiceClickListener = new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mLastPlayVoiceMessage = null;
                mCurrentAudioPlayer.stopPlaying();
            }
        };
    }

    /**
     * Video row that sizes its frame to the video's dimensions, loads a primary and a backup
     * thumbnail, and shows the file size and duration.
     */
    private class ChatVideoViewHolder extends SimpleChatViewHolder {

        public View contentLayout;
        public ChatImageView video;
        public TextView fileSize;
        public TextView time;

        public ChatVideoViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.content_layout);
            video = (ChatImageView) view.findViewById(R.id.content);
            video.setOnClickListener(mVideoClickListener);
            video.setOnLongClickListener(messageItemOnLongClickListener);
            video.setDraweeHierarchy(
                    ScalingUtils.ScaleType.FOCUS_CROP,
                    R.color.page_grey_bg,
                    R.drawable.default_pic_s,
                    ScalingUtils.ScaleType.CENTER,
                    R.drawable.default_pic_s,
                    ScalingUtils.ScaleType.CENTER);
            fileSize = (TextView) view.findViewById(R.id.fileSize);
            time = (TextView) view.findViewById(R.id.time);
        }

        @Override
        public void bindData() {
            super.bindData();
            VideoMessage videoMessage = messageModel.getVideoMessageBean(BaseApplication.app);
            if (videoMessage != null) {
                ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
                if (params == null) {
                    ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(videoMessage.width, videoMessage.height);
                    contentLayout.setLayoutParams(params1);
                } else if (params.width != videoMessage.width || params.height != videoMessage.height) {
                    params.width = videoMessage.width;
                    params.height = videoMessage.height;
                    contentLayout.setLayoutParams(params);
                }
                String thumbImageUrl;
                String thumbImageUrlBackUp;
                // A null thumbnail URL is replaced by the string form of Uri.EMPTY, so the image
                // view always receives a non-null string.
                if (videoMessage.thumb == null) {
                    thumbImageUrl = Uri.EMPTY.toString();
                } else {
                    thumbImageUrl = videoMessage.thumb;
                }
                if (videoMessage.thumbBackup == null) {
                    thumbImageUrlBackUp = Uri.EMPTY.toString();
                } else {
                    thumbImageUrlBackUp = videoMessage.thumbBackup;
                }
                // Primary and backup thumbnails are requested at the same size as the frame.
                video.setFirstAvailableImagesURI(thumbImageUrl, videoMessage.width, videoMessage.height, thumbImageUrlBackUp, videoMessage.width, videoMessage.height);
                fileSize.setText(SizeUtils.formetFileSize(videoMessage.fileSize));
                time.setText(PetTimeUtils.getPlayTime(videoMessage.time));
            } else {
                video.setImageURI(Uri.EMPTY);
            }
        }

        /**
         * Opens the video URL in an external player via an intent. Failures while parsing or
         * launching are ignored, so a tap with no usable player does nothing.
         */
        public OnNotFastClickListener mVideoClickListener = new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                if (mChatActivity.get() != null) {
                    VideoMessage videoMessage = messageModel.getVideoMessageBean(BaseApplication.app);
                    if (videoMessage != null) {
                        try {
                            Intent intent = IntentUtils.openVideo(UriUtils.parseUri(videoMessage.url));
                            // NEW_TASK is added to the intent before the chat activity starts it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mChatActivity.get().startActivity(intent);
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            }
        };
    }
}
