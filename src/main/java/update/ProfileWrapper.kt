package update

/** 更新检查的状态：未检查、检查中、有新版本、已是最新、失败。 */
sealed interface ProfileWrapper

/** 尚未检查（初始状态）。 */
object AcceptRunnable : ProfileWrapper

/** 正在检查。 */
object MediaEntry : ProfileWrapper
