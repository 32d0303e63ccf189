/*
 * Holds one entry's fields, which QuickActionMenu reads from the same package when it builds that
 * entry's row.
 */
package app.ui.menu;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickActionMenu: the id reported on selection, its title and its icon.
 */
public class MenuAction {
    final int actionId;
    final String title;
    final Drawable icon;

    public MenuAction(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
