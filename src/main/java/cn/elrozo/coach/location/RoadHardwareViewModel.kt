/*
 * Keeps one RoadHardwareController alive across configuration changes and closes it when the
 * ViewModel is cleared.
 */
package cn.elrozo.coach.location

import android.app.Application

import androidx.lifecycle.AndroidViewModel

class RoadHardwareViewModel(application: Application) : AndroidViewModel(application) {
    val controller = RoadHardwareController(application)

    override fun onCleared() {
        controller.close()
    }
}
