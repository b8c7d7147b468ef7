/*
 * Update-check outcome holding the error message of a failed check.
 */
package update

data class Failed(val message: String) : ProfileWrapper
