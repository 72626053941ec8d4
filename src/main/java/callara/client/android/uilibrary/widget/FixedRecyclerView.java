/*
 * RecyclerView subclass that only clears the will-not-draw flag in its constructors; the two
 * shorter constructors chain to the three-argument one, so every creation path reaches it.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView whose onDraw always runs (RecyclerView skips it when over-scroll is off), so
 * subclasses can draw under their children.
 */
public class FixedRecyclerView extends RecyclerView {

    public FixedRecyclerView(Context context) {
        this(context, null);
    }

    public FixedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
}
