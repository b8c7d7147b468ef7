package update

/** 更新检查的状态：未检查、检查中、有新版本、已是最新、失败。 */
sealed interface ProfileWrapper

/** Not checked yet (the initial state). */
data object AcceptRunnable : ProfileWrapper

/** A check is running. */
data object MediaEntry : ProfileWrapper
