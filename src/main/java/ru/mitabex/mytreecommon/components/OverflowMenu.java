package ru.mitabex.mytreecommon.components;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.g;
import androidx.appcompat.view.menu.l;
import androidx.appcompat.view.menu.m;

/**
 * Both callbacks route back here: item clicks go to itemClickListener and close events go to
 * dismissListener.
 */
public class OverflowMenu implements g.a, m.a {
    private Context context;
    private g menu;
    private View anchor;
    private l popup;

    public OverflowMenu(Context context, View anchor) {
        this.context = context;
        menu = new g(context);
        menu.a(this);
        this.anchor = anchor;
        popup = new l(context, menu, anchor);
        popup.a(true);
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public void a(g menu) {

    }

    @Override
    public void a(g menu, boolean allMenusAreClosing) {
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
    public boolean a(g menu, MenuItem menuItem) {
        // With no listener set, the click is reported as not handled.
        if (itemClickListener != null) return itemClickListener.onItemClick(menuItem);
        return false;
    }

    @Override
    public boolean a_(g subMenu) {
        // A null sub-menu is not handled. One with no visible items is treated as handled without
        // building anything. Otherwise a new l is built on the same anchor view.
        if (subMenu == null) return false;
        if (!subMenu.hasVisibleItems()) return true;
        new l(context, subMenu, anchor).a();
        return true;
    }

    public void show() {
        popup.a();
    }
}
