/*
 * Per-holder row controller. createView inflates the layout and installs click listeners, and
 * updateView stores the model and position before each onUpdateViews, so a click always reports
 * the data last bound. Subclasses override the on* hooks.
 */
package callara.client.android.uilibrary.adapter.item;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a CommonRcvAdapter or CommonAdapter. The adapter inflates {@link #getLayoutResId()},
 * calls {@link #onBindViews(View)} and {@link #onSetViews()} once, then
 * {@link #onUpdateViews(Object, int)} on every bind, with the data index (head rows not counted).
 * A click or long click on the row reports the model and index last bound.
 */
public abstract class AdapterItem<T> {
    /**
     * Set in createView before the hooks run, so a subclass whose onBindViews skips super still
     * has it.
     */
    public View root;
    protected T model;
    protected int position;

    @LayoutRes
    public abstract int getLayoutResId();

    public void onBindViews(View root) {
        this.root = root;
    }

    public void onSetViews() {
    }

    public void onUpdateViews(T model, int position) {
    }

    public void onClickItem(T model, int position) {
    }

    public void onLongClickItem(T model, int position) {
    }

    public T getModel() {
        return model;
    }

    /**
     * Used by the adapters: inflates the row into {@code parent}'s context and binds it once.
     */
    public View createView(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent only
        // supplies the context and layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(), parent, false);
        root = view;
        onBindViews(view);
        // The lambdas read the fields at click time; before the first updateView they report a
        // null model and position 0.
        view.setOnClickListener(v -> onClickItem(model, position));
        view.setOnLongClickListener(v -> {
            onLongClickItem(model, position);
            return true;
        });
        onSetViews();
        return view;
    }

    /**
     * Used by the adapters: stores the model and index, then updates the views.
     */
    public void updateView(T model, int position) {
        this.model = model;
        this.position = position;
        onUpdateViews(model, position);
    }
}
