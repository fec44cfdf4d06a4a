/*
 * Builds and queries Android menus. Items are added by title and icon resource with a given id and
 * order. A whole menu can be rebuilt from an array of CustomMenuItem entries. Items can be
 * disabled or looked up by title text or by id. Title lookups compare each item's current title
 * with the resolved string resource, ignoring case, so they depend on the titles the add methods
 * set.
 */
package in.dortavel.otexlogistics.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

public class MenuUtils {

    /**
     * Adds one item in no group, using index as its order within the menu. Context is only checked
     * for null here, and nothing is added when it or menu is null.
     */
    public static void addMenuItem(Context context, Menu menu, @StringRes int resTitle, @DrawableRes int resIcon, int ID, int index) {
        if (context == null || menu == null) {
            return;
        }
        MenuItem menuItem = menu.add(Menu.NONE, ID, index, resTitle);
        menuItem.setIcon(resIcon);
    }

    /**
     * Same as the six-argument overload, but also applies showAsAction, which takes MenuItem
     * SHOW_AS_ACTION flags.
     */
    public static void addMenuItem(Context context, Menu menu, @StringRes int resTitle, @DrawableRes int resIcon, int itemId, int index, int showAsAction) {
        if (context == null || menu == null) {
            return;
        }
        MenuItem menuItem = menu.add(Menu.NONE, itemId, index, resTitle);
        menuItem.setShowAsAction(showAsAction);
        menuItem.setIcon(resIcon);
    }

    /**
     * Replaces every item in the menu with the given entries. The array position becomes the
     * order, so three entries get orders 0, 1 and 2.
     */
    public static void createNavigationMenu(Context context, Menu menu, CustomMenuItem[] customMenuItems) {
        menu.clear();
        int index = 0;
        for (CustomMenuItem customMenuItem : customMenuItems) {
            addMenuItem(context, menu, customMenuItem.getmTitleRes(), customMenuItem.getmIconRes(), customMenuItem.getmItemId(), index++);
        }
    }

    public static void disableMenuItem(Context context, Menu menu, @StringRes int resTitle) {
        if (context == null || menu == null) {
            return;
        }
        int i = 0;
        // Walks the whole menu rather than stopping at the first hit, so every item whose title
        // matches is disabled.
        while (i < menu.size()) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(context.getString(resTitle))) {
                menu.getItem(i).setEnabled(false);
            }
            i++;
        }
    }

    /**
     * Returns true at the first item whose title matches the string, ignoring case. An empty menu
     * gives false.
     */
    public static boolean isMenuItemAdded(Context context, Menu menu, @StringRes int resTitle) {
        boolean isMenuItemPresent = false;
        int i = 0;
        while (i < menu.size()) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(context.getString(resTitle))) {
                isMenuItemPresent = true;
                break;
            } else {
                i++;
            }
        }
        return isMenuItemPresent;
    }

    /**
     * Matches on item id instead of title, and context is not used.
     */
    public static boolean isMenuItemAdded(Context context, @IdRes int menuItemId, Menu menu) {
        int i = 0;
        boolean isMenuItemPresent = false;
        while (i < menu.size()) {
            if (menu.getItem(i).getItemId() == menuItemId) {
                isMenuItemPresent = true;
                break;
            } else i++;
        }
        return isMenuItemPresent;
    }

    /**
     * Holds one navigation entry for createNavigationMenu. The constructor takes the id first,
     * then title and icon, unlike the argument order of addMenuItem.
     */
    public static class CustomMenuItem {
        @StringRes
        public int titleRes;
        @DrawableRes
        public int iconRes;
        public int itemId;

        public CustomMenuItem(int itemId, @StringRes int resId, @DrawableRes int resIcon) {
            this.itemId = itemId;
            this.titleRes = resId;
            this.iconRes = resIcon;
        }

        public int getmIconRes() {
            return iconRes;
        }

        public int getmItemId() {
            return itemId;
        }

        public int getmTitleRes() {
            return titleRes;
        }

        public void setmIconRes(int resIcon) {
            this.iconRes = resIcon;
        }

        public void setmItemId(int itemId) {
            this.itemId = itemId;
        }

        public void setmTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }
    }
}
