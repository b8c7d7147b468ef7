package app.navigation;

import G1.y_2;

import java.util.Map;

public abstract class NavigationMessages {
   // Maps an incoming action code to its turn type and label.
   public static final Map ACTION_CODES = y_2.S(new F1.h_2[]{new F1.h_2(1, new F1.h_2(3, "直行")), new F1.h_2(2, new F1.h_2(50, "向右前方行驶")), new F1.h_2(3, new F1.h_2(2, "右转")), new F1.h_2(4, new F1.h_2(48, "向右后方转弯")), new F1.h_2(5, new F1.h_2(4, "掉头")), new F1.h_2(6, new F1.h_2(47, "向左后方转弯")), new F1.h_2(7, new F1.h_2(1, "左转")), new F1.h_2(8, new F1.h_2(49, "向左前方行驶")), new F1.h_2(9, new F1.h_2(6, "进入环岛")), new F1.h_2(10, new F1.h_2(7, "驶出环岛")), new F1.h_2(11, new F1.h_2(13, "靠左行驶")), new F1.h_2(12, new F1.h_2(14, "靠右行驶")), new F1.h_2(23, new F1.h_2(11, "开始导航")), new F1.h_2(24, new F1.h_2(12, "前往目的地"))});

   public static NavigationCue buildMessage(int kind, Integer actionCode, Long distance, String text) {
      if (1 <= kind && kind < 4 && (actionCode == null || (new X1.d_2(0, 255, 1)).a(actionCode))) {
         if (distance != null) {
            X1.e_2 range = new X1.g_2(0L, 2147483647L);
            long distanceValue = distance;
            if (0L > distanceValue || distanceValue > range.i) {
               return null;
            }
         }

         if (a2.s_2.d0(text).length <= 512) {
            if (kind == 3) {
               return new NavigationCue("", null, null, 0, null, "CarWith", null, null, null, null, 976);
            } else if (actionCode == null) {
               return null;
            } else {
               F1.h_2 action = (F1.h_2)ACTION_CODES.get(actionCode);
               String cleaned = a2.s_2.i0(text, '\u0000', ' ');
               CharSequence trimmed = a2.l_2.Q0(cleaned);
               cleaned = a2.l_2.P0(100, trimmed.toString());
               String label = action != null ? (String)action.i : null;
               String detail;
               if (cleaned.length() <= 0) {
                  detail = null;
               } else {
                  detail = cleaned;
               }

               String summary = G1.n_2.f0(G1.l_2.h0(new String[]{label, detail}), " ", null, null, null, 62);
               NavigationCue cue = new NavigationCue(summary, action != null ? (Integer)action.h : null, distance, 0, cleaned, "CarWith", null, null, null, null, 968);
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
