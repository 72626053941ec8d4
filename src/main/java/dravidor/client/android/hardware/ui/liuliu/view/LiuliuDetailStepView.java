/*
 * Vertical panel that inflates its own layout, shows step progress through an embedded
 * LiuliuGoalView, and shows a walk ranking and a step goal. setData drives what is visible, and
 * taps on the goal area or the ranking area are forwarded to a callback through one shared
 * listener. The ranking has two mutually exclusive views, a ranking row and a no-data placeholder,
 * and setData shows exactly one of them.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class LiuliuDetailStepView extends LinearLayout {

    private LiuliuGoalView mLiuliuGoalView;
    private View mGoalStepView;
    private TextView mGoalStepTv;
    private View mStepRankLayout;
    private TextView mWalkPetRankTv;
    private View mStepRankNoDataView;

    /**
     * May be null, in which case taps are dropped.
     */
    private LiuliuDetailStepViewCallback mLiuliuDetailStepViewCallback;

    public LiuliuDetailStepView(Context context) {
        super(context);
        init(context);
    }

    public LiuliuDetailStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiuliuDetailStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LiuliuDetailStepView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called from every constructor. It must run before setData, because setData dereferences the
     * views found here.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_liuliu_detail_step, this, true);
        setOrientation(LinearLayout.VERTICAL);

        mLiuliuGoalView = (LiuliuGoalView) findViewById(R.id.view_liuliu_goal);
        mWalkPetRankTv = (TextView) findViewById(R.id.tv_walk_pet_rank);
        mGoalStepTv = (TextView) findViewById(R.id.goal_step);
        mGoalStepView = findViewById(R.id.layout_goal_step);
        mStepRankLayout = findViewById(R.id.layout_step_rank);
        mStepRankNoDataView = findViewById(R.id.tv_step_rank_no_data);

        // The embedded goal view's own goal-step text is hidden, since this panel shows the goal
        // in mGoalStepTv instead.
        mLiuliuGoalView.setGoalStepVisibility(View.GONE);
        mLiuliuGoalView.setGoalText(PetStringUtil.getString(R.string.complete_steps));

        mGoalStepView.setOnClickListener(mOnClickListener);
        mStepRankLayout.setOnClickListener(mOnClickListener);
        mStepRankNoDataView.setOnClickListener(mOnClickListener);
    }

    /**
     * Field initializer, so it is non-null before init runs. The ranking row and the no-data
     * placeholder both lead to onStepRankClick, so the ranking screen can be opened even when
     * there is no rank.
     */
    private OnClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View view) {
            if (view == mGoalStepView) {
                if (mLiuliuDetailStepViewCallback != null) {
                    mLiuliuDetailStepViewCallback.onGoalStepSettingClick(view);
                }
            } else if (view == mStepRankLayout || view == mStepRankNoDataView) {
                if (mLiuliuDetailStepViewCallback != null) {
                    mLiuliuDetailStepViewCallback.onStepRankClick(view);
                }
            }
        }
    };

    /**
     * The goal view receives step first and the goal second, the reverse of this method's
     * parameter order.
     */
    public void setData(int stepGoal, int step, int stepRank) {
        mLiuliuGoalView.setData(step, stepGoal);


        // A rank of zero or less counts as no ranking; for example, -1 shows only the placeholder.
        if (stepRank <= 0) {
            mStepRankLayout.setVisibility(View.GONE);
            mStepRankNoDataView.setVisibility(View.VISIBLE);
        } else {
            mStepRankNoDataView.setVisibility(View.GONE);
            mStepRankLayout.setVisibility(View.VISIBLE);

            mWalkPetRankTv.setText(String.valueOf(stepRank));
        }

        // For example, a goal of 5000 shows "5000" followed by the step unit string, while 0 or
        // less shows the to_set prompt.
        if (stepGoal <= 0) {
            mGoalStepTv.setText(PetStringUtil.getString(R.string.to_set));
        } else {
            mGoalStepTv.setText(String.valueOf(stepGoal) + PetStringUtil.getString(R.string.step));
        }

    }

    /**
     * Implemented by the host to open goal setting or the step ranking.
     */
    public interface LiuliuDetailStepViewCallback {
        void onGoalStepSettingClick(View view);
        void onStepRankClick(View view);
    }

    public void setLiuliuDetailStepViewCallback(LiuliuDetailStepViewCallback liuliuDetailStepViewCallback) {
        this.mLiuliuDetailStepViewCallback = liuliuDetailStepViewCallback;
    }

}
