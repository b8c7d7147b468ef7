/*
 * Tracks a sequence number, a pending flag and a retry count.
 */
package app.navigation;

public final class RetryState {
   public boolean pending;
   public long sequence;
   public int retries;

   public final synchronized boolean matchesSequence(long expected) {
      boolean matches = false;
      // While pending, no token matches, even one equal to the sequence.
      if (!this.pending) {
         long current = this.sequence;
         if (expected == current) {
            matches = true;
         }
      }

      return matches;
   }
}
