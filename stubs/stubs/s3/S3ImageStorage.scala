/*
 * Stand-in for the S3 store of user icons and space logos: a folder on this machine, named by the
 * setting backlog.s3.imageDirectory, holding each image under its file name.
 */
package stubs.s3

import java.io.File
import java.net.URL
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.ImageStorage

class S3ImageStorage @Inject() (configuration: BacklogConfiguration) extends ImageStorage {
  def imageOf(name: String): Option[URL] =
    Some(new File(configuration.s3.imageDirectory, name)).filter(_.isFile).map(_.toURI.toURL)
}
