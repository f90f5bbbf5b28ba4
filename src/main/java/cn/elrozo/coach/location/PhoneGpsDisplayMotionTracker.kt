/*
 * Turns a stream of phone location snapshots into a steadied display position, a bounded trail
 * made of separate segments, and a smoothed heading. Each update runs a state machine over
 * WAITING, STATIONARY, STARTING, MOVING and UNAVAILABLE. A resting position is held fixed. Motion
 * must be confirmed by consecutive speed readings, by displacement from the lock, or by steady
 * drift when speed is missing before anything is drawn. A stop must last for both a count and a
 * duration before the lock moves. Points gathered while starting or stopping wait in buffers and
 * are then committed or dropped, and every result is built by output, which also writes the state
 * and caches the snapshot.
 */
package cn.elrozo.coach.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Conservative display layer for phone GPS measurements. */
class PhoneGpsDisplayMotionTracker(
    private val stationarySpeedMetersPerSecond: Double = 0.5,
    private val movingSpeedMetersPerSecond: Double = 1.2,
    private val speedConfirmationMeasurements: Int = 3,
    private val stationaryConfirmationMeasurements: Int = 3,
    private val startingMaximumNanos: Long = 8_000_000_000,
    private val stoppingConfirmationNanos: Long = 2_000_000_000,
    private val noSpeedConfirmationNanos: Long = 3_000_000_000,
    private val startingDistanceMinMeters: Double = 3.0,
    private val startingDistanceMaxMeters: Double = 8.0,
    private val noSpeedDistanceMinMeters: Double = 8.0,
    private val noSpeedDistanceMaxMeters: Double = 20.0,
    private val minimumDisplayDistanceMeters: Double = 2.0,
    private val maximumDisplayDistanceMeters: Double = 6.0,
    private val unreasonableDisplaySpeedMetersPerSecond: Double = 33.0,
    private val maximumTrailVertices: Int = 600,
    private val maximumTrailSegments: Int = 16,
    private val directionWindowMeters: Double = 60.0,
    private val directionMinimumChordMeters: Double = 5.0,
    private val directionSmoothingAlpha: Double = 0.3
) {
    /**
     * Current state. output() overwrites it with whatever state it publishes, so every return path
     * through output also commits the state.
     */
    private var motionState = PhoneGpsDisplayMotionState.WAITING
    /**
     * Id of the last available measurement handled. A repeat of it returns lastOutput untouched,
     * so a re-delivered fix cannot advance timers or counters.
     */
    private var lastProcessedMeasurementId: String? = null
    /**
     * Position shown while stationary. Later stationary fixes do not move it; only lockStationary,
     * revertToStationary and confirmStopping replace it.
     */
    private var stationaryLock: PhoneGpsMeasurement? = null
    /**
     * Accuracy reported with the lock. updateStationary overwrites it with each new fix's
     * accuracy, so it can differ from stationaryLock.accuracyMeters.
     */
    private var stationaryLockAccuracyMeters: Double? = null
    /**
     * Sliding window of at most four speedless fixes seen while stationary, used to detect motion
     * when the speed field is absent.
     */
    private val noSpeedSamples = ArrayDeque<PhoneGpsMeasurement>()
    /**
     * Latest available fix. It is kept across outages so recovery can measure how long the gap
     * lasted.
     */
    private var lastAvailableMeasurement: PhoneGpsMeasurement? = null
    /**
     * Reference point for displacement while STARTING: the stationary lock for a warm start, or
     * the first moving fix for a cold start.
     */
    private var startingOrigin: PhoneGpsMeasurement? = null
    private var startingStartedAtNanos: Long? = null
    private var startingSpeedMeasurements = 0
    private var startingLowSpeedStartedAtNanos: Long? = null
    /**
     * True when STARTING began without a lock. In that case enough consecutive moving-speed fixes
     * commit on their own and displacement is never checked.
     */
    private var startingColdStart = false
    /**
     * Candidate points gathered while STARTING, spaced by the display gate. They become a new
     * segment on commit and are dropped on revert.
     */
    private val startingBuffer = mutableListOf<PhoneGpsMeasurement>()
    /**
     * Non-null while a stop candidate is open inside MOVING; updateMoving hands every fix to
     * updateStopping while it is set.
     */
    private var stoppingStartedAtNanos: Long? = null
    private var stoppingLowSpeedStartedAtNanos: Long? = null
    private var stoppingLowSpeedMeasurements = 0
    /**
     * Points seen during a stop candidate. They are replayed into the trail if movement resumes
     * and discarded if the stop is confirmed.
     */
    private val stoppingBuffer = mutableListOf<PhoneGpsMeasurement>()
    /**
     * Last point the display treated as stable; it is also the reference for the jump check.
     */
    private var lastStableDisplayMeasurement: PhoneGpsMeasurement? = null
    /**
     * Last point actually written to the trail. confirmStopping locks here, and gap recovery
     * measures distance from it.
     */
    private var lastCommittedMeasurement: PhoneGpsMeasurement? = null
    /**
     * Trail kept as separate polylines. A commit from STARTING, a speedless confirmation or a gap
     * resume each opens a new segment, so no line joins across those transitions.
     */
    private val trailSegments = mutableListOf<MutableList<PhoneGpsMeasurement>>()
    /**
     * Smoothed heading, stored as an east/north unit vector so that averaging works across the
     * 0/360 wrap.
     */
    private var directionEast: Double? = null
    private var directionNorth: Double? = null
    private var directionDegrees: Double? = null
    /**
     * State captured on entering UNAVAILABLE; recoverFromUnavailable uses it to choose how to
     * resume.
     */
    private var stateBeforeUnavailable = PhoneGpsDisplayMotionState.WAITING
    /**
     * Snapshot returned again for duplicate measurement ids.
     */
    private var lastOutput = waitingOutput()

    /**
     * Unavailable snapshots are always processed. Only available measurements are deduplicated,
     * and the id is recorded before processing, so a rejected jump still counts as seen.
     */
    @Synchronized
    fun update(snapshot: PhoneGpsAdapterSnapshot): PhoneGpsDisplaySnapshot {
        val measurement = snapshot.measurement
        if (!snapshot.available || measurement == null) return updateUnavailable(snapshot)
        if (measurement.measurementId == lastProcessedMeasurementId) return lastOutput
        lastProcessedMeasurementId = measurement.measurementId
        return updateAvailable(measurement)
    }

    /**
     * Puts the tracker back in the same condition as a freshly built one, dropping the trail, the
     * heading and every candidate.
     */
    @Synchronized
    fun reset(): PhoneGpsDisplaySnapshot {
        motionState = PhoneGpsDisplayMotionState.WAITING
        lastOutput = waitingOutput()
        lastProcessedMeasurementId = null
        stationaryLock = null
        stationaryLockAccuracyMeters = null
        noSpeedSamples.clear()
        clearStarting()
        clearStopping()
        lastAvailableMeasurement = null
        lastStableDisplayMeasurement = null
        lastCommittedMeasurement = null
        trailSegments.clear()
        directionEast = null
        directionNorth = null
        directionDegrees = null
        stateBeforeUnavailable = PhoneGpsDisplayMotionState.WAITING
        return lastOutput
    }

    private fun updateAvailable(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        val previousState = motionState
        // The previous fix is captured before being replaced, so recovery can compute the gap from
        // the last fix before the outage.
        val previousAvailable = lastAvailableMeasurement
        lastAvailableMeasurement = measurement
        if (previousState == PhoneGpsDisplayMotionState.UNAVAILABLE) return recoverFromUnavailable(measurement, previousAvailable)
        // Checked against the last stable display point. A rejected fix changes nothing but
        // lastAvailableMeasurement, and it is never a jump while no stable point exists.
        if (isUnreasonableDisplayJump(measurement)) {
            return output(
                state = motionState,
                display = lastStableDisplayMeasurement,
                reason = currentReason(),
                detail = "忽略显示层异常跳点"
            )
        }
        return when (motionState) {
            PhoneGpsDisplayMotionState.WAITING -> startFromWaiting(measurement)
            PhoneGpsDisplayMotionState.STATIONARY -> updateStationary(measurement)
            PhoneGpsDisplayMotionState.STARTING -> updateStarting(measurement)
            PhoneGpsDisplayMotionState.MOVING -> updateMoving(measurement)
            // UNAVAILABLE was already routed to recovery above, so this branch is not reached.
            PhoneGpsDisplayMotionState.UNAVAILABLE ->
                error("不可用状态应在恢复分支处理")
        }
    }

    private fun updateUnavailable(snapshot: PhoneGpsAdapterSnapshot): PhoneGpsDisplaySnapshot {
        // If no fix has ever arrived, a waiting-for-first-fix snapshot keeps the tracker in
        // WAITING instead of UNAVAILABLE.
        if (snapshot.state == PhoneGpsAvailabilityState.WAITING_INITIAL_FIX &&
            lastAvailableMeasurement == null &&
            motionState == PhoneGpsDisplayMotionState.WAITING
        ) {
            return output(
                PhoneGpsDisplayMotionState.WAITING,
                null,
                PhoneGpsDisplayReason.WAITING_FIRST_FIX,
                snapshot.reason
            )
        }
        // Only the first unavailable snapshot records the prior state and drops pending start and
        // stop candidates; later ones leave stateBeforeUnavailable as it is. The display keeps the
        // last stable point throughout.
        if (motionState != PhoneGpsDisplayMotionState.UNAVAILABLE) {
            stateBeforeUnavailable = motionState
            clearStarting()
            clearStopping()
            motionState = PhoneGpsDisplayMotionState.UNAVAILABLE
        }
        return output(
            PhoneGpsDisplayMotionState.UNAVAILABLE,
            lastStableDisplayMeasurement,
            PhoneGpsDisplayReason.LOCATION_UNAVAILABLE,
            snapshot.reason
        )
    }

    private fun recoverFromUnavailable(
        measurement: PhoneGpsMeasurement,
        previousAvailable: PhoneGpsMeasurement?
    ): PhoneGpsDisplaySnapshot {
        val beforeState = stateBeforeUnavailable
        val lastCommitted = lastCommittedMeasurement
        if (beforeState == PhoneGpsDisplayMotionState.MOVING && lastCommitted != null) {
            // Seconds from the last fix before the outage to this one. With no such fix the gap is
            // 0, which fails the plausibility test.
            val gapSeconds = previousAvailable?.let {
                (measurement.elapsedRealtimeNanos - it.elapsedRealtimeNanos) / 1_000_000_000.0
            } ?: 0.0
            // Example: at 10 m/s over a 5 s gap the expected distance is 50 m, so the track
            // resumes only if this fix lies 25 to 100 m from the last committed point.
            val expectedDistance = (measurement.speedMetersPerSecond ?: 0.0) * gapSeconds
            val actualDistance = phoneGpsDistanceMeters(
                lastCommitted.latitude,
                lastCommitted.longitude,
                measurement.latitude,
                measurement.longitude
            )
            // Resume directly only if the gap displacement roughly matches speed * elapsed time.
            val plausibleMotion = measurement.speedMetersPerSecond?.let { it >= movingSpeedMetersPerSecond } == true &&
                gapSeconds > 0.0 && expectedDistance > 0.0 &&
                actualDistance <= expectedDistance * 2.0 &&
                actualDistance >= expectedDistance * 0.5
            if (plausibleMotion) {
                clearStarting()
                clearStopping()
                // The resumed fix opens a one-point segment, so no line is drawn across the gap.
                addNewTrailSegment(listOf(measurement))
                lastCommittedMeasurement = measurement
                lastStableDisplayMeasurement = measurement
                motionState = PhoneGpsDisplayMotionState.MOVING
                updateDirectionFromLatestSegment(measurement)
                return output(
                    motionState, measurement, PhoneGpsDisplayReason.MOVING_RESUMED_AFTER_GAP,
                    "定位恢复后按速度与位移直接续接新段"
                )
            }
        }
        // In every other case all pending buffers are dropped and the tracker restarts, either
        // from its remembered lock or from scratch.
        clearStarting()
        clearStopping()
        noSpeedSamples.clear()
        if (beforeState == PhoneGpsDisplayMotionState.STATIONARY && stationaryLock != null) {
            val speed = measurement.speedMetersPerSecond
            // Any known speed above the stationary threshold, including one below the moving
            // threshold, begins a warm start from the old lock. The negated comparison also lets
            // NaN through.
            if (speed != null && !(speed <= stationarySpeedMetersPerSecond)) {
                return startStarting(measurement, stationaryLock, coldStart = false)
            }
            return updateStationary(measurement)
        }
        // Any other prior state restarts as if from WAITING, so a lock held before the outage is
        // ignored.
        return startFromWaiting(measurement)
    }

    /**
     * A first fix at moving speed begins a cold start with itself as origin. Anything else,
     * including a missing speed, locks in place.
     */
    private fun startFromWaiting(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot =
        if (isMovingSpeed(measurement)) startStarting(measurement, measurement, coldStart = true)
        else lockStationary(measurement)

    private fun updateStationary(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        // Without a lock, this fix becomes the lock.
        val lock = stationaryLock ?: return lockStationary(measurement)
        // Only the accuracy follows the newest fix; the displayed position stays at the lock.
        stationaryLockAccuracyMeters = measurement.accuracyMeters
        lastStableDisplayMeasurement = lock
        if (isMovingSpeed(measurement)) {
            noSpeedSamples.clear()
            return startStarting(measurement, lock, coldStart = false)
        }
        if (measurement.speedMetersPerSecond == null) {
            noSpeedSamples.addLast(measurement)
            while (noSpeedSamples.size > 4) noSpeedSamples.removeFirst()
            if (noSpeedSamples.size >= 4 &&
                noSpeedCandidateConfirms(lock)
            ) {
                val samples = noSpeedSamples.toList()
                // The window is thinned by the display gate and becomes the first points of a new
                // segment. The latest kept sample becomes both the committed point and the
                // display.
                val displaySamples = filterDisplayDistance(samples)
                addNewTrailSegment(displaySamples)
                val latest = displaySamples.lastOrNull() ?: samples.last()
                lastCommittedMeasurement = latest
                lastStableDisplayMeasurement = latest
                motionState = PhoneGpsDisplayMotionState.MOVING
                updateDirectionFromLatestSegment(latest)
                noSpeedSamples.clear()
                return output(
                    motionState, latest, PhoneGpsDisplayReason.MOVING_TRACKING,
                    "无速度字段时按连续位移确认移动"
                )
            }
        } else {
            // A known speed below the moving threshold breaks the run of speedless fixes.
            noSpeedSamples.clear()
        }
        motionState = PhoneGpsDisplayMotionState.STATIONARY
        return output(
            motionState, lock, PhoneGpsDisplayReason.STATIONARY_LOCKED,
            "速度接近零，锁定显示位置", stationaryLockAccuracyMeters
        )
    }

    private fun startStarting(
        measurement: PhoneGpsMeasurement,
        origin: PhoneGpsMeasurement?,
        coldStart: Boolean
    ): PhoneGpsDisplaySnapshot {
        motionState = PhoneGpsDisplayMotionState.STARTING
        startingOrigin = origin ?: measurement
        startingStartedAtNanos = measurement.elapsedRealtimeNanos
        // The triggering fix counts toward the consecutive-speed total only at moving speed, so a
        // recovery start on an intermediate speed begins at zero.
        startingSpeedMeasurements = if (isMovingSpeed(measurement)) 1 else 0
        startingLowSpeedStartedAtNanos = null
        startingColdStart = coldStart
        startingBuffer.clear()
        appendToBuffer(startingBuffer, measurement)
        // While STARTING, the raw newest fix is displayed, but nothing enters the trail until
        // commit.
        lastStableDisplayMeasurement = measurement
        return output(
            motionState, measurement, PhoneGpsDisplayReason.STARTING_SPEED_PENDING,
            if (coldStart) "冷启动速度确认中" else "起步速度确认中"
        )
    }

    private fun updateStarting(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        val origin = startingOrigin ?: measurement
        val started = startingStartedAtNanos ?: measurement.elapsedRealtimeNanos
        if (isMovingSpeed(measurement)) {
            startingSpeedMeasurements += 1
            startingLowSpeedStartedAtNanos = null
        } else if (
            measurement.speedMetersPerSecond != null &&
            measurement.speedMetersPerSecond <= stationarySpeedMetersPerSecond
        ) {
            // A low speed resets the moving count and starts or continues a low-speed timer. With
            // defaults, low readings spanning 2 s return to the lock.
            startingSpeedMeasurements = 0
            val lowStart = startingLowSpeedStartedAtNanos ?: measurement.elapsedRealtimeNanos
            startingLowSpeedStartedAtNanos = lowStart
            if (measurement.elapsedRealtimeNanos - lowStart >= stoppingConfirmationNanos) {
                return revertToStationary(origin, "起步速度未持续，回到静止锁定")
            }
        } else {
            // An intermediate or missing speed breaks both the moving run and the low-speed run.
            startingLowSpeedStartedAtNanos = null
            startingSpeedMeasurements = 0
        }
        // Overall limit measured from the start of STARTING, 8 s by default. It is checked before
        // the commit tests, so a fix that reaches the limit reverts even if it would have
        // confirmed.
        if (measurement.elapsedRealtimeNanos - started >= startingMaximumNanos) {
            return revertToStationary(origin, "起步位移未确认，丢弃候选轨迹")
        }
        if (!isUnreasonableDisplayJump(measurement)) appendToBuffer(startingBuffer, measurement)
        lastStableDisplayMeasurement = measurement
        // A cold start commits on speed alone; with defaults, three consecutive moving-speed
        // fixes.
        if (startingColdStart && startingSpeedMeasurements >= speedConfirmationMeasurements) {
            commitStartingBuffer()
            return output(
                motionState, measurement, PhoneGpsDisplayReason.MOVING_TRACKING,
                "冷启动连续速度确认，开始显示轨迹"
            )
        }
        val speedConfirmed = startingSpeedMeasurements >= speedConfirmationMeasurements
        val distance = phoneGpsDistanceMeters(
            origin.latitude, origin.longitude, measurement.latitude, measurement.longitude
        )
        // A warm start uses the accuracy last recorded while stationary rather than the lock's
        // own.
        val lockAccuracy = if (startingColdStart) origin.accuracyMeters
        else stationaryLockAccuracyMeters ?: origin.accuracyMeters
        val displacementGate = startingDistanceGate(lockAccuracy, measurement.accuracyMeters)
        // Example gate: lock accuracy 4 m and current 6 m average to 5 m, within the 3 to 8 m
        // range. Speed confirmed plus at least 5 m from the origin commits.
        if (!startingColdStart && speedConfirmed && distance >= displacementGate) {
            commitStartingBuffer()
            return output(
                motionState, measurement, PhoneGpsDisplayReason.MOVING_TRACKING,
                "速度与位移均已确认，开始显示轨迹"
            )
        }
        // Still pending; the reason shows whether speed or displacement is still awaited.
        return output(
            motionState,
            measurement,
            if (speedConfirmed) PhoneGpsDisplayReason.STARTING_DISPLACEMENT_PENDING
            else PhoneGpsDisplayReason.STARTING_SPEED_PENDING,
            if (speedConfirmed) "速度已确认，等待可信位移" else "连续速度确认中"
        )
    }

    private fun updateMoving(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        if (isUnreasonableDisplayJump(measurement)) {
            return output(
                motionState, lastStableDisplayMeasurement, PhoneGpsDisplayReason.MOVING_TRACKING,
                "忽略显示层异常跳点"
            )
        }
        if (stoppingStartedAtNanos != null) return updateStopping(measurement)
        val speed = measurement.speedMetersPerSecond
        // A low speed opens a stop candidate. The fix is shown, but not added to the trail.
        if (speed != null && speed <= stationarySpeedMetersPerSecond) {
            beginStopping(measurement)
            return output(
                motionState, measurement, PhoneGpsDisplayReason.STOPPING_PENDING,
                "速度下降，等待停车确认"
            )
        }
        // Speedless fixes while moving neither extend the trail nor move the display.
        if (speed == null) {
            return output(
                motionState, lastStableDisplayMeasurement, PhoneGpsDisplayReason.MOVING_TRACKING,
                "速度字段缺失，暂不追加显示轨迹"
            )
        }
        // The spacing gate still applies here; the display follows the fix even when it was too
        // close to be appended.
        appendToCurrentSegment(measurement)
        lastStableDisplayMeasurement = measurement
        return output(
            motionState, measurement, PhoneGpsDisplayReason.MOVING_TRACKING,
            "移动中显示轨迹"
        )
    }

    private fun beginStopping(measurement: PhoneGpsMeasurement) {
        // Both timers start at this fix, and it counts as the first low reading.
        stoppingStartedAtNanos = measurement.elapsedRealtimeNanos
        stoppingLowSpeedStartedAtNanos = measurement.elapsedRealtimeNanos
        stoppingLowSpeedMeasurements = 1
        stoppingBuffer.clear()
        appendToBuffer(stoppingBuffer, measurement)
    }

    private fun updateStopping(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        val speed = measurement.speedMetersPerSecond
        if (speed != null && speed >= movingSpeedMetersPerSecond) {
            // Movement resumed. The buffered stop points are replayed through the spacing gate
            // into the current segment, so the trail continues without a new segment.
            appendStoppingBuffer(measurement)
            stoppingBuffer.toList().forEach(::appendToCurrentSegment)
            clearStopping()
            lastStableDisplayMeasurement = measurement
            return output(
                motionState, measurement, PhoneGpsDisplayReason.MOVING_TRACKING,
                "停车候选被连续移动取消"
            )
        }
        if (speed != null && speed <= stationarySpeedMetersPerSecond) {
            val lowStart = stoppingLowSpeedStartedAtNanos ?: measurement.elapsedRealtimeNanos
            stoppingLowSpeedStartedAtNanos = lowStart
            stoppingLowSpeedMeasurements += 1
        } else {
            // An intermediate or missing speed restarts the low-speed run; the next low reading
            // starts a fresh timer and count.
            stoppingLowSpeedStartedAtNanos = null
            stoppingLowSpeedMeasurements = 0
        }
        appendStoppingBuffer(measurement)
        val stoppedAt = stoppingLowSpeedStartedAtNanos
        // Default timeline: low readings at 0 s (count 1), 1 s (count 2) and 2 s (count 3, 2 s
        // elapsed) confirm the stop on the third.
        if (stoppedAt != null &&
            stoppingLowSpeedMeasurements >= stationaryConfirmationMeasurements &&
            measurement.elapsedRealtimeNanos - stoppedAt >= stoppingConfirmationNanos
        ) return confirmStopping(measurement)
        // The display follows the newest fix, while the trail stays frozen at the last committed
        // point.
        lastStableDisplayMeasurement = measurement
        return output(
            motionState, measurement, PhoneGpsDisplayReason.STOPPING_PENDING,
            "停车确认中，候选点暂不提交"
        )
    }

    private fun commitStartingBuffer() {
        // Starting points form a segment separate from earlier ones. The state becomes MOVING even
        // if nothing survived filtering.
        val committed = filterDisplayDistance(startingBuffer)
        if (committed.isNotEmpty()) {
            addNewTrailSegment(committed)
            lastCommittedMeasurement = committed.last()
            lastStableDisplayMeasurement = committed.last()
            updateDirectionFromLatestSegment(committed.last())
        }
        clearStarting()
        clearStopping()
        motionState = PhoneGpsDisplayMotionState.MOVING
    }

    private fun revertToStationary(
        origin: PhoneGpsMeasurement,
        detail: String
    ): PhoneGpsDisplaySnapshot {
        // An existing lock is kept in place for a warm start. A cold start, or a missing lock,
        // uses the origin, and its accuracy always replaces the stored one.
        stationaryLock = if (startingColdStart) origin else stationaryLock ?: origin
        stationaryLockAccuracyMeters = origin.accuracyMeters
        clearStarting()
        clearStopping()
        noSpeedSamples.clear()
        motionState = PhoneGpsDisplayMotionState.STATIONARY
        // Display and output snap back to the lock, hiding the movement shown during STARTING.
        lastStableDisplayMeasurement = stationaryLock
        return output(
            motionState, stationaryLock, PhoneGpsDisplayReason.REVERTED_NO_DISPLACEMENT,
            detail, stationaryLockAccuracyMeters
        )
    }

    private fun confirmStopping(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        // Locks at the last trail point rather than the stopping fix, so drift during the stop
        // candidate never appears.
        val committed = lastCommittedMeasurement ?: lastStableDisplayMeasurement ?: measurement
        stationaryLock = committed
        // The accuracy comes from the confirming fix, not from the locked point.
        stationaryLockAccuracyMeters = measurement.accuracyMeters
        clearStopping()
        clearStarting()
        noSpeedSamples.clear()
        motionState = PhoneGpsDisplayMotionState.STATIONARY
        lastStableDisplayMeasurement = committed
        return output(
            motionState, committed, PhoneGpsDisplayReason.STATIONARY_LOCKED,
            "停车已确认，丢弃停车候选漂移",
            stationaryLockAccuracyMeters
        )
    }

    /**
     * Reason reported when a jump is ignored. STARTING always maps to displacement-pending,
     * whether or not speed was confirmed.
     */
    private fun currentReason(): PhoneGpsDisplayReason = when (motionState) {
        PhoneGpsDisplayMotionState.WAITING -> PhoneGpsDisplayReason.WAITING_FIRST_FIX
        PhoneGpsDisplayMotionState.STATIONARY -> PhoneGpsDisplayReason.STATIONARY_LOCKED
        PhoneGpsDisplayMotionState.STARTING -> PhoneGpsDisplayReason.STARTING_DISPLACEMENT_PENDING
        PhoneGpsDisplayMotionState.MOVING -> PhoneGpsDisplayReason.MOVING_TRACKING
        PhoneGpsDisplayMotionState.UNAVAILABLE -> PhoneGpsDisplayReason.LOCATION_UNAVAILABLE
    }

    /**
     * Takes this fix as the lock and discards every candidate and speedless sample.
     */
    private fun lockStationary(measurement: PhoneGpsMeasurement): PhoneGpsDisplaySnapshot {
        stationaryLock = measurement
        stationaryLockAccuracyMeters = measurement.accuracyMeters
        noSpeedSamples.clear()
        clearStarting()
        clearStopping()
        motionState = PhoneGpsDisplayMotionState.STATIONARY
        lastStableDisplayMeasurement = measurement
        return output(
            motionState, measurement, PhoneGpsDisplayReason.STATIONARY_LOCKED,
            "速度接近零，锁定显示位置", stationaryLockAccuracyMeters
        )
    }

    private fun noSpeedCandidateConfirms(lock: PhoneGpsMeasurement): Boolean {
        val samples = noSpeedSamples.toList()
        if (samples.size < 4) return false
        val first = samples.first()
        val last = samples.last()
        // With defaults, the four samples must span at least 3 s.
        if (last.elapsedRealtimeNanos - first.elapsedRealtimeNanos < noSpeedConfirmationNanos) return false
        val displacementGate = noSpeedDistanceGate(
            stationaryLockAccuracyMeters ?: lock.accuracyMeters,
            last.accuracyMeters
        )
        val from = samples.map { measurement ->
            phoneGpsDistanceMeters(
                lock.latitude, lock.longitude, measurement.latitude, measurement.longitude
            )
        }
        // Distance from the lock must keep growing, allowing 0.5 m of jitter between samples.
        if (!from.zipWithNext().all { (left, right) -> right + 0.5 >= left }) return false
        // Example: accuracies 5 m and 5 m give a 10 m gate. Distances 2, 5, 8 and 12 m grow
        // steadily, and 12 ≥ 10 and 12 ≥ 2 + 5, so motion is confirmed.
        return from.last() >= displacementGate &&
            from.last() >= from.first() + displacementGate * 0.5
    }

    /**
     * The mean of the two accuracies, clamped: 4 and 6 give 5 m; 20 and 20 give 20, capped at 8 m.
     */
    private fun startingDistanceGate(lockAccuracy: Double, currentAccuracy: Double): Double =
        clamp((lockAccuracy + currentAccuracy) * 0.5, startingDistanceMinMeters, startingDistanceMaxMeters)

    /**
     * The sum, not the mean, clamped: 5 + 5 gives 10 m, while 2 + 2 gives 4, raised to the 8 m
     * floor.
     */
    private fun noSpeedDistanceGate(lockAccuracy: Double, currentAccuracy: Double): Double =
        clamp(lockAccuracy + currentAccuracy, noSpeedDistanceMinMeters, noSpeedDistanceMaxMeters)

    private fun clamp(value: Double, lower: Double, upper: Double): Double =
        value.coerceIn(lower, upper)

    private fun isMovingSpeed(measurement: PhoneGpsMeasurement): Boolean {
        // A missing, NaN or infinite speed never counts as moving.
        val speed = measurement.speedMetersPerSecond ?: return false
        return speed.isFinite() && speed >= movingSpeedMetersPerSecond
    }

    /**
     * The gate uses the incoming fix's accuracy against the last kept point. The first point is
     * always kept.
     */
    private fun appendToBuffer(buffer: MutableList<PhoneGpsMeasurement>, measurement: PhoneGpsMeasurement) {
        val last = buffer.lastOrNull()
        if (last == null || displayDistance(last, measurement) >= displayDistanceGate(measurement)) {
            buffer.add(measurement)
        }
    }

    /**
     * Each point is compared with the last point kept, not the previous input, so slow drift still
     * produces a point once it accumulates past the gate.
     */
    private fun filterDisplayDistance(points: List<PhoneGpsMeasurement>): List<PhoneGpsMeasurement> {
        val output = mutableListOf<PhoneGpsMeasurement>()
        points.forEach { point ->
            val last = output.lastOrNull()
            if (last == null || displayDistance(last, point) >= displayDistanceGate(point)) {
                output.add(point)
            }
        }
        return output
    }

    private fun appendToCurrentSegment(measurement: PhoneGpsMeasurement) {
        // Creates the first segment if the trail is empty. Only accepted points update the
        // committed point and heading and trigger trimming.
        val segment = trailSegments.lastOrNull() ?: mutableListOf<PhoneGpsMeasurement>().also { trailSegments.add(it) }
        val last = segment.lastOrNull()
        if (last == null || displayDistance(last, measurement) >= displayDistanceGate(measurement)) {
            segment.add(measurement)
            lastCommittedMeasurement = measurement
            updateDirectionFromLatestSegment(measurement)
            trimTrail()
        }
    }

    private fun appendStoppingBuffer(measurement: PhoneGpsMeasurement) =
        appendToBuffer(stoppingBuffer, measurement)

    private fun addNewTrailSegment(points: List<PhoneGpsMeasurement>) {
        val committed = filterDisplayDistance(points)
        // A list that filters to nothing adds no segment.
        if (committed.isEmpty()) return
        trailSegments.add(committed.toMutableList())
        trimTrail()
    }

    private fun trimTrail() {
        // Oldest segments are dropped first until both the segment limit and the total vertex
        // limit hold.
        while (trailSegments.size > maximumTrailSegments || trailSegments.sumOf { it.size } > maximumTrailVertices) {
            if (trailSegments.size > 1) { trailSegments.removeAt(0); continue }
            // A single oversized segment is downsampled evenly to the vertex limit.
            val segment = trailSegments.single()
            if (segment.size <= maximumTrailVertices) return
            // Example: 1200 points to 600 gives a step of 1199/599 ≈ 2.0017. Index 0 maps to 0 and
            // index 599 to 1199, so both endpoints survive.
            val step = (segment.size - 1).toDouble() / (maximumTrailVertices - 1).toDouble()
            val reduced = List(maximumTrailVertices) { index ->
                segment[(index * step).toInt().coerceIn(0, segment.lastIndex)]
            }.distinctBy { it.measurementId }
            trailSegments[0] = reduced.toMutableList()
        }
    }

    /**
     * Returns every STARTING field to its initial value.
     */
    private fun clearStarting() {
        startingOrigin = null; startingStartedAtNanos = null; startingSpeedMeasurements = 0
        startingLowSpeedStartedAtNanos = null; startingColdStart = false; startingBuffer.clear()
    }

    /**
     * Returns every stop-candidate field to its initial value, which also ends the candidate.
     */
    private fun clearStopping() {
        stoppingStartedAtNanos = null; stoppingLowSpeedStartedAtNanos = null
        stoppingLowSpeedMeasurements = 0; stoppingBuffer.clear()
    }

    /**
     * Half the accuracy, clamped: accuracy 8 m gives 4 m, 2 m rises to the 2 m floor, and 20 m is
     * capped at 6 m.
     */
    private fun displayDistanceGate(measurement: PhoneGpsMeasurement): Double =
        max(minimumDisplayDistanceMeters, min(maximumDisplayDistanceMeters, measurement.accuracyMeters * 0.5))

    private fun displayDistance(from: PhoneGpsMeasurement, to: PhoneGpsMeasurement): Double =
        phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)

    private fun isUnreasonableDisplayJump(measurement: PhoneGpsMeasurement): Boolean {
        val previous = lastStableDisplayMeasurement ?: return false
        val nanos = measurement.elapsedRealtimeNanos - previous.elapsedRealtimeNanos
        // Same or earlier timestamps are always treated as a jump.
        if (nanos <= 0L) return true
        val speed = displayDistance(previous, measurement) / (nanos / 1_000_000_000.0)
        // Example: 100 m in 2 s is 50 m/s, above the default 33 m/s, so the fix is rejected.
        return speed > unreasonableDisplaySpeedMetersPerSecond
    }

    /**
     * Blends the new direction into the stored unit vector. Example: stored north (0, 1) and new
     * east (1, 0) with alpha 0.3 give (0.3, 0.7), about 23° after normalising.
     */
    private fun updateDirectionFromLatestSegment(latest: PhoneGpsMeasurement) {
        val segment = trailSegments.lastOrNull() ?: return
        val direction = directionCandidate(segment, latest) ?: return
        val radians = Math.toRadians(direction)
        val east = sin(radians)
        val north = cos(radians)
        val currentEast = directionEast
        val currentNorth = directionNorth
        if (currentEast == null || currentNorth == null) {
            directionEast = east
            directionNorth = north
        } else {
            val smoothedEast = currentEast * (1 - directionSmoothingAlpha) +
                east * directionSmoothingAlpha
            val smoothedNorth = currentNorth * (1 - directionSmoothingAlpha) +
                north * directionSmoothingAlpha
            // The floor avoids division by zero when opposite directions cancel.
            val length = hypot(smoothedEast, smoothedNorth).coerceAtLeast(1.0e-9)
            directionEast = smoothedEast / length
            directionNorth = smoothedNorth / length
        }
        val smoothedEast = directionEast ?: return
        val smoothedNorth = directionNorth ?: return
        directionDegrees = normalizeDegrees(Math.toDegrees(atan2(smoothedEast, smoothedNorth)))
    }

    private fun directionCandidate(
        segment: List<PhoneGpsMeasurement>,
        latest: PhoneGpsMeasurement
    ): Double? {
        if (segment.isEmpty()) return null
        var start = segment.last()
        var traversed = 0.0
        // Walks back from the segment end, summing path length, until 60 m is covered or the
        // segment start is reached; the chord runs from that vertex to latest.
        for (index in segment.lastIndex downTo 1) {
            start = segment[index - 1]
            traversed += displayDistance(start, segment[index])
            if (traversed >= directionWindowMeters) break
        }
        // Local equirectangular approximation: meters per degree of longitude/latitude.
        val meanLatitude = (start.latitude + latest.latitude) * 0.5
        val east = (latest.longitude - start.longitude) * 111_320.0 *
            kotlin.math.cos(Math.toRadians(meanLatitude))
        val north = (latest.latitude - start.latitude) * 110_540.0
        // A chord shorter than 5 m is too short to trust, so the device bearing is used, but only
        // at moving speed.
        if (hypot(east, north) >= directionMinimumChordMeters) {
            return normalizeDegrees(Math.toDegrees(atan2(east, north)))
        }
        val bearing = latest.bearingDegrees
        val speed = latest.speedMetersPerSecond
        if (bearing != null && bearing.isFinite() && speed != null &&
            speed >= movingSpeedMetersPerSecond
        ) return normalizeDegrees(bearing)
        // Returning null leaves the stored heading unchanged.
        return null
    }

    private fun output(
        state: PhoneGpsDisplayMotionState,
        display: PhoneGpsMeasurement?,
        reason: PhoneGpsDisplayReason,
        detail: String,
        displayAccuracyMeters: Double? = display?.accuracyMeters
    ): PhoneGpsDisplaySnapshot {
        // Every output also commits the state, so callers set motionState through this call.
        motionState = state
        lastOutput = PhoneGpsDisplaySnapshot(
            state = state,
            displayMeasurement = display,
            displayAccuracyMeters = displayAccuracyMeters,
            trailSegments = trailSegments.map { it.toList() },
            directionDegrees = directionDegrees,
            reason = reason,
            detail = detail
        )
        return lastOutput
    }

    /**
     * Snapshot with no position, trail or heading, used at construction and on reset.
     */
    private fun waitingOutput(): PhoneGpsDisplaySnapshot = PhoneGpsDisplaySnapshot(
        state = PhoneGpsDisplayMotionState.WAITING,
        displayMeasurement = null,
        displayAccuracyMeters = null,
        trailSegments = emptyList(),
        directionDegrees = null,
        reason = PhoneGpsDisplayReason.WAITING_FIRST_FIX,
        detail = "等待手机 GPS 定位"
    )

    private fun normalizeDegrees(value: Double): Double {
        // Example: -30 gives 330, and 370 gives 10.
        val normalized = value % 360.0
        return if (normalized < 0.0) normalized + 360.0 else normalized
    }
}
