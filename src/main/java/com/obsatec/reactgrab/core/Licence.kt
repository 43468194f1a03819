/*
 * Holds a name with its licence, link and a note.
 */
package com.obsatec.reactgrab.core

data class Licence(val name: String, val licence: String, val url: String, val note: String)
