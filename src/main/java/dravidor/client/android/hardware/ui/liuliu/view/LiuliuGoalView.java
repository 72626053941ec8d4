/*
 * Inflates a layout holding a progress view and three text views, then fills them from a current
 * step count and a goal. Callers use setData to update the numbers and the progress, setGoalText
 * for the description line, and setGoalStepVisibility to show or hide the goal text.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class LiuliuGoalView extends RelativeLayout {
	private LiuliuGoalProgressView mLiuliuGoalProgressView;
	private TextView mCurrentStepTv;
	private TextView mGoalStepTv;
	private TextView mGoalStepDescTv;

	public LiuliuGoalView(Context context) {
		super(context);
		init(context);
	}

	public LiuliuGoalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LiuliuGoalView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LiuliuGoalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Every constructor funnels here. Inflating with attachToRoot true places the layout's
	 * children directly inside this RelativeLayout, and the findViewById lookups only work after
	 * that inflate.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.liuliu_goal_view, this, true);
		mLiuliuGoalProgressView = (LiuliuGoalProgressView) findViewById(R.id.view_liuliu_goal_progress);
		mCurrentStepTv = (TextView) findViewById(R.id.tv_current_step);
		mGoalStepTv = (TextView) findViewById(R.id.tv_goal_step);
		mGoalStepDescTv = (TextView) findViewById(R.id.tv_goal_step_desc);
	}

	public void setGoalText(String text) {
		mGoalStepDescTv.setText(text);
	}

	public void setData(int currentStep, int goalStep) {
		// A goal of zero shows the not-set message and an empty progress bar instead of dividing
		// by zero.
		if (goalStep == 0) {
			mGoalStepTv.setText(PetStringUtil.getString(R.string.has_not_set_goal));
			mCurrentStepTv.setText(String.valueOf(currentStep));
			mLiuliuGoalProgressView.setProgress(0);
		} else {
			// Float division keeps the fraction, e.g. 3000 of 6000 gives 0.5. Nothing clamps it,
			// so 9000 of 6000 passes 1.5 to the progress view.
			float scale = (float) currentStep / (float) goalStep;
			mLiuliuGoalProgressView.setProgress(scale);
			mCurrentStepTv.setText(String.valueOf(currentStep));
			mGoalStepTv.setText(String.format(PetStringUtil.getString(R.string.format_goal_step), goalStep));
		}
	}

    public void setGoalStepVisibility(int visibility) {
        mGoalStepTv.setVisibility(visibility);
    }
}
