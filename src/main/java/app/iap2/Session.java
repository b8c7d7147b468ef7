/*
 * Holds a session id and a mutable confirmed flag; equality, hash and text all use both fields.
 */
package app.iap2;

public final class Session {
   /**
    * Because this flag is mutable and part of equals and hashCode, changing it while the Session
    * is a hash key makes the entry unreachable.
    */
   public boolean confirmed;
   public final int id;

   public Session(int id) {
      this.id = id;
      this.confirmed = false;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Session)) {
         return false;
      } else {
         Session session = (Session)other;
         if (this.id != session.id) {
            return false;
         } else {
            return this.confirmed == session.confirmed;
         }
      }
   }

   public final int hashCode() {
      // For example, id 5 and unconfirmed gives 5*31 = 155 plus Boolean.hashCode(false) = 1237, so
      // 1392.
      int hash = Integer.hashCode(this.id) * 31;
      return Boolean.hashCode(this.confirmed) + hash;
   }

   public final String toString() {
      int sessionId = this.id;
      boolean isConfirmed = this.confirmed;
      return "Session(id=" + sessionId + ", confirmed=" + isConfirmed + ")";
   }
}
