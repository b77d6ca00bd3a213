// Example of the CLI library: builds the given targets of a project through the daemon.
// Usage: CliExampleKt <project dir> <target>...
// The downloader "installs" the stand-in daemon (stubs/lightbuild-daemon, or the file named by
// LIGHTBUILD_DAEMON_STANDIN) where LumeContextFactory expects the distribution.
package examples.cli

import java.io.File
import org.melrator.android.cli.LumeAndroidCli
import org.melrator.android.cli.config.LumeConfigParser
import org.melrator.android.cli.context.LumeContextFactory
import org.melrator.android.cli.distribution.LumeDistributionDownloader
import org.melrator.android.cli.target.TargetResolver

fun main(args: Array<String>) {
  val projectDir = File(args[0]).absoluteFile
  val standIn = File(System.getenv("LIGHTBUILD_DAEMON_STANDIN") ?: "stubs/lightbuild-daemon")

  val downloader = object : LumeDistributionDownloader {
    override fun download(version: String): Boolean {
      // Resolves the distribution directory from the project's own config, so the copied daemon
      // lands where LumeContextFactory looks for it.
      val distribution = LumeContextFactory.createContext(LumeConfigParser.parseProjectConfig(projectDir)).distributionPath
      println("Installing lightbuild-daemon $version into $distribution")
      val daemon = standIn.copyTo(File(distribution, "lightbuild-daemon"), overwrite = true)
      // copyTo keeps no file permissions, so the daemon is made executable here; false reports a
      // failed install.
      return daemon.setExecutable(true)
    }
  }

  // Targets are given as on the command line, relative to the project directory
  val targets = args.drop(1).map { TargetResolver.resolve(it, projectDir, projectDir).getCanonicalTarget() }
  val cli = LumeAndroidCli(projectDir, distributionDownloader = downloader)
  // Passing a listener replaces console output; each daemon line is printed with a prefix.
  cli.executor.build(targets) { line -> println("daemon | $line") }
}
