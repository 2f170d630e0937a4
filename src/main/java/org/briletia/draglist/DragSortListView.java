/*
 * Each drag has three stages. A down event on a row's handle goes through startDrag, whether it
 * reaches onInterceptTouchEvent first or reaches onTouchEvent directly. startDrag records the row
 * view, its adapter position and the down y. A non-null dragView marks a drag in progress, and
 * while it lasts onTouchEvent moves that row with each move event. Up or cancel restores the row's
 * look and clears the drag state, and only up reports to the DropListener.
 */
package org.briletia.draglist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.briletia.R;

/**
 * ListView whose rows can be dragged to a new place by their handle (attr drag_handle_id). The
 * dragged row follows the finger, drawn with float_alpha; on release the DropListener gets the
 * row's old position and the position under the finger, which is where the row is to end up.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final boolean dragEnabled;
    private final int dragHandleId;
    private final float floatAlpha;
    /**
     * Holds INVALID_POSITION whenever no drag is in progress.
     */
    private int dragFrom = INVALID_POSITION;
    private View dragView;
    /**
     * The touch y of the down event in list coordinates; each move sets the row's offset from this
     * point.
     */
    private float downY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        // Without the attribute, the handle is the view with id drag_handle and the floating row
        // is drawn at 0.6 alpha.
        dragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, R.id.drag_handle);
        floatAlpha = a.getFloat(R.styleable.DragSortListView_float_alpha, 0.6f);
        a.recycle();
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the row's children, so the list's onTouchEvent
        // receives the rest of it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dragEnabled && startDrag((int) ev.getX(), (int) ev.getY()))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // No drag yet: a down on a handle that no child consumed can still start one here.
        if (dragView == null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN && dragEnabled && startDrag((int) ev.getX(), (int) ev.getY()))
                return true;
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // For example, a down at y 200 and a move to 260 shift the row 60 px down.
                dragView.setTranslationY(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // A release above the list (negative y) drops at 0; any other point without a row
                // drops at the last position, e.g. 4 when getCount() is 5.
                if (to == INVALID_POSITION) to = ev.getY() < 0 ? 0 : getCount() - 1;
                dragView.setTranslationY(0);
                dragView.setAlpha(1f);
                dragView = null;
                // A cancel restores the row but reports no drop.
                if (ev.getAction() == MotionEvent.ACTION_UP && dropListener != null) dropListener.drop(dragFrom, to);
                dragFrom = INVALID_POSITION;
                break;
        }
        // Every event is consumed while a drag runs.
        return true;
    }

    /** A drag starts only on a row's handle. */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return false;
        // getChildAt counts visible children only, so position 12 with first visible position 10
        // is child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null) return false;
        Rect r = new Rect();
        handle.getHitRect(r);
        // getHitRect is relative to the handle's parent; this converts it to list coordinates so
        // it can be compared with the touch point.
        offsetDescendantRectToMyCoords((View) handle.getParent(), r);
        if (!r.contains(x, y)) return false;
        dragFrom = position;
        dragView = row;
        downY = y;
        row.setAlpha(floatAlpha);
        return true;
    }
}
