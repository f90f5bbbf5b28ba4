/*
 * Keeps a province, city and field address choice for subjects 2 and 3 in a StateFlow, restores
 * both from the store on every session change, and saves each change back under the session's
 * owner id. The session collector cancels running work and resets currentOwner. load,
 * selectProvince and selectCity run through launchFor, which keeps at most one job per subject and
 * hands it the owner read when the job starts. Each step saves under that owner first and touches
 * UI state only if that owner is still current. selectField runs inline and reports whether the
 * save worked.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.field.RoadAddressStore
import cn.elrozo.coach.data.session.SessionStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

class RoadAddressViewModel(
    private val fieldRepository: FieldRepository?,
    private val store: RoadAddressStore,
    sessionStore: SessionStore,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {
    /**
     * Holds the state of both subjects; updateSubject replaces only one subject's part of it.
     */
    private val mutableState = MutableStateFlow(RoadAddressUiState())
    val state: StateFlow<RoadAddressUiState> = mutableState.asStateFlow()
    /**
     * Running job per subject number, so a new request for a subject cancels the older one.
     */
    private val jobs = mutableMapOf<Int, Job>()
    /**
     * Blank means no restored owner, and both launchFor and selectField treat blank as not ready.
     */
    private var currentOwner = ""

    init {
        viewModelScope.launch {
            // collectLatest cancels an in-progress restore when a newer session arrives, and every
            // job is cancelled so old work stops before the owner changes.
            sessionStore.session.collectLatest { session ->
                jobs.values.forEach { it.cancel() }
                jobs.clear()
                if (session == null) {
                    currentOwner = ""
                    mutableState.value = RoadAddressUiState()
                    return@collectLatest
                }
                try {
                    // The restore runs on the injected dispatcher so store reads stay off the
                    // collector's thread.
                    val restored = withContext(dispatcher) { store.restore(session) }
                    currentOwner = restored.ownerId
                    mutableState.value = RoadAddressUiState(true, RoadAddressSubjectState(2, restored.km2), RoadAddressSubjectState(3, restored.km3))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    // On failure the owner stays blank, so later actions stop with the
                    // not-restored message until a later session restores cleanly.
                    currentOwner = ""
                    val message = error.message ?: "地区状态恢复失败"
                    mutableState.value = RoadAddressUiState(km2 = RoadAddressSubjectState(2, message = message), km3 = RoadAddressSubjectState(3, message = message))
                }
            }
        }
    }

    fun load(km: Int) {
        launchFor(km) { owner ->
            try {
                val repository = fieldRepository ?: error("缺少考场 API 配置")
                updateSubject(km) { subject -> subject.copy(loading = true, message = "") }
                // The current selection is passed as the preference, so a reload keeps the user's
                // province and city if they still exist.
                val loaded = repository.loadSubject(km, mutableState.value.forKm(km).selection)
                store.save(owner, km, loaded.selection)
                // The loaded selection is saved even if the session changed meanwhile, because it
                // belongs to the captured owner, but the UI only shows it for the current owner.
                if (owner == currentOwner) updateSubject(km) { loaded }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (owner == currentOwner) updateSubject(km) { subject -> subject.copy(loading = false, message = error.message ?: "地区加载失败") }
            }
        }
    }

    fun selectProvince(km: Int, province: AddressItem) {
        launchFor(km) { owner ->
            try {
                val repository = fieldRepository ?: error("缺少考场 API 配置")
                val selection = RoadAddressSelection(province = province)
                store.save(owner, km, selection)
                // The province is saved before cities load; if the owner changed, the method
                // returns before touching state that now belongs to another owner.
                if (owner != currentOwner) return@launchFor
                updateSubject(km) { subject -> subject.copy(selection = selection, cities = emptyList(), fields = emptyList(), loading = true, message = "") }
                val cities = repository.loadCities(province.id, km)
                // The first city is chosen automatically; an empty list gives a null city, and
                // then no fields are loaded.
                val city = cities.firstOrNull()
                val cityChoice = selection.copy(city = city)
                store.save(owner, km, cityChoice)
                if (owner != currentOwner) return@launchFor
                updateSubject(km) { subject -> subject.copy(selection = cityChoice, cities = cities, fields = emptyList(), message = "") }
                val fields = city?.let { repository.loadFields(it.id, km) }.orEmpty()
                if (owner == currentOwner) updateSubject(km) { subject -> subject.copy(fields = fields, loading = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (owner == currentOwner) updateSubject(km) { subject -> subject.copy(loading = false, message = error.message ?: "地区加载失败") }
            }
        }
    }

    fun selectCity(km: Int, city: AddressItem) {
        launchFor(km) { owner ->
            try {
                val repository = fieldRepository ?: error("缺少考场 API 配置")
                // The city is set on the current selection with the field cleared, so the province
                // stays and an old field from another city is dropped.
                val selection = mutableState.value.forKm(km).selection.copy(city = city, field = null)
                store.save(owner, km, selection)
                if (owner != currentOwner) return@launchFor
                updateSubject(km) { subject -> subject.copy(selection = selection, fields = emptyList(), loading = true, message = "") }
                val fields = repository.loadFields(city.id, km)
                if (owner == currentOwner) updateSubject(km) { subject -> subject.copy(fields = fields, loading = false, message = "") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (owner == currentOwner) updateSubject(km) { subject -> subject.copy(loading = false, message = error.message ?: "地区加载失败") }
            }
        }
    }

    suspend fun selectField(km: Int, field: AddressItem?): Boolean {
        // Any load still running for this subject is cancelled so it cannot overwrite the field
        // chosen here; this call adds no job of its own.
        jobs.remove(km)?.cancel()
        return withContext(dispatcher) {
            val owner = currentOwner
            if (!mutableState.value.initialized || owner.isBlank()) {
                updateSubject(km) { subject -> subject.copy(message = "地区状态尚未恢复") }
                return@withContext false
            }
            val selection = mutableState.value.forKm(km).selection.copy(field = field)
            try {
                store.save(owner, km, selection)
                // If the session changed during the save, false is returned and the state is left
                // alone.
                if (owner != currentOwner) return@withContext false
                updateSubject(km) { subject -> subject.copy(selection = selection, loading = false, message = "") }
                true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (owner == currentOwner) updateSubject(km) { subject -> subject.copy(loading = false, message = error.message ?: "考场保存失败") }
                false
            }
        }
    }

    // Replaces the running job for this subject; the block only runs once the state is restored for an owner.
    private fun launchFor(km: Int, block: suspend (String) -> Unit) {
        // The old job is cancelled before the new one is stored, so only one job per subject
        // updates state.
        jobs.remove(km)?.cancel()
        jobs[km] = viewModelScope.launch(dispatcher) {
            // The owner is read once at start, so every save in the block goes to the same owner
            // even if currentOwner changes later.
            val owner = currentOwner
            if (!mutableState.value.initialized || owner.isBlank()) {
                updateSubject(km) { subject -> subject.copy(message = "地区状态尚未恢复") }
                return@launch
            }
            block(owner)
        }
    }

    private fun updateSubject(km: Int, transform: (RoadAddressSubjectState) -> RoadAddressSubjectState) {
        mutableState.update { it.updateKm(km, transform) }
    }
}

/**
 * Builds a subject's lists and selection, preferring the saved ids and falling back to the first
 * entries.
 */
private suspend fun FieldRepository.loadSubject(
    km: Int,
    preferred: RoadAddressSelection
): RoadAddressSubjectState {
    val snapshot = loadInitialAddress(km)
    // A saved province missing from the list falls back to the first province; an empty list gives
    // null and empty cities and fields.
    val province = snapshot.provinces.firstOrNull { it.id == preferred.provinceId }
        ?: snapshot.provinces.firstOrNull()
    // The initial snapshot already holds the cities and fields of the first entries, so those are reused
    val provinceUsesInitialCities = province?.id == snapshot.provinces.firstOrNull()?.id
    val cities = when {
        province == null -> emptyList()
        provinceUsesInitialCities -> snapshot.cities
        else -> loadCities(province.id, km)
    }
    val city = cities.firstOrNull { it.id == preferred.cityId } ?: cities.firstOrNull()
    // Initial fields are reused only when both province and city are the first entries; for
    // example, first province with its second city is false, so loadFields is called.
    val cityUsesInitialFields = provinceUsesInitialCities && city?.id == snapshot.cities.firstOrNull()?.id
    val fields = when {
        city == null -> emptyList()
        cityUsesInitialFields -> snapshot.fields
        else -> loadFields(city.id, km)
    }
    // The field has no fallback: an unmatched or missing saved field id leaves it null.
    val field = fields.firstOrNull { it.id == preferred.fieldId }
    return RoadAddressSubjectState(
        km,
        RoadAddressSelection(province, city, field),
        snapshot.provinces,
        cities,
        fields
    )
}
