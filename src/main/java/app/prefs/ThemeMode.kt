/*
 * The app's UI theme; value is what gets persisted, title is what is shown.
 */
package app.prefs

/** 手机端界面主题；value 存入偏好 app_theme_mode，title 显示在选项里。 */
enum class ThemeMode(val value: String, val title: String) {
    System("system", "跟随系统"),
    Light("light", "HyperOS 风格浅色"),
    Dark("dark", "深色"),
}
