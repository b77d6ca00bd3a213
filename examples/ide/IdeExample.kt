// Example of the IDE API: opens a project, syncs it and writes its model.
// Usage: IdeExampleKt <project dir> <output file>
package examples.ide

import java.io.File
import java.nio.file.Path
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.model.dump.ModelExporter
import org.melrator.ide.api.model.schema.SyncInfo

fun main(args: Array<String>) {
  val output = File(args[1])
  // export calls onStructureReady first, onLibraryReady per fetched library, then onSyncInfoReady
  // once.
  IdeApi.create().openProject(Path.of(args[0])).export(object : ExportOutputListener {
    override fun onLibraryReady(updatedFiles: List<File>) = println("library ready: $updatedFiles")

    override fun onStructureReady(syncInfo: SyncInfo) = println("modules: ${syncInfo.modules.map { it.name }}")

    // Only the final model, libraries included, is written; sameAsPartialSyncInfo is ignored.
    override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
      ModelExporter.writeToYaml(syncInfo, output)
      println("model written to $output")
    }
  })
}
