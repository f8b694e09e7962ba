/*
 * Stand-in for the OAuth2 provider library, which is published by this product's maker and so is
 * not used: the members that this program calls, written from their callers. This file holds the
 * data types and the data handler that the program implements.
 */
package scalaoauth2.provider

import java.util.Date

import scala.concurrent.Future

case class AuthInfo[U](user: U, clientId: Option[String], scope: Option[String], redirectUri: Option[String])

case class ClientCredential(clientId: String, clientSecret: Option[String])

case class AccessToken(token: String, refreshToken: Option[String], scope: Option[String], lifeSeconds: Option[Long], createdAt: Date) {
  def expiresIn: Option[Long] = lifeSeconds.map(life => (createdAt.getTime + life * 1000 - System.currentTimeMillis) / 1000)

  def isExpired: Boolean = expiresIn.exists(_ <= 0)
}

/**
 * Where the provider reads and writes users, clients, codes and tokens.
 */
trait DataHandler[U] {
  def validateClient(clientCredential: ClientCredential, grantType: String): Future[Boolean]

  def findUser(username: String, password: String): Future[Option[U]]

  def findClientUser(clientCredential: ClientCredential, scope: Option[String]): Future[Option[U]]

  def createAccessToken(authInfo: AuthInfo[U]): Future[AccessToken]

  def getStoredAccessToken(authInfo: AuthInfo[U]): Future[Option[AccessToken]]

  def refreshAccessToken(authInfo: AuthInfo[U], refreshToken: String): Future[AccessToken]

  def findAuthInfoByCode(code: String): Future[Option[AuthInfo[U]]]

  def deleteAuthCode(code: String): Future[Unit]

  def findAuthInfoByRefreshToken(refreshToken: String): Future[Option[AuthInfo[U]]]

  def findAccessToken(token: String): Future[Option[AccessToken]]

  def findAuthInfoByAccessToken(accessToken: AccessToken): Future[Option[AuthInfo[U]]]
}
