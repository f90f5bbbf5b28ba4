/*
 * Serves the phone GPS exam catalog by trying a primary catalog first and, only when that catalog
 * is null or reports a 404, switching to the field repository or the published-route source; other
 * errors propagate. City lists come only from the field repository. Usage submissions come only
 * from the primary catalog. Directories from either path are then filled with field names and tags
 * through a second repository lookup. Every source is nullable, and a source a call needs but
 * lacks fails through requireNotNull with IllegalArgumentException.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.road.PinnedPhoneGpsRoute
import retrofit2.HttpException

/**
 * allowEmptyLegacyRouteFallback matters only in routes: when true, an empty primary route list is
 * replaced by legacy summaries.
 */
internal class CompatiblePhoneGpsExamCatalogDataSource(
    private val genuineCatalog: PhoneGpsExamCatalogDataSource?,
    private val routeDataSource: PhoneGpsRouteDataSource?,
    private val km3CatalogDataSource: FieldRepository?,
    private val allowEmptyLegacyRouteFallback: Boolean = false,
) : PhoneGpsExamCatalogDataSource {
    /**
     * A null or blank province loads the initial address snapshot for km 3 instead of a province's
     * city list.
     */
    override suspend fun provinceCities(provinceId: String?): List<PhoneGpsExamCity> {
        val repository = requireNotNull(km3CatalogDataSource) { "手机 GPS 路考省内城市目录不可用" }
        return if (provinceId.isNullOrBlank()) {
            repository.loadInitialAddress(3).cities
        } else {
            repository.loadCities(
                provinceId = provinceId,
                km = 3,
            )
        }.mapNotNull { item ->
            val adcode = item.id.trim().padStart(6, '0')
            // Ids are trimmed and left-padded to six digits, so "1100" becomes "001100", and a
            // blank title falls back to the tag.
            val name = item.title.ifBlank { item.tag }
            // Entries are dropped when the padded id is not exactly six digits, such as "1234567"
            // or "11a100", or when both title and tag are blank.
            if (!adcode.matches(Regex("^[0-9]{6}$")) || name.isBlank()) {
                null
            } else {
                PhoneGpsExamCity(
                    cityAdcode = adcode,
                    cityName = name,
                )
            }
        }
    }

    override suspend fun directory(
        cityAdcode: String?,
        cityName: String?,
    ): PhoneGpsExamDirectory {
        // The legacy branch runs when genuineCatalog is null or its directory call fails with a
        // 404.
        val directory = primaryOrLegacy(
            primaryCall = { directory(cityAdcode, cityName) },
            legacyCall = {
                val repository = requireNotNull(km3CatalogDataSource) {
                    "手机 GPS 路考城市目录尚未部署"
                }
                if (cityAdcode != null && cityAdcode.matches(Regex("^[0-9]{6}$"))) {
                    // A six-digit adcode loads that city's fields directly, and the city name
                    // falls back to the adcode when null or blank.
                    val city = repository.loadFields(
                        cityId = cityAdcode,
                        km = 3,
                    )
                    val examFields = city.toExamFields()
                    PhoneGpsExamDirectory(
                        cityId = cityAdcode.toLong(),
                        cityAdcode = cityAdcode,
                        cityName = cityName.orEmpty().ifBlank { cityAdcode },
                        fieldCount = examFields.size,
                        fields = examFields,
                    )
                } else {
                    // Without a usable adcode, the first city in the initial snapshot is used
                    // together with the snapshot's fields; an empty city list raises ApiException.
                    val snapshot = repository.loadInitialAddress(
                        km = 3,
                    )
                    val city = snapshot.cities.firstOrNull()
                        ?: throw ApiException(200, "当前会员城市不可用")
                    // A non-numeric city id yields cityId 0.
                    PhoneGpsExamDirectory(
                        cityId = city.id.toLongOrNull() ?: 0L,
                        cityAdcode = city.id.padStart(6, '0'),
                        cityName = city.title,
                        fieldCount = snapshot.fields.toExamFields().size,
                        fields = snapshot.fields.toExamFields(),
                    )
                }
            },
        )
        // Tag filling applies to primary and legacy directories alike.
        return directory.withFieldTags()
    }

    override suspend fun routes(fieldId: Long): List<PhoneGpsRouteSummary> {
        // A non-404 failure is rethrown; a 404 or a null genuineCatalog leaves preferred null.
        val preferred = genuineCatalog?.runCatching { routes(fieldId) }?.getOrElse { throwable ->
            if (!throwable.isMissingExamEndpoint()) throw throwable
            null
        }
        // If the primary returns an empty list, it is returned as is while the flag is false, and
        // legacy summaries are used when the flag is true.
        if (preferred != null &&
            (preferred.isNotEmpty() || !allowEmptyLegacyRouteFallback)
        ) {
            return preferred
        }
        return legacyRouteSummaries(fieldId)
    }

    /**
     * The legacy route must be published for the phone_gps product line, and its body is checked
     * by the validator against the stored SHA-256 before it is parsed.
     */
    override suspend fun pinnedRoute(id: Long): PinnedPhoneGpsRoute =
        primaryOrLegacy(
            primaryCall = { pinnedRoute(id) },
            legacyCall = {
                val repository = requireNotNull(routeDataSource) {
                    "手机 GPS 正式线路接口不可用"
                }
                val detail = repository.detail(id)
                require(
                    detail.status == "published" &&
                        detail.productLine == "phone_gps",
                )
                PhoneGpsExamRouteValidator.validateCanonicalJson(
                    canonicalJson = detail.bodyJson,
                    expectedSha256 = detail.sha256,
                ).requireValid()
                PinnedPhoneGpsRoute(
                    id = detail.id,
                    routeUuid = detail.routeUuid,
                    version = detail.version,
                    sha256 = detail.sha256,
                    bodyJson = detail.bodyJson,
                    route = PhoneGpsRouteJson.routeFromJson(detail.bodyJson),
                )
            },
        )

    /**
     * Usage has no fallback, so a null genuineCatalog fails immediately.
     */
    override suspend fun submitUsage(event: PhoneGpsUsageEvent): PhoneGpsUsageReceipt =
        requireNotNull(genuineCatalog) { "线路使用量接口尚未部署" }.submitUsage(event)

    /**
     * The field's published routes are used, or all published routes when the field has none. Each
     * is marked examReady and sorted newest updatedAt first, with the larger id first on ties.
     */
    private suspend fun legacyRouteSummaries(fieldId: Long): List<PhoneGpsRouteSummary> {
        val repository = requireNotNull(routeDataSource) { "手机 GPS 正式线路接口不可用" }
        return (
            repository.listPublished(fieldId).ifEmpty {
                repository.listPublished(fieldId = null)
            }
        ).map { it.copy(examReady = true) }
            .sortedWith(
                compareByDescending<PhoneGpsRouteSummary> { it.updatedAt }
                    .thenByDescending { it.id },
            )
    }

    // Fills in missing field names and tags from the field repository when any field lacks a tag.
    private suspend fun PhoneGpsExamDirectory.withFieldTags(): PhoneGpsExamDirectory {
        // The directory is returned unchanged when every field already has a tag, which includes
        // an empty field list.
        if (fields.all { !it.tag.isNullOrBlank() }) return this
        val repository = km3CatalogDataSource ?: return this
        // Any repository failure is swallowed and leaves the directory as it is.
        val names = runCatching {
            repository.loadFields(cityAdcode, 3)
        }.getOrNull() ?: return this
        // Address ids that do not parse as numbers map under a null key and can match no field.
        val fieldsById = names.associateBy { it.id.toLongOrNull() }
        return copy(
            fields = fields.map { field ->
                val address = fieldsById[field.id] ?: return@map field
                // A non-blank name is kept; the repository tag wins, then the existing tag, and a
                // blank result becomes null.
                field.copy(
                    name = field.name.ifBlank { address.title.ifBlank { address.tag } },
                    tag = address.tag.ifBlank { field.tag.orEmpty() }.ifBlank { null },
                )
            },
        )
    }

    /**
     * Items whose id is not a positive long, such as "0", "-3" or "abc", are dropped.
     */
    private fun List<AddressItem>.toExamFields(): List<PhoneGpsExamField> = mapNotNull { item ->
        item.id.toLongOrNull()?.takeIf { it > 0L }?.let { id ->
            PhoneGpsExamField(
                id = id,
                name = item.title.ifBlank { item.tag },
                tag = item.tag.takeIf { it.isNotBlank() },
            )
        }
    }

    // Uses the primary source when present, falling back to the legacy call if its endpoint returns 404.
    private suspend fun <T> primaryOrLegacy(
        primaryCall: suspend PhoneGpsExamCatalogDataSource.() -> T,
        legacyCall: suspend () -> T,
    ): T {
        // A null primary goes straight to the legacy call without trying anything.
        val source = genuineCatalog ?: return legacyCall()
        return runCatching { source.primaryCall() }.getOrElse { throwable ->
            if (throwable.isMissingExamEndpoint()) {
                legacyCall()
            } else {
                throw throwable
            }
        }
    }

    /**
     * A 404 from either the app's ApiException or Retrofit's HttpException counts; any other code
     * or exception type does not.
     */
    private fun Throwable.isMissingExamEndpoint(): Boolean =
        ((this as? ApiException)?.code == 404) ||
            ((this as? HttpException)?.code() == 404)
}
