/*
 * Holds one credit record, whose six fields match CREDIT_COLUMNS in order.
 */
package com.obsatec.reactgrab.core

data class Credit(
    val date: String,
    val sourceUrl: String,
    val platform: String,
    val handle: String,
    val title: String,
    val filename: String,
)
