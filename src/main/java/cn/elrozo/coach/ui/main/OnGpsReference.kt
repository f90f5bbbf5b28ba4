/*
 * Exposes PhoneGpsExamViewModel.onGps as a one-argument function bound to a given receiver, so it
 * can be passed wherever a snapshot callback is expected.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 [PhoneGpsExamViewModel.onGps] 的函数引用，把适配器快照转交给视图模型。
 */
internal class OnGpsReference(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ PhoneGpsExamViewModel::class.java,
    /* name = */ "onGps",
    /* signature = */ "onGps(Lcn/elrozo/coach/location/PhoneGpsAdapterSnapshot;)V",
    /* flags = */ 0
), Function1<PhoneGpsAdapterSnapshot, Unit> {
    /**
     * The receiver is cast on every call, so a non-view-model receiver fails here, not at
     * construction.
     */
    override fun invoke(p1: PhoneGpsAdapterSnapshot) = (receiver as PhoneGpsExamViewModel).onGps(p1)
}
