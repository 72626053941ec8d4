/*
 * Keeps a running log in one TextView: setLog appends each message followed by a blank line, and
 * clearLog empties it. Both need onBindViews to have run first, since they write to the view it
 * looks up.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterCountItem;

import dravidor.client.android.hardware.R;

public class LiuliuLogCountItem extends AdapterCountItem {
    private TextView mLogTv;

    public LiuliuLogCountItem(Activity activity, ListView listView) {
        super(activity, listView);
    }

    public LiuliuLogCountItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return  R.layout.item_liuliu_log_count;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mLogTv = (TextView) root.findViewById(R.id.tv_log);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onUpdateViews() {
        super.onUpdateViews();
    }


    public void setLog(String log) {
        // For example, setLog("a") then setLog("b") shows a, a blank line, b and a blank line.
        mLogTv.append(log + "\n\n");
    }

    public void clearLog() {
        mLogTv.setText("");
    }
}
