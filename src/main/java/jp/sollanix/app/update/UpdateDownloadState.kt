/*
 * States reported through AppUpdateInstaller's callback, where Downloading carries a percent that
 * is null when the size is unknown.
 */
package jp.sollanix.app.update

sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState
    data class Downloading(val percent: Int?) : UpdateDownloadState
    data object ReadyToInstall : UpdateDownloadState
    data object Failed : UpdateDownloadState
}
