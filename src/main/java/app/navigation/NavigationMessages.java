package app.navigation;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.LongRange;
import kotlin.text.StringsKt;

public abstract class NavigationMessages {
   // Maps an incoming action code to its turn type and label.
   public static final Map ACTION_CODES = MapsKt.mapOf(new Pair[]{new Pair(1, new Pair(3, "直行")), new Pair(2, new Pair(50, "向右前方行驶")), new Pair(3, new Pair(2, "右转")), new Pair(4, new Pair(48, "向右后方转弯")), new Pair(5, new Pair(4, "掉头")), new Pair(6, new Pair(47, "向左后方转弯")), new Pair(7, new Pair(1, "左转")), new Pair(8, new Pair(49, "向左前方行驶")), new Pair(9, new Pair(6, "进入环岛")), new Pair(10, new Pair(7, "驶出环岛")), new Pair(11, new Pair(13, "靠左行驶")), new Pair(12, new Pair(14, "靠右行驶")), new Pair(23, new Pair(11, "开始导航")), new Pair(24, new Pair(12, "前往目的地"))});

   public static NavigationCue buildMessage(int kind, Integer actionCode, Long distance, String text) {
      if (1 <= kind && kind < 4 && (actionCode == null || new IntRange(0, 255).contains((int) actionCode))) {
         if (distance != null) {
            LongRange range = new LongRange(0L, 2147483647L);
            long distanceValue = distance;
            if (0L > distanceValue || distanceValue > range.getLast()) {
               return null;
            }
         }

         if (StringsKt.encodeToByteArray(text).length <= 512) {
            if (kind == 3) {
               return new NavigationCue("", null, null, 0, "", "CarWith", "", null, null, CollectionsKt.emptyList());
            } else if (actionCode == null) {
               return null;
            } else {
               Pair action = (Pair) ACTION_CODES.get(actionCode);
               String cleaned = text.replace('\u0000', ' ');
               CharSequence trimmed = StringsKt.trim((CharSequence) cleaned);
               cleaned = StringsKt.take(trimmed.toString(), 100);
               String label = action != null ? (String) action.getSecond() : null;
               String detail;
               if (cleaned.length() <= 0) {
                  detail = null;
               } else {
                  detail = cleaned;
               }

               String summary = String.join(" ", CollectionsKt.listOfNotNull(new String[]{label, detail}));
               NavigationCue cue = new NavigationCue(summary, action != null ? (Integer) action.getFirst() : null, distance, 1, cleaned, "CarWith", "", null, null, CollectionsKt.emptyList());
               return cue;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
}
