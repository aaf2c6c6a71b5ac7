/*
 * Tests when ColumnGridLayoutManager replaces the span count it was given. A RecyclerView 2560 px
 * wide is shown in a Robolectric activity. On the default configuration the count stays 2. With a
 * large-screen qualifier it becomes 4, and for a view not yet laid out it becomes 4 only once the
 * main looper runs the layout.
 */
package sawt.safeer.elbolbol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    private final Activity activity=Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Put the view in the window, 2560 px wide
     */
    private void show(RecyclerView view)
    {
        // setContentView replaces the window content, so a second call in the same test detaches
        // the view shown before.
        activity.setContentView(view, new ViewGroup.LayoutParams(2560, 100));
    }

    @Test
    public void normalScreenKeepsTheSpanCount()
    {
        RecyclerView view=new RecyclerView(activity);
        show(view);
        // Idling runs the layout pass, so the view is already 2560 px wide when the manager is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager=new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);

        assertEquals(2560, view.getWidth());
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers="w1280dp-h800dp-large-mdpi")
    public void largeScreenFitsTheSpanCountToTheView()
    {
        RecyclerView laidOut=new RecyclerView(activity);
        show(laidOut);
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager=new ColumnGridLayoutManager(activity, 2);
        laidOut.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());

        RecyclerView fresh=new RecyclerView(activity);
        ColumnGridLayoutManager later=new ColumnGridLayoutManager(activity, 2);
        fresh.setLayoutManager(later);
        show(fresh);
        // The layout pass has not run yet, so the view is 0 px wide and the manager keeps the span
        // count of 2.
        assertEquals(0, fresh.getWidth());
        assertEquals(2, later.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After layout the width is known and the count is fitted to it, reaching the same 4 as
        // the view laid out first.
        assertEquals(4, later.getSpanCount());
    }
}
