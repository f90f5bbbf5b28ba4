/*
 * Lists three save states: in progress, succeeded and failed.
 */
package cn.elrozo.coach.ui.main

enum class Km3SaveState { SAVING, SAVED, FAILED }
