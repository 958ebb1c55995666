/*
 * Wraps an appcompat MenuBuilder and a MenuPopupHelper tied to one anchor view, so callers fill
 * the menu through getMenu() and then call show() to pop it up with item icons drawn. The object
 * is the menu's own callback: item selections go to the optional OnItemClickListener, and
 * sub-menus open as further popups on the same anchor. onCloseMenu forwards to a DismissListener
 * when one is set.
 */
package ru.mitabex.mytreecommon.components;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;

public class OverflowMenu implements MenuBuilder.Callback, MenuPresenter.Callback {
    private Context context;
    private MenuBuilder menu;
    private View anchor;
    private MenuPopupHelper popup;

    public OverflowMenu(Context context, View anchor) {
        this.context = context;
        // The menu is built and given this callback before the popup wraps it, so selections made
        // in the popup reach onMenuItemSelected.
        menu = new MenuBuilder(context);
        menu.setCallback(this);
        this.anchor = anchor;
        popup = new MenuPopupHelper(context, menu, anchor);
        // Makes the popup draw item icons next to their titles.
        popup.setForceShowIcon(true);
    }

    /**
     * Returns the same MenuBuilder the popup was built on, so items added here before show()
     * appear in the popup.
     */
    public Menu getMenu() {
        return menu;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {

    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        if (dismissListener != null) dismissListener.onDismiss(this);
    }

    public interface DismissListener {
        void onDismiss(OverflowMenu menu);
    }
    private DismissListener dismissListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnItemClickListener itemClickListener;
    public interface OnItemClickListener {
       boolean onItemClick(MenuItem item);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
        // The listener's boolean tells MenuBuilder whether the selection was handled; with no
        // listener it is reported as unhandled.
        if (itemClickListener != null) return itemClickListener.onItemClick(menuItem);
        return false;
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // A null sub-menu is not handled. One with no visible items is treated as handled without
        // building anything. Otherwise a new MenuPopupHelper is built on the same anchor view.
        if (subMenu == null) return false;
        if (!subMenu.hasVisibleItems()) return true;
        new MenuPopupHelper(context, subMenu, anchor).show();
        return true;
    }

    public void show() {
        popup.show();
    }
}
