package org.briletia.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.briletia.R;
import org.briletia.draglist.DragSortListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

    @Test
    public void dragStartsOnlyOnTheHandle() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DragSortListView list = (DragSortListView) LayoutInflater.from(a).inflate(R.layout.sort_species_groups, null);
        a.setContentView(list);
        list.setAdapter(new ArrayAdapter<>(a, R.layout.group_list_item, R.id.artist_name_textview, new String[]{"a", "b", "c"}));
        int[] drop = {-1, -1};
        list.setDropListener((from, to) -> { drop[0] = from; drop[1] = to; });
        shadowOf(Looper.getMainLooper()).idle();
        View row0 = list.getChildAt(0), row2 = list.getChildAt(2);
        float text = row0.findViewById(R.id.artist_name_textview).getLeft() + 5, handle = 5;
        drag(list, text, row0.getTop() + 5, row2.getTop() + 5);
        assertArrayEquals(new int[]{-1, -1}, drop);
        drag(list, handle, row0.getTop() + 5, row2.getTop() + 5);
        assertArrayEquals(new int[]{0, 2}, drop);
    }

    private static void drag(View v, float x, float y1, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y2, 0));
    }
}
