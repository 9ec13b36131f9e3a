/*
 * Both startActionMode overloads wrap the caller's callback, so the selection mode still starts
 * and ends through the original callback, while the wrapper strips every menu item the original
 * adds.
 */
package com.dorrolor.os.staging;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.react.uimanager.ThemedReactContext;
import com.reactnativecommunity.webview.RNCWebView;

/**
 * WebView for RTF content whose text selection ActionMode always shows an
 * empty menu and ignores item clicks.
 */
public final class DorroLorRtfWebView extends RNCWebView {

  public DorroLorRtfWebView(ThemedReactContext context) {
    super(context);
  }

  @Override
  public ActionMode startActionMode(ActionMode.Callback callback) {
    return super.startActionMode(new SuppressingSelectionCallback(callback));
  }

  @Override
  public ActionMode startActionMode(ActionMode.Callback callback, int type) {
    // The typed overload, used for floating selection toolbars, gets the same wrapper so neither
    // path can show items.
    return super.startActionMode(new SuppressingSelectionCallback(callback), type);
  }

  private static final class SuppressingSelectionCallback implements ActionMode.Callback {
    private final ActionMode.Callback delegate;

    SuppressingSelectionCallback(ActionMode.Callback delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // A null delegate counts as created, so the mode still opens; clearing after the delegate
      // runs removes the items it just added.
      boolean created = delegate == null || delegate.onCreateActionMode(mode, menu);
      if (menu != null) menu.clear();
      return created;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      if (delegate != null) delegate.onPrepareActionMode(mode, menu);
      if (menu != null) menu.clear();
      // Returning true reports the menu as updated even when the delegate declined.
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Clicks are never forwarded, so no delegate action runs.
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The delegate still sees the mode end.
      if (delegate != null) delegate.onDestroyActionMode(mode);
    }
  }
}
