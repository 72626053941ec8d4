/*
 * A chat input bar that lets the user type text, record voice, or open a face-icon panel or an add
 * panel in the space the soft keyboard uses. Both panels sit in one FrameLayout and are sized to
 * the last keyboard height saved in preferences. When the keyboard is showing, tapping the face or
 * add button records a pending request in isOpenFaceOrAdd and mPanelMode and hides the keyboard.
 * The keyboard-hide callback registered by listenKeyBoard then shows the requested panel. Typed
 * text and voice results go to MessageBarListener, and add-panel choices go to AddPanelListener
 * after the bar is closed.
 */
package dravidor.client.android.hardware.ui.message.bar;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.ValidationUtils;

import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.ui.face.pet.IconFaceItem;
import dravidor.client.android.hardware.ui.face.pet.IconFacePageView;

/**
 * Acts as its own AddPanel listener, its edit text's TextWatcher and the voice input listener, so
 * the callbacks below are driven by those child views.
 */
public class MessageBar extends LinearLayout implements AddPanel.AddPanelListener, TextWatcher, AudioRecordView.OnInputVoiceListener {
    private enum InputMode {
        Text,
        Voice,
    }

    /**
     * Starts in text mode and is flipped only by the changeMode methods.
     */
    private InputMode mInputMode = InputMode.Text;
    /**
     * Created in a field initializer, which runs after the LinearLayout constructor, so
     * getContext() is already set; it is consulted by onInterceptTouchEvent.
     */
    GestureDetector mGesture = new GestureDetector(getContext(), new GestureListener());

    private ImageView mFaceBtn, mAddOrSendBtn, mVoiceBtn;
    private EditText mInputMessageEditText;
    private Button mInputVoiceButton;
    /**
     * Marks a pending panel request made while the keyboard was up; both keyboard callbacks reset
     * it to false once handled.
     */
    private boolean isOpenFaceOrAdd;

    private enum PanelMode {
        Face,
        Add
    }

    /**
     * Holds which panel is shown or requested; it stays null until a panel is chosen.
     */
    private PanelMode mPanelMode;
    /**
     * True while the face or add panel is on screen; showFaceLayout and showAddLayout set it, and
     * hideAll and the keyboard callbacks clear it.
     */
    private boolean isShowFaceOrAdd;
    private FacePanel mFacePanel;
    private AddPanel mAddPanel;
    private AddPanel.AddPanelListener mAddPanelListener;
    /**
     * Only the listenKeyBoard callbacks change this, so without that call it stays false and
     * button taps open panels directly.
     */
    private boolean isShowSoftKeyBoard;
    private AudioRecordViewAdapter mAudioRecordViewAdapter;

    public MessageBar(Context context) {
        super(context);
        initView();
    }

