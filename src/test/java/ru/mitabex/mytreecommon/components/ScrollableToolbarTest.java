/*
 * Drives ScrollableToolbar through a Host activity that builds it the way app screens do: buttons
 * added out of order, one overflow item, a text view and a glow id, then attached to the layout.
 * start sets the static flags atBottom and large before Robolectric creates Host, because onCreate
 * reads them. The tests check the resulting button order, taps reported to the menu-item listener,
 * the enabled and visible switches, the overflow popup, and the placement and sizes for the bottom
 * position with large icons.
 */
package ru.mitabex.mytreecommon.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.mitabex.mytreenoteslite.R;

@RunWith(RobolectricTestRunner.class)
public class ScrollableToolbarTest {

    /** A screen that builds its toolbar the way the app's screens do. */
    public static class Host extends AppCompatActivity {
        /**
         * These are static because Robolectric creates Host by class, which leaves no constructor
         * to pass them through; start sets them just before launch.
         */
        static boolean atBottom, large;
        final List<Integer> clicked = new ArrayList<>();
        LinearLayout main;
        ScrollableToolbar toolbar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            main = new LinearLayout(this);
            main.setOrientation(LinearLayout.VERTICAL);
            main.addView(new TextView(this));
            setContentView(main);
            toolbar = new ScrollableToolbar(this);
            toolbar.setLargeIcon(large);
            toolbar.setButtonGlowId(30);
            toolbar.setOnMenuItemClickListener(item -> clicked.add(item.getItemId()));
            // Added in the order 20, overflow 40, 30, then 10 at index 0 and the text at index 1,
            // so the row reads 10, 15, 20, 30 with the overflow button last.
            toolbar.addImageButton(20, R.drawable.icon_add_plus, R.string.word_add);
            toolbar.addOverflowItem(40, R.drawable.icon_undo, R.string.word_undo);
            toolbar.addImageButton(30, R.drawable.icon_content_save, R.string.word_save);
            toolbar.addImageButtonAt(10, R.drawable.icon_arrow_left, R.string.word_close, 0);
            toolbar.addTextView(15, "", 1);
            toolbar.attachToolbar(this, main, atBottom);
        }
    }

    private static Host start(boolean atBottom, boolean large) {
        Host.atBottom = atBottom;
        Host.large = large;
        // setup takes the activity through create, start and resume, so the toolbar is built and
        // attached when this returns.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static LinearLayout row(Host host) {
        return (LinearLayout) host.toolbar.getChildAt(0);
    }

    @Test
    public void buttonsInOrderReportTapsAndFollowVisibilityAndEnabledState() {
        Host host = start(false, false);
        // At the top: the toolbar is the first child and is the support action bar's custom view.
        assertTrue(host.main.getChildAt(0) instanceof Toolbar);
        assertSame(host.toolbar, host.getSupportActionBar().getCustomView());

        LinearLayout row = row(host);
        int[] ids = {10, 15, 20, 30};
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], row.getChildAt(i).getId());
        View overflow = row.getChildAt(4);
        assertEquals(5, row.getChildCount());
        // Each button shows its word with its icon.
        assertEquals("Close", ((TextView) row.getChildAt(0)).getText().toString());

        host.toolbar.setTextViewText(15, "3");
        assertEquals("3", ((TextView) row.getChildAt(1)).getText().toString());
        // The main action glows; the others keep the plain background.
        assertTrue(row.getChildAt(3).getBackground() instanceof ColorDrawable);
        // Only id 30, the one named by setButtonGlowId, gets a ColorDrawable background.
        assertFalse(row.getChildAt(2).getBackground() instanceof ColorDrawable);

        row.getChildAt(2).performClick();
        row.getChildAt(0).performClick();
        assertEquals(List.of(20, 10), host.clicked);

        host.toolbar.setItemEnabled(20, false);
        row.getChildAt(2).performClick();
        // A disabled button swallows the tap, so the count stays at two until the button is
        // enabled again.
        assertEquals(2, host.clicked.size());
        host.toolbar.setItemEnabled(20, true);
        row.getChildAt(2).performClick();
        assertEquals(3, host.clicked.size());

        host.toolbar.setItemVisible(30, false);
        assertEquals(View.GONE, row.getChildAt(3).getVisibility());
        host.toolbar.setItemVisible(999, false);   // never added: ignored
        host.toolbar.setItemVisible(30, true);
        assertEquals(View.VISIBLE, row.getChildAt(3).getVisibility());
    }

    @Test
    public void overflowItemsOpenInAPopupAndReportTheirId() {
        Host host = start(false, false);
        row(host).getChildAt(4).performClick();
        // Runs pending main-thread work so the popup is shown before the latest popup window is
        // read.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView list = findList(popup.getContentView());
        assertEquals(1, list.getAdapter().getCount());
        // The click passes position 0, which maps to the single overflow item, id 40.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(List.of(40), host.clicked);
    }

    @Test
    public void bottomPositionAndBigIcons() {
        Host host = start(true, true);
        // At the bottom the toolbar comes after the TextView that Host added first, so it sits at
        // index 1.
        assertTrue(host.main.getChildAt(1) instanceof Toolbar);
        float density = host.getResources().getDisplayMetrics().density;
        // Sizes are given in dp, multiplied by density and rounded: 64 dp at density 2 would be
        // 128 px, and with large icons the first button's minimum width is 56 dp.
        assertEquals(Math.round(64 * density), host.main.getChildAt(1).getLayoutParams().height);
        assertEquals(Math.round(56 * density), row(host).getChildAt(0).getMinimumWidth());
    }

    /**
     * Depth-first search that returns the first ListView in the popup's content, or null when
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
