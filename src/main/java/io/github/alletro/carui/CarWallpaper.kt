/*
 * Defines the fixed wallpaper presets, each linking a stored id to a display label and a day/night
 * pair of asset paths that CarWallpapers resolves and decodes.
 */
package io.github.alletro.carui

/**
 * 车机 UI 壁纸预设。每个壁纸有白天/夜间两张图，按完整 day / night 状态选择；
 * 代码里引用的是稳定 id，界面文字在这里单独维护。
 */
enum class CarWallpaper(val id: String, val label: String, val dayAsset: String, val nightAsset: String) {
    GUANGYING(
        id = "guangying",
        label = "光影空间",
        dayAsset = "wallpapers/guangying_day.webp",
        nightAsset = "wallpapers/guangying_night.webp",
    ),
    LIUSHA(
        id = "liusha",
        label = "流沙星影",
        dayAsset = "wallpapers/liusha_day.webp",
        nightAsset = "wallpapers/liusha_night.webp",
    ),
    /**
     * DEFAULT is not the fallback for unknown ids; CarWallpapers.fromId returns GUANGYING instead.
     */
    DEFAULT(
        id = "default",
        label = "默认",
        dayAsset = "wallpapers/default_day.webp",
        nightAsset = "wallpapers/default_night.webp",
    );
}