    public MessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.message_bar, this);

        setBackgroundColor(ContextCompat.getColor(BaseApplication.app, R.color.page_grey_bg));
        mFaceBtn = (ImageView) findViewById(R.id.face_btn);
        mAddOrSendBtn = (ImageView) findViewById(R.id.add_btn);
        mVoiceBtn = (ImageView) findViewById(R.id.voice_input_text);

        mInputMessageEditText = (EditText) findViewById(R.id.message_edit);
        mInputVoiceButton = (Button)findViewById(R.id.message_input_voice);

        FrameLayout mPanelLayout = (FrameLayout) findViewById(R.id.message_bar_panel_layout);
        int width = ScreenUtils.getScreenWidth(getContext());
        // This is the height saved by onKeyBoardShow, so a panel fills the same space the keyboard
        // took.
        int height = SystemPreferencesStore.getInstance().getSoftKeyBoardHeight(getContext());
        mFacePanel = new FacePanel(getContext(), width, height);
        mFacePanel.setVisibility(View.GONE);
        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
        mFacePanel.setOnIconFaceItemClickedListener(new IconFacePageView.OnIconFaceListener() {

            @Override
            public void onIconFaceClicked(IconFaceItem iconFaceItem) {
                IconFacePageView.input(mInputMessageEditText, iconFaceItem);
            }

            @Override
            public void onIconFaceBackspaceClicked() {
                IconFacePageView.backspace(mInputMessageEditText);
            }
        });
        // The view must be added before getLayoutParams, because the params are created when it is
        // added to the FrameLayout.
        mPanelLayout.addView(mFacePanel);
        ViewGroup.LayoutParams params = mFacePanel.getLayoutParams();
        params.height = height;
        mFacePanel.setLayoutParams(params);
        mAddPanel = new AddPanel(getContext());
        mAddPanel.setVisibility(View.GONE);
        mPanelLayout.addView(mAddPanel);
        params = mFacePanel.getLayoutParams();
        params.height = height;
        mAddPanel.setLayoutParams(params);
        // Routes add-panel choices through onChoosePictures and onChooseVideo below.
        mAddPanel.setListener(this);
    }

    /**
     * Click listeners are attached when the view joins a window rather than in the constructor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFaceBtn.setOnClickListener(mOnClickListener);
        mAddOrSendBtn.setOnClickListener(mOnClickListener);
        mVoiceBtn.setOnClickListener(mOnClickListener);
        mInputMessageEditText.setOnClickListener(mOnClickListener);
        mInputMessageEditText.addTextChangedListener(this);
        mInputVoiceButton.setOnClickListener(mOnClickListener);
    }

    /**
     * A null draft becomes empty, the cursor is moved to the end, and the add/send icon is
     * refreshed to match the text.
     */
    public void setInputDraft(String draft) {
        if (draft == null) {
            draft = "";
        }
        mInputMessageEditText.setText(draft);
        mInputMessageEditText.setSelection(mInputMessageEditText.getText().length());
        isEmptyContent(mInputMessageEditText.getText().toString());
    }

    /**
     * Returns the raw text only when ValidationUtils reports it non-empty, otherwise "".
     */
    public String getInputDraft() {
        if (!ValidationUtils.isEmptyContent(mInputMessageEditText.getText().toString())) {
            return mInputMessageEditText.getText().toString();
        }
        return "";
    }

    /**
     * Needs an Activity context, because the cast fails for any other Context; the face panel is
     * resized to every keyboard height reported.
     */
    public void listenKeyBoard() {
        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot((Activity) getContext()), new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int keyBoardHeight) {
                mPanelMode = null;
                // Saving the height lets the next initView size both panels to it.
                SystemPreferencesStore.getInstance().saveSoftKeyBoardHeight(getContext(), keyBoardHeight);
                ViewGroup.LayoutParams params = mFacePanel.getLayoutParams();
                params.height = keyBoardHeight;
                mFacePanel.setLayoutParams(params);
                mFacePanel.setSize(ScreenUtils.getScreenWidth(getContext()), keyBoardHeight);
                if (isOpenFaceOrAdd) {
                    if (mPanelMode == PanelMode.Face) {
                        mFacePanel.setVisibility(View.VISIBLE);
                    } else if (mPanelMode == PanelMode.Add) {
                        mAddPanel.setVisibility(View.VISIBLE);
                    }
                }
                // With the keyboard up, no panel is counted as shown and any pending request is
                // dropped.
                mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                isShowSoftKeyBoard = true;
                isShowFaceOrAdd = false;
                isOpenFaceOrAdd = false;
            }

            @Override
            public void onKeyBoardHide() {
                // A request made while the keyboard was up is carried out here. For example, with
                // the keyboard open a face tap sets isOpenFaceOrAdd and Face, then hides the
                // keyboard, and this callback calls showFaceLayout. Without a pending request,
                // both panels are hidden.
                if (isOpenFaceOrAdd) {
                    if (mPanelMode == PanelMode.Face) {
                        showFaceLayout();
                        mAddPanel.setVisibility(View.GONE);
                    } else if (mPanelMode == PanelMode.Add) {
                        showAddLayout();
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                        mFacePanel.setVisibility(View.GONE);
                    }
                } else {
                    isShowFaceOrAdd = false;
                    mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                    mFacePanel.setVisibility(View.GONE);
                    mAddPanel.setVisibility(View.GONE);
                }
                isOpenFaceOrAdd = false;
                isShowSoftKeyBoard = false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes a touch away from the children when the detector reports a mostly vertical scroll
        // or a fling, while taps and downs pass through.
        return mGesture.onTouchEvent(ev);
    }

    private void clearKeyBoardListener() {
        KeyBoardUtils.clearKeyBoardListener(mInputMessageEditText);
    }

    /**
     * Releases any previous adapter first. A null view only releases the old adapter; a non-null
     * one gets a new adapter bound to the voice button, with this bar as its listener.
     */
    public void setAudioRecordView(AudioRecordView audioRecordView, int audioRecordViewSize) {
        if (mAudioRecordViewAdapter != null) {
            mAudioRecordViewAdapter.release();
        }
        if (audioRecordView != null) {
            mAudioRecordViewAdapter = new AudioRecordViewAdapter(mInputVoiceButton, audioRecordView, audioRecordViewSize);
            audioRecordView.setAudioRecordViewAdapter(mAudioRecordViewAdapter);
            audioRecordView.setListener(this);
            mAudioRecordViewAdapter.init();
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // For example, distanceY 12 and distanceX 5 gives true, so a vertical drag is
            // intercepted, while a drag of 3 vertical and 9 horizontal is not.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    }

    private View.OnClickListener mOnClickListener = new callara.client.android.uilibrary.utils.OnClickListener() {
        @Override
        public void onSafeClick(View v) {
            switch (v.getId()) {
                // The add button also sends. If the trimmed text is non-empty, it is cleared and
                // sent; for example "  hi " is delivered as "hi".
                case R.id.add_btn: {
                    String msg = mInputMessageEditText.getText().toString().trim();
                    if (msg.length() > 0) {
                        mInputMessageEditText.setText("");
                        if (mMessageBarListener != null) {
                            mMessageBarListener.onInputMessage(msg);
                        }
                    } else if (isShowFaceOrAdd && mPanelMode == PanelMode.Add) {
                        mInputMessageEditText.performClick();
                    } else {
                        // While the keyboard is up, opening the panel is deferred to
                        // onKeyBoardHide; otherwise it opens now and the face panel is hidden.
                        if (isShowSoftKeyBoard) {
                            isOpenFaceOrAdd = true;
                            mPanelMode = PanelMode.Add;
                            KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
                        } else {
                            showAddLayout();
                            mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                            mFacePanel.setVisibility(View.GONE);
                        }
                        // Switches to text mode so the edit text is visible alongside the opened
                        // panel.
                        changeMode(InputMode.Text);
                    }
                    break;
                }
                case R.id.face_btn:
                    // A second tap on the face button while the face panel is open returns to the
                    // keyboard. The text-button icon set below signals that.
                    if (isShowFaceOrAdd && mPanelMode == PanelMode.Face) {
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                        mInputMessageEditText.performClick();
                    } else {
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_text_button);
                        if (isShowSoftKeyBoard) {
                            isOpenFaceOrAdd = true;
                            mPanelMode = PanelMode.Face;
                            KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
                        } else {
                            showFaceLayout();
                            mAddPanel.setVisibility(View.GONE);
                        }
                        changeMode(InputMode.Text);
                    }
                    break;
                case R.id.message_edit:
                    // INVISIBLE keeps the panels taking layout space while the keyboard opens.
                    // They are left alone when a panel is showing.
                    if (!isShowFaceOrAdd) {
                        mFacePanel.setVisibility(View.INVISIBLE);
                        mAddPanel.setVisibility(View.INVISIBLE);
                    }
                    mInputMessageEditText.setFocusable(true);
                    mInputMessageEditText.requestFocus();
                    KeyBoardUtils.showSoftInput(getContext(), mInputMessageEditText);
                    break;
                // Closes the keyboard or panels, then toggles between text and voice entry.
                case R.id.voice_input_text:
                    hideAll();
                    changeMode();
                    break;
                default:
                    break;
            }
        }
    };

    /* TextWatcher */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs on every edit, so the add/send icon always follows the current text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        isEmptyContent(s.toString());
    }

    /**
     * Sets mAddOrSendBtn to the send icon for non-empty content and to the add icon otherwise; it
     * returns nothing.
     */
    private void isEmptyContent(String charSequence) {
        if (!ValidationUtils.isEmptyContent(charSequence)) {
            mAddOrSendBtn.setImageResource(R.drawable.message_bar_input_send_button);
        } else {
            mAddOrSendBtn.setImageResource(R.drawable.message_bar_input_add_button);
        }
    }

    /* 录音 */
    @Override
    public void onStartInputVoice() {
        // Tells the host that the user has started touching the voice recorder.
        if (mMessageBarListener != null) {
            mMessageBarListener.onTouchVoiceRecorder();
        }
    }

    @Override
    public void onInputVoice(Uri uri, long recordTime) {
        // recordTime is passed to the host as the duration argument.
        if (mMessageBarListener != null) {
            mMessageBarListener.onInputVoice(uri, recordTime);
        }
    }

    @Override
    public void onCancelInputVoice() {
    }

    @Override
    public void onInputVoiceFail(final ClientException clientException, final String prompt) {
        // The toast is posted to the view's queue so it runs on the UI thread. Only an
        // UnsupportedOperationException shows the prompt; other failures are silent.
        post(new Runnable() {
            @Override
            public void run() {
                if (clientException != null && clientException.getException() != null) {
                    if (clientException.getException() instanceof UnsupportedOperationException) {
                        ToastUtils.show(getContext(), prompt);
                    }
                }
            }
        });
    }

    private void showAddLayout() {
        // Both panels share one FrameLayout, so bringToFront puts this one on top. The face panel
        // is not hidden here; callers do that.
        mAddPanel.bringToFront();
        mAddPanel.setVisibility(View.VISIBLE);
        mPanelMode = PanelMode.Add;
        isShowFaceOrAdd = true;
    }

    private void showFaceLayout() {
        mFacePanel.bringToFront();
        mFacePanel.setVisibility(View.VISIBLE);
        mPanelMode = PanelMode.Face;
        isShowFaceOrAdd = true;
    }

    /**
     * Hides everything and frees the add panel, the audio adapter and the keyboard listener, for
     * use when the bar is no longer needed.
     */
    public void release() {
        hideAll();
        if (mAddPanel != null) {
            mAddPanel.release();
        }
        if (mAudioRecordViewAdapter != null) {
            mAudioRecordViewAdapter.release();
        }
        clearKeyBoardListener();
    }

    public void hideAll() {
        try {
            // When the keyboard is up, only the keyboard is hidden, and onKeyBoardHide then clears
            // the panels. Exceptions are swallowed.
            if (isShowSoftKeyBoard) {
                KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
            } else {
                isShowFaceOrAdd = false;
                mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                mFacePanel.setVisibility(View.GONE);
                mAddPanel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true, meaning the back press was used, only when a panel was open and has been
     * closed.
     */
    public boolean onBackKeyDown() {
        if (isShowFaceOrAdd) {
            hideAll();
            return true;
        }
        return false;
    }

    /**
     * Text to voice hides input after switching. Voice to text focuses and clicks the edit text,
     * which opens the keyboard.
     */
    private void changeMode() {
        if (mInputMode == InputMode.Text) {
            changeMode(InputMode.Voice);
            hideAll();
        } else {
            changeMode(InputMode.Text);
            mInputMessageEditText.requestFocus();
            mInputMessageEditText.performClick();
        }
    }

    /**
     * In text mode the voice button shows the voice icon for empty trimmed text and the send icon
     * otherwise; voice mode swaps the edit text for the record button.
     */
    private void changeMode(InputMode inputMode) {
        if (inputMode == InputMode.Text) {
            if (TextUtils.isEmpty(mInputMessageEditText.getText().toString().trim())) {
                mVoiceBtn.setImageResource(R.drawable.message_bar_input_voice_button);
            } else {
                mVoiceBtn.setImageResource(R.drawable.message_bar_input_send_button);
            }
            mInputMessageEditText.setVisibility(View.VISIBLE);
            mInputVoiceButton.setVisibility(View.GONE);
            mInputMode = InputMode.Text;
        } else {
            mVoiceBtn.setImageResource(R.drawable.message_bar_input_text_button);
            mInputMessageEditText.setVisibility(View.GONE);
            mInputVoiceButton.setVisibility(View.VISIBLE);
            mInputMode = InputMode.Voice;
        }
    }

    public void requestInputFocus() {
        if (mInputMessageEditText != null) {
            mInputMessageEditText.requestFocus();
        }
    }

    /* Listener */
    public interface MessageBarListener {
        /**
         * Receives the trimmed text from the add/send button.
         */
        void onInputMessage(CharSequence content);

        void onTouchVoiceRecorder();

        void onInputVoice(Uri uri, long duration);
    }

    private MessageBarListener mMessageBarListener;

    public void setMessageBarListener(MessageBarListener listener) {
        mMessageBarListener = listener;
    }

    /**
     * This listener receives picture and video choices only after hideAll has closed the bar.
     */
    public void setAddPanelListener(AddPanel.AddPanelListener listener) {
        mAddPanelListener = listener;
    }

    /* 选择图片 */
    public void onChoiceImage(Uri photoUri) {
        // Passes the chosen image to the add panel; the later pictures and video methods delegate
        // the same way.
        if (mAddPanel != null) {
            mAddPanel.onChoiceImage(photoUri);
        }
    }

    public void onChoiceImages(List<Uri> imageUris) {
        if (mAddPanel != null) {
            mAddPanel.onChoiceImages(imageUris);
        }
    }

    public void onChoiceVideo(Uri uri, Uri picUri) {
        if (mAddPanel != null) {
            mAddPanel.onChoiceVideo(uri, picUri);
        }
    }

    @Override
    public void onChoosePictures(Uri... uris) {
        // Closes the panel or keyboard before handing the URIs to the host.
        hideAll();
        if (mAddPanelListener != null) {
            mAddPanelListener.onChoosePictures(uris);
        }
    }

    @Override
    public void onChooseVideo(Uri uri, Uri picUri) {
        hideAll();
        if (mAddPanelListener != null) {
            mAddPanelListener.onChooseVideo(uri, picUri);
        }
    }
}
