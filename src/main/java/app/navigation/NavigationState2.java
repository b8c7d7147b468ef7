/*
 * Navigation state made of a route, turn type, instruction, distance and token. It also holds a
 * table that maps incoming action codes to a turn type and label, and a helper that checks numeric
 * values. Action codes 8 and 19 both map to turn type 4.
 */
package app.navigation;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NavigationState2 {
   // Maps an incoming action code to its turn type and label.
   public static final Map ACTION_NAMES = MapsKt.mapOf(new Pair[]{new Pair(2, new Pair(1, "左转")), new Pair(3, new Pair(2, "右转")), new Pair(4, new Pair(49, "向左前方行驶")), new Pair(5, new Pair(50, "向右前方行驶")), new Pair(6, new Pair(47, "向左后方转弯")), new Pair(7, new Pair(48, "向右后方转弯")), new Pair(8, new Pair(4, "掉头")), new Pair(9, new Pair(3, "直行")), new Pair(11, new Pair(6, "进入环岛")), new Pair(12, new Pair(7, "驶出环岛")), new Pair(19, new Pair(4, "掉头")), new Pair(20, new Pair(3, "顺行"))});
   public long timestamp;
   public long token;
   public NavigationCue route;
   public Integer turnType;
   public long distance;
   public Pair instruction;

   // Returns the value as a whole number in [0, max], or null if it is not one.
   public static Long toBoundedLong(long max, Object value) {
      if (!(value instanceof Number)) {
         return null;
      } else {
         Number number = (Number)value;
         double doubleValue = number.doubleValue();
         long longValue = number.longValue();
         if (!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue) && doubleValue == longValue && 0L <= longValue && longValue <= max) {
            return longValue;
         } else {
            return null;
         }
      }
   }

   public final synchronized void reset(Long expectedToken) {
      // A null token clears the state unconditionally. Otherwise only a non-zero token equal to
      // the current one clears it, so 0 never does. Timestamp and distance are left as they are.
      if (expectedToken == null || expectedToken != 0L && expectedToken == this.token) {
         this.token = 0L;
         this.route = null;
         this.turnType = null;
         this.instruction = null;
      }

   }
}
