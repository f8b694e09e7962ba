package controllers.builder

import backlog.domain.model.licence.Licence

/**
 * Spaceにライセンスが付与された状態のリクエストヘッダ情報
 *
 * @param licence ライセンス
 * @param request リクエストヘッダ情報
 */
class SpaceActivatedRequest[A](val licence: Licence, request: SpaceRequest[A]) extends SpaceRequest[A](request.space, request)
