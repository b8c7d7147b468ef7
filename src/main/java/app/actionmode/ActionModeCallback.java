/*
 * Bridges Android's floating action-mode callbacks to the helper given at construction. Item
 * clicks and menu creation are passed straight to it. Destruction runs its optional callback, and
 * the content rectangle comes from its bounds. Preparation writes four menu entries, ids 1 to 4,
 * from four of its fields.
 */
package app.actionmode;

import a0.d_2;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.actionmode.b_2;

public final class ActionModeCallback extends ActionMode.Callback2 {
   public final b_2 owner;

   public ActionModeCallback(b_2 owner) {
      this.owner = owner;
   }

   public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return this.owner.c(mode, item);
   }

   public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
      this.owner.d(mode, menu);
      // Returning true lets the framework go on and show the action mode.
      return true;
   }

   public final void onDestroyActionMode(ActionMode mode) {
      S1.a_2 onDestroy = this.owner.a;
      // The destroy callback is optional, so a null one is skipped.
      if (onDestroy != null) {
         onDestroy.a();
      }

   }

   public final void onGetContentRect(ActionMode mode, View view, Rect rect) {
      d_2 bounds = this.owner.b;
      if (rect != null) {
         // The int casts truncate toward zero, so a left edge of 10.7 becomes 10.
         rect.set((int)bounds.a, (int)bounds.b, (int)bounds.c, (int)bounds.d);
      }

   }

   public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      b_2 helper = this.owner;
      boolean prepared = false;
      // Without both a mode and a menu nothing is written and false is returned.
      if (mode != null && menu != null) {
         prepared = true;
         b_2.b(menu, 1, helper.c);
         b_2.b(menu, 2, helper.d);
         b_2.b(menu, 3, helper.e);
         b_2.b(menu, 4, helper.f);
      }

      return prepared;
   }
}
