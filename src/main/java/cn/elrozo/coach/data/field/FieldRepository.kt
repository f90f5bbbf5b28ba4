/*
 * Fetches address lists for a given km from the primary FieldApi or, through the Backup variants,
 * from an optional second FieldApi, and turns the JSON payloads into AddressItem lists. Each
 * loader unwraps the response with requireData, then checks that the payload is an object or an
 * array, throwing ApiException with code 200 when the shape is wrong. Inside a snapshot object,
 * missing or non-array keys become empty lists rather than errors. Array entries that are not
 * objects are dropped.
 */
package cn.elrozo.coach.data.field

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class FieldRepository(
    private val fieldApi: FieldApi,
    private val backupFieldApi: FieldApi? = null
) {
    /**
     * One response carries provinces, cities and fields together, and any level absent from the
     * payload comes back as an empty list.
     */
    suspend fun loadInitialAddress(km: Int): FieldAddressSnapshot {
        val response = fieldApi.getProvinces(km).requireData()
        val root = response.payloadObject("地区列表数据格式错误")
        return FieldAddressSnapshot(
            provinces = root.array("provs").toAddressItems(),
            cities = root.array("citys").toAddressItems(),
            fields = root.array("fields").toAddressItems()
        )
    }

    suspend fun loadCities(provinceId: String, km: Int): List<AddressItem> {
        return fieldApi.getCitys(provinceId, km).requireData().requiredArray("城市列表数据格式错误").toAddressItems()
    }

    suspend fun loadFields(cityId: String, km: Int): List<AddressItem> {
        return fieldApi.getFields(cityId, km).requireData().requiredArray("考场列表数据格式错误").toAddressItems()
    }

    suspend fun loadInitialAddressBackup(km: Int): FieldAddressSnapshot {
        val response = requireBackupApi().getProvinces(km).requireData()
        val root = response.payloadObject("备用地区列表数据格式错误")
        return FieldAddressSnapshot(
            provinces = root.array("provs").toAddressItems(),
            cities = root.array("citys").toAddressItems(),
            fields = root.array("fields").toAddressItems()
        )
    }

    suspend fun loadCitiesBackup(provinceId: String, km: Int): List<AddressItem> {
        return requireBackupApi().getCitys(provinceId, km).requireData()
            .requiredArray("备用城市列表数据格式错误")
            .toAddressItems()
    }

    suspend fun loadFieldsBackup(cityId: String, km: Int): List<AddressItem> {
        return requireBackupApi().getFields(cityId, km).requireData()
            .requiredArray("备用考场列表数据格式错误")
            .toAddressItems()
    }

    /**
     * Every backup loader calls this before its request, so without a backupFieldApi each one
     * fails with ApiException code 500 and makes no call.
     */
    private fun requireBackupApi(): FieldApi {
        return backupFieldApi ?: throw ApiException(500, "备用考场 API 未配置")
    }

    private fun JsonElement.payloadObject(message: String): JsonObject {
        return if (isJsonObject) asJsonObject else throw ApiException(200, message)
    }

    private fun JsonElement.requiredArray(message: String): JsonArray {
        return if (isJsonArray) asJsonArray else throw ApiException(200, message)
    }

    private fun JsonObject.array(name: String): JsonArray {
        return get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    }

    private fun JsonArray.toAddressItems(): List<AddressItem> {
        return mapNotNull { element ->
            val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            AddressItem(
                id = item.string("id"),
                title = item.string("title").ifBlank { item.string("name") }.ifBlank { item.string("short_title") },
                tag = item.string("tag").ifBlank { item.string("short_title") }
            )
        }
    }

    private fun JsonObject.string(name: String): String {
        // Missing keys, JSON null, objects and arrays all read as an empty string, while numbers
        // pass through asString, so an id of 12 becomes "12".
        return get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    }

}
