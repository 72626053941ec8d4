package callara.client.android.uilibrary.slidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Letter index bar drawn down the right edge of the view. Touching or sliding over it reports the
 * letter under the finger, and shows that letter in a bubble to the left of the bar while touched.
 * Letters are spread evenly between the top and bottom letter offsets.
 */
public class SlideBarView extends View {
    private static final String[] DEFAULT_LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public interface OnTouchLetterChangeListener {
        void onLetterChange(String letter);
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> mLetters = new ArrayList<>(Arrays.asList(DEFAULT_LETTERS));
    private OnTouchLetterChangeListener mListener;
    private int mChoose = -1;
    private float mTouchY;
    private float mLettersOffset;
    private float mBarWidth;
    private float mWaveTextSize;

    public SlideBarView(Context context) {
        this(context, null);
    }

    public SlideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFF666666);
        mWavePaint.setColor(0xFFBEBEBE);
        mWaveTextSize = textSize * 3;
        mBarWidth = textSize * 2;
    }

    public void setOnTouchLetterChangeListener(OnTouchLetterChangeListener listener) {
        mListener = listener;
    }

    public void setLetters(List<String> letters) {
        mLetters = new ArrayList<>(letters);
        mChoose = -1;
        invalidate();
    }

    /**
     * True for "#" and any letter the bar does not list; such entries are grouped under "#".
     */
    public boolean isSpecialLetter(String letter) {
        return letter == null || "#".equals(letter) || !mLetters.contains(letter);
    }

    /**
     * Size, in pixels, of the letter shown in the bubble.
     */
    public void setWaveTextSize(int size) {
        mWaveTextSize = size;
        invalidate();
    }

    /**
     * Space, in pixels, kept free above the first and below the last letter.
     */
    public void setLettersOffset(int offset) {
        mLettersOffset = offset;
        invalidate();
    }

    private float getItemHeight() {
        return mLetters.isEmpty() ? 0 : (getHeight() - 2 * mLettersOffset) / mLetters.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - mBarWidth) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            invalidate();
            return true;
        }
        mTouchY = event.getY();
        float itemHeight = getItemHeight();
        int index = itemHeight <= 0 ? -1 : (int) ((mTouchY - mLettersOffset) / itemHeight);
        index = Math.max(0, Math.min(mLetters.size() - 1, index));
        if (index != mChoose && !mLetters.isEmpty()) {
            mChoose = index;
            if (mListener != null) {
                mListener.onLetterChange(mLetters.get(index));
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getItemHeight();
        float x = getWidth() - mBarWidth / 2;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        for (int i = 0; i < mLetters.size(); i++) {
            float centerY = mLettersOffset + itemHeight * (i + 0.5f);
            mTextPaint.setFakeBoldText(i == mChoose);
            canvas.drawText(mLetters.get(i), x, centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
        mTextPaint.setFakeBoldText(false);
        if (mChoose >= 0) {
            float radius = mWaveTextSize;
            float cx = getWidth() - mBarWidth - radius * 1.5f;
            float cy = Math.max(radius, Math.min(getHeight() - radius, mTouchY));
            canvas.drawCircle(cx, cy, radius, mWavePaint);
            float textSize = mTextPaint.getTextSize();
            int color = mTextPaint.getColor();
            mTextPaint.setTextSize(mWaveTextSize);
            mTextPaint.setColor(Color.WHITE);
            Paint.FontMetrics wfm = mTextPaint.getFontMetrics();
            canvas.drawText(mLetters.get(mChoose), cx, cy - (wfm.ascent + wfm.descent) / 2, mTextPaint);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setColor(color);
        }
    }
}
