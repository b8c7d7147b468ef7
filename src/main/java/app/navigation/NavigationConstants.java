package app.navigation;

import java.util.List;

/**
 * Example for DISTANCE_PATTERN: "500米后左转" yields 500, 米 and 左转; the 后 and any comma or colon are
 * optional.
 */
public abstract class NavigationConstants {
   // Splits a leading distance with its unit (in any case, so "3.4KM" too) from the rest of the instruction.
   public static final kotlin.text.Regex DISTANCE_PATTERN = new kotlin.text.Regex("^(\\d+(?:\\.\\d+)?)\\s*(公里|千米|米|km|m)\\s*(?:后|後)?\\s*[,，:：]?\\s*(.+)$", kotlin.text.RegexOption.IGNORE_CASE);
   public static final List<kotlin.Pair<String, Integer>> TURN_ACTIONS = kotlin.collections.CollectionsKt.listOf(new kotlin.Pair[]{new kotlin.Pair<>("向左后方转弯", 47), new kotlin.Pair<>("向右后方转弯", 48), new kotlin.Pair<>("向左前方行驶", 49), new kotlin.Pair<>("向右前方行驶", 50), new kotlin.Pair<>("靠左行驶", 13), new kotlin.Pair<>("靠右行驶", 14), new kotlin.Pair<>("左转", 1), new kotlin.Pair<>("右转", 2), new kotlin.Pair<>("直行", 3), new kotlin.Pair<>("掉头", 4)});
}
