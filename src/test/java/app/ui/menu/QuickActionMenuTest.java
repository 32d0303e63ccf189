/*
 * Checks QuickActionMenu from adding actions to choosing one. The menu is shown as a popup over an
 * anchor view, and a click on its second item goes to the select listener with the menu, the
 * position and the action id. The menu then closes and fires its close callback.
 */
package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class QuickActionMenuTest {

    @Test
    public void choosingAnActionClosesTheMenuAndReportsItsPositionAndId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        QuickActionMenu menu = new QuickActionMenu(activity, 1);
        menu.addActionItem(new MenuAction(7, "Record", null));
        menu.addActionItem(new MenuAction(9, "Reset", null));
        // One-element arrays let the lambdas record what they receive, because locals captured by
        // a lambda must be effectively final.
        int[] chosen = new int[2];
        QuickActionMenu[] source = new QuickActionMenu[1];
        boolean[] closed = new boolean[1];
        menu.setOnActionSelectListener((src, pos, actionId) -> {
            source[0] = src;
            chosen[0] = pos;
            chosen[1] = actionId;
        });
        menu.setMenuCallback(() -> closed[0] = true);

        menu.showAt(anchor);
        // The popup is taken from the Robolectric application shadow as the last one shown; child
        // 1 of its content view is the second action added.
        PopupWindow window = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ((ViewGroup) window.getContentView()).getChildAt(1).performClick();

        // Position 1 is the item's place in the menu and 9 is the id given to MenuAction, so the
        // listener must report each one in its own argument.
        assertSame(menu, source[0]);
        assertEquals(1, chosen[0]);
        assertEquals(9, chosen[1]);
        assertFalse(window.isShowing());
        assertTrue(closed[0]);
    }
}
