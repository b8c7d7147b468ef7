/*
 * A Runnable with two behaviours chosen by mode. Mode 0 tears the manager down: it cancels the
 * queued rebind, releases and clears the session, and shuts down the executor. Any other mode
 * posts a bind attempt to the main handler.
 */
package app.navigation;

import android.os.Handler;

public final class ServiceStopTask implements Runnable {
   public final int mode;
   public final HudLinkManager owner;

   public ServiceStopTask(HudLinkManager owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   public final void run() {
      switch(this.mode) {
      case 0:
         Handler handler = HudLinkHost.mainHandler;
         HudLinkManager manager = this.owner;
         // Removing the queued rebind first keeps it from running after the teardown.
         handler.removeCallbacks(manager.rebindRunnable);
         HudLinkSession session = manager.session;
         if (session != null) {
            session.release();
         }

         // The reference is cleared even when there was no session, so the manager ends with none.
         manager.session = null;
         manager.executor.shutdown();
         break;
      default:
         HudLinkManager target = this.owner;
         // Other modes only post a bind attempt to the main handler.
         HudLinkHost.mainHandler.post(() -> target.bind(false));
      }

   }
}
