/*
 * Declares persistence for editable route drafts keyed by routeUuid, with a whole-store scan;
 * load's result is nullable.
 */
package cn.elrozo.coach.data.road

interface PhoneGpsRouteDraftStorage {
  fun scan(): PhoneGpsRouteDraftScan
  fun save(route: PhoneGpsEditableRoute)
  fun load(routeUuid: String): PhoneGpsEditableRoute?
  fun delete(routeUuid: String)

  /** 保存最终的 canonical 路线 JSON；默认实现不做任何处理。 */
  fun saveFinal(routeUuid: String, canonicalJson: String) {
  }
}
