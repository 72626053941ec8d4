/*
 * Header item for starting and ending a walk for the selected pet, logging poo moments during it,
 * and showing the walk time. Walk state lives in WalkPetManager, keyed by pet id, and is fetched
 * again on each refresh and click rather than cached here. While a walk runs, a java.util.Timer
 * ticks each second on its own thread. Each tick posts to the main thread to redraw the time and
 * to ask WalkPetManager.isWalkEnd whether the walk is over. The subclass supplies the selected
 * pet, the poo list and the base walk time, and receives the begin, end and poo events. release
 * stops the timer and the circle view.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PooTimeListBean;
import dravidor.client.android.hardware.library.bean.WalkPetBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.liuliu.manager.WalkPetManager;
import dravidor.client.android.hardware.ui.liuliu.view.LiuliuWalkPetCircleView;

public abstract class LiuliuWalkPetHeadItem extends AdapterHeadItem {
    private LiuliuWalkPetCircleView mLiuliuWalkPetCircleView;
    private TextView mWalkPetTimeTv;
    private FrescoImageView mPetIconIv;

    private Button mBeginAndEndWalkBtn;
    private Button mPooTimesBtn;
    private Timer mTimer;

    public LiuliuWalkPetHeadItem(Activity activity, RecyclerView list) {
        super(activity, list);
    }

    public LiuliuWalkPetHeadItem(Activity activity, ListView list) {
        super(activity, list);
    }


    @Override
    public int getLayoutResId() {
        return R.layout.item_liuliu_walk_pet_head;
    }

    /**
     * current is the base number of seconds, which callers take from getLastWalkTime. Example:
     * current 600 with a running walk that began 90000 ms ago gives 600 + 90 = 690 seconds. If the
     * walk has ended, the result is 600 + 10800 = 11400. With no walk bean, 600 is shown
     * unchanged.
     */
    public void setWalkPetTime(int current) {
        int walkTime = current;
        PetBean petBean = getSelectPet();
        if (petBean != null) {
            WalkPetBean walkPetBean = WalkPetManager.getInstance().getWalkPetBean(petBean.id);
            if (walkPetBean != null) {
                if (WalkPetManager.isWalkEnd(walkPetBean)) {
                    // an ended walk counts as three hours
                    walkTime += 3 * 60 * 60;
                } else {
                    // add the seconds elapsed in the running walk
                    walkTime = (int) (walkTime + (BaseApplication.getServerTime() - walkPetBean.begin) / 1000);
                }
            }
            // With no selected pet, the text is left untouched.
            mWalkPetTimeTv.setText(PetTimeUtils.timeFormat8(walkTime));
        }
    }


    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mLiuliuWalkPetCircleView = (LiuliuWalkPetCircleView) root.findViewById(R.id.view_liuliu_walk_pet_circle);
        mWalkPetTimeTv = (TextView) root.findViewById(R.id.tv_walk_pet_time);
        mPetIconIv = (FrescoImageView) root.findViewById(R.id.pet_icon_sd);
        mBeginAndEndWalkBtn = (Button) root.findViewById(R.id.btn_begin_and_end_walk_pet);
        mPooTimesBtn = (Button) root.findViewById(R.id.btn_poo_times);
    }


    @Override
    public void onSetViews() {
        super.onSetViews();
        // The button ends the walk when any bean exists for the pet and starts one otherwise. It
        // checks for null, not isWalkEnd.
        mBeginAndEndWalkBtn.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                PetBean petBean = getSelectPet();
                if (petBean != null) {
                    WalkPetBean walkPetBean = WalkPetManager.getInstance().getWalkPetBean(petBean.id);
                    if (walkPetBean != null) {
                        walkPetBean.end = BaseApplication.getServerTime();
                        // Duration in whole seconds. Example: begin 1000000 and end 1630000 gives
                        // 630.
                        walkPetBean.walkTime = (int) ((walkPetBean.end - walkPetBean.begin) / 1000);
                        setWalkPetTime(getLastWalkTime());
                        onWalkEndClick(walkPetBean);
                        // The timer stops here, so the ticking checkWalk cannot report the same
                        // end a second time.
                        cancelTimer();
                        setWalkPetBtnUI(false);
                        setPooTimesBtnUI(false);
                        mLiuliuWalkPetCircleView.stopAnimation();
                    } else {
                        // The new walk is registered with WalkPetManager before onWalkBeginClick
                        // runs. It starts with the current poo list and the day's earlier walk
                        // seconds.
                        WalkPetBean bean = new WalkPetBean();
                        bean.petId = petBean.id;
                        bean.begin = BaseApplication.getServerTime();
                        bean.poosTimes = getData();
                        bean.dayWalkTime = getLastWalkTime();
                        WalkPetManager.getInstance().startWalkPet(bean);
                        onWalkBeginClick(bean);
                        initTimer();
                        setWalkPetBtnUI(true);
                        setPooTimesBtnUI(true);
                        mLiuliuWalkPetCircleView.startAnimation();
                    }
                }
            }
        });

        mPooTimesBtn.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                PetBean petBean = getSelectPet();
                if (petBean != null) {
                    WalkPetBean walkPetBean = WalkPetManager.getInstance().getWalkPetBean(petBean.id);
                    // Poo moments are logged only while WalkPetManager reports the walk as
                    // running.
                    if (!WalkPetManager.isWalkEnd(walkPetBean)) {
                        if (walkPetBean.poos == null) {
                            walkPetBean.poos = new ArrayList<>();
                        }
                        // The entry is the offset in seconds from the walk's begin. Example: a
                        // click 125400 ms after begin stores 125.
                        int current = (int) ((BaseApplication.getServerTime() - walkPetBean.begin) / 1000);
                        walkPetBean.poos.add(current);
                        onPooTimesClick(walkPetBean);
                        // poosTimes is refreshed from getData after onPooTimesClick, so the saved
                        // bean carries the list as it stands after that callback.
                        walkPetBean.poosTimes = getData();
                        WalkPetManager.getInstance().saveWalkPet(walkPetBean);
                    }
                }
            }
        });
    }

    /**
     * true means a walk is running: outlined style with the end label. false gives the filled
     * style with the begin label.
     */
    public void setWalkPetBtnUI(boolean isBegin) {
        if (!isBegin) {
            mBeginAndEndWalkBtn.setBackgroundResource(R.drawable.corners_ff967f_24);
            mBeginAndEndWalkBtn.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.ffffff));
            mBeginAndEndWalkBtn.setText(PetStringUtil.getString(R.string.walk_pet_begin));
        } else {
            mBeginAndEndWalkBtn.setBackgroundResource(R.drawable.corners_f4f4f4_24_stroke_ff967f);
            mBeginAndEndWalkBtn.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.ff967f));
            mBeginAndEndWalkBtn.setText(PetStringUtil.getString(R.string.walk_pet_end));
        }
    }

    /**
     * The poo button uses the filled style only while a walk runs. Otherwise it uses the f4f4f4
     * background with cccccc text.
     */
    public void setPooTimesBtnUI(boolean isBegin) {
        if (isBegin) {
            mPooTimesBtn.setBackgroundResource(R.drawable.corners_ff967f_24);
            mPooTimesBtn.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.ffffff));
        } else {
            mPooTimesBtn.setBackgroundResource(R.drawable.corners_f4f4f4_24);
            mPooTimesBtn.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.cccccc));
        }
    }


    @Override
    public void onUpdateViews() {
        super.onUpdateViews();
        PetBean petBean = getSelectPet();
        if (petBean != null) {
            mPetIconIv.setImageURI(petBean.getSmallIconUri());
            WalkPetBean walkPetBean = WalkPetManager.getInstance().getWalkPetBean(petBean.id);
            // A missing bean is forced to not running, whatever isWalkEnd returns for null.
            boolean isBegin = !WalkPetManager.isWalkEnd(walkPetBean);
            if (walkPetBean == null) {
                isBegin = false;
            }
            setPooTimesBtnUI(isBegin);
            setWalkPetBtnUI(isBegin);
            if (isBegin) {
                mLiuliuWalkPetCircleView.startAnimation();
                setWalkPetTime(getLastWalkTime());
                initTimer();
            } else {
                mLiuliuWalkPetCircleView.stopAnimation();
                setWalkPetTime(getLastWalkTime());
                cancelTimer();
            }
        }
    }

    /**
     * Any previous timer is cancelled first, so at most one ticks. The first tick comes after 100
     * ms, then one every 1000 ms.
     */
    public void initTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's thread, and views may only be touched on the main
                // thread, so the work is posted.
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // cancelTimer nulls mTimer, so a tick posted just before cancelling does
                        // nothing when it runs.
                        if (mTimer != null) {
                            setWalkPetTime(getLastWalkTime());
                            checkWalk();
                        }
                    }
                });
            }
        };
        mTimer.schedule(timerTask, 100, 1000);
    }

    /**
     * Runs on each tick. When WalkPetManager reports the walk as ended, this stamps the end time
     * and duration and resets the UI as the end button does, without redrawing the time.
     */
    private void checkWalk() {
        PetBean petBean = getSelectPet();
        if (petBean != null) {
            WalkPetBean walkPetBean = WalkPetManager.getInstance().getWalkPetBean(petBean.id);
            if (WalkPetManager.isWalkEnd(walkPetBean)) {
                walkPetBean.end = BaseApplication.getServerTime();
                walkPetBean.walkTime = (int) ((walkPetBean.end - walkPetBean.begin) / 1000);
                onWalkEndClick(walkPetBean);
                cancelTimer();
                setWalkPetBtnUI(false);
                setPooTimesBtnUI(false);
                mLiuliuWalkPetCircleView.stopAnimation();
            }
        }
    }

    /**
     * Can be called repeatedly; only the first call after initTimer does anything.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Stops ticking and frees the circle view. Both calls tolerate an item whose views were never
     * bound.
     */
    public void release() {
        cancelTimer();
        if (mLiuliuWalkPetCircleView != null) {
            mLiuliuWalkPetCircleView.release();
        }
    }


    /**
     * Stored in the bean when a walk starts and again after each poo click.
     */
    public abstract List<PooTimeListBean> getData();

    public abstract PetBean getSelectPet();

    /**
     * Base seconds passed to setWalkPetTime and stored as dayWalkTime when a walk starts.
     */
    public abstract int getLastWalkTime();

    /**
     * Called both from the end button and from checkWalk when the walk ends on its own.
     */
    public abstract void onWalkEndClick(WalkPetBean walkPetBean);

    public abstract void onWalkBeginClick(WalkPetBean walkPetBean);

    public abstract void onPooTimesClick(WalkPetBean walkPetBean);


}
