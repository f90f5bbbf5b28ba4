/*
 * Lists thirteen route categories as plain enum constants that carry no data of their own.
 */
package cn.elrozo.coach.ui.main

enum class RouteKind { Dashboard, List, Detail, Form, Settings, Road, Device, Web, Poster, Scan, Static, Update, Skipped }
