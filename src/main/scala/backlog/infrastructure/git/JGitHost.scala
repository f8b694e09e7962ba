package backlog.infrastructure.git

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.time.{Instant, ZoneOffset}
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.{GitHost, GitRepositoryEntry}
import org.eclipse.jgit.lib.{Constants, Ref, Repository}
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

import scala.collection.JavaConverters._

/**
 * The Git host: bare repositories on this machine, read with JGit, in the folder that the setting
 * backlog.git.root names, with one folder for each project key holding <name>.git.
 */
class JGitHost @Inject() (configuration: BacklogConfiguration) extends GitHost {

  def repositories(projectKey: String): List[GitRepositoryEntry] =
    Option(new File(configuration.gitRoot, projectKey).listFiles).toList.flatten
      .filter(dir => dir.isDirectory && dir.getName.endsWith(".git")).sortBy(_.getName).map { dir =>
        open(dir) { repository =>
          val times = heads(repository).map(ref => repository.parseCommit(ref.getObjectId).getCommitTime.toLong)
          GitRepositoryEntry(dir.getName.stripSuffix(".git"), description(dir),
            if (times.isEmpty) None else Some(Instant.ofEpochSecond(times.max).atZone(ZoneOffset.UTC)))
        }
      }

  def branches(projectKey: String, name: String): List[String] =
    open(new File(new File(configuration.gitRoot, projectKey), name + ".git"))(heads(_).map(ref => Repository.shortenRefName(ref.getName)).sorted)

  private def open[T](dir: File)(f: Repository => T): T = {
    val repository = new FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build()
    try f(repository) finally repository.close()
  }

  private def heads(repository: Repository): List[Ref] = repository.getRefDatabase.getRefsByPrefix(Constants.R_HEADS).asScala.toList

  /** The text of the repository's description file; the text that git puts there names none. */
  private def description(dir: File): String = {
    val file = new File(dir, "description")
    val text = if (file.isFile) new String(Files.readAllBytes(file.toPath), UTF_8).trim else ""
    if (text.startsWith("Unnamed repository;")) "" else text
  }
}
