/*
 * Describes the latest Android release and grades an installed version code as needing a required,
 * optional or no update.
 */
package jp.sollanix.app.data

data class AndroidUpdate(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minimumSupportedVersionCode: Int,
    val apkUrl: String,
    val releaseNotes: String
) {
    fun requirement(currentVersionCode: Int): UpdateRequirement = when {
        // The minimum is checked first, so with minimum 5 and latest 8, code 4 gives REQUIRED and
        // code 6 gives OPTIONAL.
        currentVersionCode < minimumSupportedVersionCode -> UpdateRequirement.REQUIRED
        currentVersionCode < latestVersionCode -> UpdateRequirement.OPTIONAL
        else -> UpdateRequirement.NONE
    }
}
