package model

/** An item a map overlay can list by id and name; [isGroup] marks a folder of items. */
class OverlayItem(val id: Long, val name: String, val isGroup: Boolean)
