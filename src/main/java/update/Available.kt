/*
 * Update-check outcome holding the newer release that was found.
 */
package update

data class Available(val info: ReleaseInfo) : ProfileWrapper
