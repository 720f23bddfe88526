/*
 * Holds one selectable prayer chip's id, label and optional API value.
 */
package dev.cyvinex.salahtime.ui.home

internal data class SalahChip(val id: String, val label: String, val apiValue: String?)
