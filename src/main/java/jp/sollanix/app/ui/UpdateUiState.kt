/*
 * Says whether an app update is offered: none, or an available update with its requirement and
 * download progress, which starts as Idle.
 */
package jp.sollanix.app.ui

import jp.sollanix.app.data.AndroidUpdate
import jp.sollanix.app.data.UpdateRequirement
import jp.sollanix.app.update.UpdateDownloadState

sealed interface UpdateUiState {
    data object None : UpdateUiState
    data class Available(
        val update: AndroidUpdate,
        val requirement: UpdateRequirement,
        val downloadState: UpdateDownloadState = UpdateDownloadState.Idle,
    ) : UpdateUiState
}
