/*
 * Builds a popup whose content is a LinearLayout of text rows, each showing its action's icon at
 * the start. addActionItem appends the MenuAction to the list and its row to the layout together,
 * so a row's position equals its index. A row click dismisses the window, which fires the menu
 * callback, and then reports to the select listener. Both listeners are read when the event
 * happens, so they may be set before or after rows are added.
 */
package app.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of icon-and-title actions shown next to an anchor view. Choosing an action closes
 * the menu and reports the action's position and id.
 */
public class QuickActionMenu {
    public interface ActionSelectListener {
        void onActionSelected(QuickActionMenu source, int pos, int actionId);
    }

    /**
     * Told when the menu closes, whether by a choice, a touch outside or dismiss().
     */
    public interface MenuCallback {
        void onDismiss();
    }

    /**
     * Orientation 1 stacks the actions vertically, any other value lays them out in a row.
     */
    private static final int VERTICAL = 1;
    /**
     * Animation style 4 makes the menu grow in and out; others keep the system's popup animation.
     */
    private static final int ANIMATION_GROW = 4;

    private final Context context;
    private final LinearLayout list;
    private final PopupWindow window;
    private final List<MenuAction> actions = new ArrayList<>();
    private ActionSelectListener listener;
    private MenuCallback menuCallback;

    public QuickActionMenu(Context context, int orientation) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The popup is sized to its content, and the final true makes it focusable so it takes key
        // input such as back.
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(() -> {
            if (menuCallback != null) menuCallback.onDismiss();
        });
    }

    public void addActionItem(MenuAction action) {
        // Taken before the add, so the first item gets 0 and the second gets 1, matching its row's
        // place in the layout.
        final int pos = actions.size();
        actions.add(action);
        // 12 dp in pixels: at density 2.0 this is 24 px, used for the padding and the icon gap.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView item = new TextView(context);
        item.setText(action.title);
        item.setTextColor(Color.BLACK);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(padding, padding, padding, padding);
        item.setCompoundDrawablePadding(padding);
        item.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
        item.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onActionSelected(this, pos, action.actionId);
        });
        list.addView(item);
    }

    public boolean containsAction(MenuAction action) {
        // MenuAction does not override equals, so this matches only the same instance.
        return actions.contains(action);
    }

    public void setOnActionSelectListener(ActionSelectListener listener) {
        this.listener = listener;
    }

    public void setMenuCallback(MenuCallback callback) {
        this.menuCallback = callback;
    }

    public void setAnimationStyle(int style) {
        // -1 tells PopupWindow to use its default animation.
        window.setAnimationStyle(style == ANIMATION_GROW ? android.R.style.Animation_Dialog : -1);
    }

    public void showAt(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
