package app.navigation;

import java.util.List;

/**
 * Example for DISTANCE_PATTERN: "500米后左转" yields 500, 米 and 左转; the 后 and any comma or colon are
 * optional.
 */
public abstract class NavigationConstants {
   // Splits a leading distance with its unit from the rest of the instruction.
   public static final a2.i_2 DISTANCE_PATTERN = new a2.i_2("^(\\d+(?:\\.\\d+)?)\\s*(公里|千米|米|km|m)\\s*(?:后|後)?\\s*[,，:：]?\\s*(.+)$", 0);
   public static final List TURN_ACTIONS = G1.o_2.J(new F1.h_2[]{new F1.h_2("向左后方转弯", 47), new F1.h_2("向右后方转弯", 48), new F1.h_2("向左前方行驶", 49), new F1.h_2("向右前方行驶", 50), new F1.h_2("靠左行驶", 13), new F1.h_2("靠右行驶", 14), new F1.h_2("左转", 1), new F1.h_2("右转", 2), new F1.h_2("直行", 3), new F1.h_2("掉头", 4)});
}
