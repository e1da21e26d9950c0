package com.renratia.lifeshop.extensions

/** Layout class from the string resource `current_layout` (phone, or sw600dp for tablets). */
enum class ScreenType {
    /**
     * UNKNOWN covers any current_layout value other than "phone" or "sw600dp".
     */
    TABLET, PHONE, UNKNOWN
}
