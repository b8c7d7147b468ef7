/*
 * A Runnable that applies a registration reply to a HUD link session, and only while that session
 * is still alive.
 */
package app.navigation;

public final class RegistrationResultTask implements Runnable {
   public final boolean accepted;
   public final HudLinkManager client;
   public final HudLinkSession session;

   public RegistrationResultTask(HudLinkSession session, boolean accepted, HudLinkManager client) {
      this.session = session;
      this.accepted = accepted;
      this.client = client;
   }

   public final void run() {
      HudLinkSession linkSession = this.session;
      boolean wasAccepted = this.accepted;
      HudLinkManager manager = this.client;
      if (linkSession.isAlive()) {
         if (wasAccepted) {
            RetryState state = manager.connectionState;
            long sessionId = linkSession.getToken();
            // Locking the state keeps the sequence check and the retry reset together.
            // matchesSequence is synchronized on the same object, and re-entering that lock is
            // allowed.
            synchronized(state) {
               // The retry count is reset only if the state is not pending and its sequence still
               // equals this session's token.
               if (state.matchesSequence(sessionId)) {
                  state.retries = 0;
               }
            }

            // Once accepted, the session's queued timeout task is removed from the main handler so
            // it does not fire later.
            HudLinkHost.mainHandler.removeCallbacks(linkSession.timeoutTask);
         } else {
            manager.scheduleRebind(linkSession, "registration not accepted");
         }
      }

   }
}
