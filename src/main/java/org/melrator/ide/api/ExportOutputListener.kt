/*
 * Declares export callbacks that all default to empty bodies, so an implementer overrides only the
 * events it cares about.
 */
package org.melrator.ide.api

import com.android.tools.lightbuild.private_.api.HydrateListener
import java.io.File
import org.melrator.ide.api.model.schema.SyncInfo

interface ExportOutputListener : HydrateListener {
    /**
     * Also gives the inherited library callback an empty body.
     */
    override fun onLibraryReady(updatedFiles: List<File>) {}
    fun onNewMessage(message: String) {}
    fun onNewErrorMessage(message: String) {}
    fun onStructureReady(syncInfo: SyncInfo) {}
    fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {}
}
