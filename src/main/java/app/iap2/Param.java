/*
 * Pairs an integer id with a byte array and compares by the array's contents, not its reference.
 */
package app.iap2;

import java.util.Arrays;

public final class Param {
   public final int id;
   public final byte[] value;

   public Param(byte[] value, int id) {
      this.id = id;
      this.value = value;
   }

   public final boolean equals(Object other) {
      boolean result;
      if (other instanceof Param) {
         Param param = (Param)other;
         // Arrays.equals makes two Params with separate arrays holding the same bytes equal.
         if (param.id == this.id && Arrays.equals(param.value, this.value)) {
            result = true;
            return result;
         }
      }

      result = false;
      return result;
   }

   public final int hashCode() {
      // The hash comes from the array contents, so changing the bytes after the Param goes into a
      // hash set or map changes its hash.
      return Arrays.hashCode(this.value) + this.id * 31;
   }

   public final String toString() {
      String valueText = Arrays.toString(this.value);
      return "Param(id=" + this.id + ", value=" + valueText + ")";
   }
}
