package com.mireza.sdk.ui.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A two-button confirmation dialog set up through chained calls; it can't be dismissed without
 * choosing a button.
 */
class CustomDialog(context: Context) {

    /**
     * Every setter below writes to this one builder, so call order only matters when a setter is
     * called twice.
     */
    private val builder = AlertDialog.Builder(context).setCancelable(false)

    fun setTitle(title: String): CustomDialog = apply { builder.setTitle(title) }

    fun setSubtitle(subtitle: String): CustomDialog = apply { builder.setMessage(subtitle) }

    fun setPositiveButton(text: String, onClick: () -> Unit): CustomDialog = apply {
        // The dialog closes after the click, as AlertDialog buttons do by default.
        builder.setPositiveButton(text) { _, _ -> onClick() }
    }

    fun setNegativeButton(text: String, onClick: () -> Unit): CustomDialog = apply {
        builder.setNegativeButton(text) { _, _ -> onClick() }
    }

    /**
     * Each call builds and shows a new dialog from the builder's current settings.
     */
    fun show(): AlertDialog = builder.show()
}
