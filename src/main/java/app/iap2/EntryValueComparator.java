package app.iap2;

import java.util.Comparator;
import java.util.Map;

// Orders entries by the number after the last '|' in their value; values without one sort first.
public final class EntryValueComparator implements Comparator {
   public final int compare(Object first, Object second) {
      // A null result becomes Long.MIN_VALUE, so those entries sort first and tie with each other
      // and with any value parsed as Long.MIN_VALUE.
      Long firstParsed = a2.s_2.n0(a2.l_2.M0((String)((Map.Entry)first).getValue(), '|'));
      long firstKey;
      if (firstParsed != null) {
         firstKey = firstParsed.longValue();
      } else {
         firstKey = Long.MIN_VALUE;
      }

      Long secondParsed = a2.s_2.n0(a2.l_2.M0((String)((Map.Entry)second).getValue(), '|'));
      long secondKey;
      if (secondParsed != null) {
         secondKey = secondParsed.longValue();
      } else {
         secondKey = Long.MIN_VALUE;
      }

      return a.a_2.s(firstKey, secondKey);
   }
}
