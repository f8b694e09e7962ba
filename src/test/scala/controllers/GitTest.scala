/*
 * Exercises the Git repository endpoints against real bare repositories that JGit creates on disk
 * under the configured git root. withRepositories makes a project through the API, builds the
 * repositories, pushes one commit on two branches, and passes the project id and commit time to
 * the test body. list turns a JSON array reply into objects. The tests check the listing, lookup
 * by id or name, branch names read through GitHost, and the refusals.
 */
package controllers

import java.io.File
import java.nio.file.Files
import java.time.OffsetDateTime

import apitest.ApiTest._
import apitest.Bearer
import backlog.domain.model.git.GitHost
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.util.FileUtils
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._

class GitTest {

  /**
   * Runs the test on the project with a bare repository app.git, two branches pushed to it, and an
   * empty one, under the configured root, an absolute folder; the project's folder goes afterwards.
   */
  private def withRepositories(key: String)(test: (Long, Int) => Unit): Unit = {
    val projectId = (json(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key))) \ "id").as[Long]
    // The .get throws if backlog.git.root is not configured; the repositories sit in a folder
    // named after the project key.
    val root = new File(app.configuration.getString("backlog.git.root").get, key)
    val work = Files.createTempDirectory("git").toFile
    try {
      // empty.git never receives a push, so its listing is expected to have no pushedAt.
      Git.init().setBare(true).setDirectory(new File(root, "empty.git")).call().close()
      Git.init().setBare(true).setDirectory(new File(root, "app.git")).call().close()
      // The description file holds the text the listing is expected to report as the description.
      Files.write(new File(root, "app.git/description").toPath, "The app".getBytes("UTF-8"))
      val git = Git.init().setDirectory(work).setInitialBranch("main").call()
      Files.write(new File(work, "a.txt").toPath, "a".getBytes("UTF-8"))
      git.add().addFilepattern("a.txt").call()
      val commit = git.commit().setMessage("First").call()
      git.branchCreate().setName("feature").call()
      // setPushAll pushes every local branch, so app.git ends up with both main and feature on the
      // same commit.
      git.push().setRemote(new File(root, "app.git").toURI.toString).setPushAll().call()
      git.close()
      test(projectId, commit.getCommitTime)
    } finally {
      // Runs even when the test body throws; removing the project folder removes both bare
      // repositories.
      FileUtils.delete(root, FileUtils.RECURSIVE)
      FileUtils.delete(work, FileUtils.RECURSIVE)
    }
  }

  private def list(path: String): List[JsObject] = json(send(GET, path)).as[List[JsObject]]

  @Test def repositoriesOfTheProjectForItsMembers(): Unit = withRepositories("GITLIST") { (_, time) =>
    val listed = list("/api/v2/projects/GITLIST/git/repositories")
    assertEquals(List("app" -> "The app", "empty" -> ""), listed.map(r => ((r \ "name").as[String], (r \ "description").as[String])))
    // Both sides are compared in epoch seconds, so the offset written in the reply does not
    // matter.
    assertEquals(time.toLong, OffsetDateTime.parse((listed.head \ "pushedAt").as[String]).toEpochSecond)
    assertEquals(None, (listed(1) \ "pushedAt").asOpt[String])
    assertEquals(listed, list("/api/v2/git/repositories?projectIdOrKey=GITLIST"))
    assertEquals(List("feature", "main"), instance[GitHost].branches("GITLIST", "app"))
    val missing = send(GET, "/api/v2/git/repositories")
    // Without projectIdOrKey, the global listing answers 404 with error code 7.
    assertEquals((NOT_FOUND, 7), (status(missing), (json(missing) \ "errors" \ 0 \ "code").as[Int]))
    val outsider = Seq(Bearer(addUser("gitoutsider")))
    // key = None drops the default API key, so only the outsider's bearer token is sent.
    assertEquals(FORBIDDEN, status(send(GET, "/api/v2/projects/GITLIST/git/repositories", headers = outsider, key = None)))
  }

  @Test def repositoryByIdOrName(): Unit = withRepositories("GITONE") { (projectId, _) =>
    val byName: JsValue = json(send(GET, "/api/v2/projects/GITONE/git/repositories/app"))
    val id = (byName \ "id").as[Long]
    assertEquals(("app", projectId), ((byName \ "name").as[String], (byName \ "projectId").as[Long]))
    assertEquals(byName, json(send(GET, s"/api/v2/projects/GITONE/git/repositories/$id")))
    assertEquals(id, (list("/api/v2/projects/GITONE/git/repositories").head \ "id").as[Long])
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/projects/GITONE/git/repositories/nosuch")))
  }
}
