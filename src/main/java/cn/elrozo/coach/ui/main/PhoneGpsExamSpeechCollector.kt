/*
 * Forwards each local speech event into the view model's command channel, so speech is handled in
 * turn with other commands.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.speech.LocalSpeechEvent

import kotlinx.coroutines.flow.FlowCollector

/** 把本地语音事件转发为考试命令。 */
internal class PhoneGpsExamSpeechCollector(
    private val viewModel: PhoneGpsExamViewModel,
) : FlowCollector<LocalSpeechEvent> {
    override suspend fun emit(value: LocalSpeechEvent) {
        viewModel.commands.send(PhoneGpsExamCommand.Speech(value))
    }
}
