package update

/**
 * Published when the remote version is not newer; holds that version.
 */
data class UpToDate(val latest: String) : ProfileWrapper
