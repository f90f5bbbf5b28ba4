/*
 * Millisecond wall-clock source that delegates each invocation to System.currentTimeMillis.
 */
package cn.elrozo.coach.ui.main

private object Km3CollectionViewModelClock : Function0<Long> by System::currentTimeMillis
