/*
 * Stand-in for the WebDAV server of the projects' shared files: a folder on this machine, named by
 * the setting backlog.webdav.root, with one folder for each project key.
 */
package stubs.webdav

import java.io.{File, FileInputStream, InputStream}
import java.time.{Instant, ZoneOffset}
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.sharedfile.{SharedFileEntry, SharedFileStorage}

class WebdavSharedFileStorage @Inject() (configuration: BacklogConfiguration) extends SharedFileStorage {

  def list(projectKey: String, dir: String): List[SharedFileEntry] =
    Option(fileOf(projectKey, dir).listFiles).toList.flatten.map { file =>
      SharedFileEntry(file.getName, file.isDirectory, file.length, Instant.ofEpochMilli(file.lastModified).atZone(ZoneOffset.UTC))
    }

  def open(projectKey: String, path: String): InputStream = new FileInputStream(fileOf(projectKey, path))

  /** The file at the path inside the project's folder; a path that leads out of it is refused. */
  private def fileOf(projectKey: String, path: String): File = {
    val root = new File(configuration.webdav.root, projectKey).getCanonicalFile
    val file = new File(root, path).getCanonicalFile
    if (file != root && !file.getPath.startsWith(root.getPath + File.separator)) throw new IllegalArgumentException(s"Invalid path. ($path)")
    file
  }
}
