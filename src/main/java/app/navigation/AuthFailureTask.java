/*
 * A Runnable that asks the manager to rebind a HUD link session, with a reason chosen by mode.
 * Mode 0 is a timeout check, 1 is a rejected authentication, and any other mode is a failed
 * registration.
 */
package app.navigation;

public final class AuthFailureTask implements Runnable {
   public final int mode;
   public final HudLinkManager client;
   public final HudLinkSession target;

   public AuthFailureTask(HudLinkManager client, HudLinkSession target, int mode) {
      this.mode = mode;
      this.client = client;
      this.target = target;
   }

   /**
    * This constructor always makes the timeout check, mode 0.
    */
   public AuthFailureTask(HudLinkSession target, HudLinkManager client) {
      this.mode = 0;
      this.target = target;
      this.client = client;
   }

   public final void run() {
      HudLinkSession session = this.target;
      HudLinkManager manager = this.client;
      switch(this.mode) {
      case 0:
         // A timeout that fires after the session is already bound, or after it has died, does
         // nothing.
         if (session.isAlive() && !session.bound) {
            manager.scheduleRebind(session, "bind/auth timeout");
         }
         break;
      case 1:
         manager.scheduleRebind(session, "authentication not accepted");
         break;
      default:
         manager.scheduleRebind(session, "registration failed");
         break;
      }

   }
}
