/*
 * An immutable pair of two boolean flags with value equality.
 */
package app.iap2;

public final class Subscription {
   public final boolean source;
   public final boolean support;

   public Subscription(boolean source, boolean support) {
      this.source = source;
      this.support = support;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Subscription)) {
         return false;
      } else {
         Subscription subscription = (Subscription)other;
         if (this.source != subscription.source) {
            return false;
         } else {
            return this.support == subscription.support;
         }
      }
   }

   public final int hashCode() {
      // With Boolean hashes of 1231 for true and 1237 for false, source true and support false
      // gives 1231*31 + 1237 = 39398. Each of the four combinations hashes to a different value.
      int hash = Boolean.hashCode(this.source) * 31;
      return Boolean.hashCode(this.support) + hash;
   }

   public final String toString() {
      return "Subscription(source=" + this.source + ", support=" + this.support + ")";
   }
}
