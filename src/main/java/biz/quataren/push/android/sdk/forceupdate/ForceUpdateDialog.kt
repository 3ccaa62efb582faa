/*
 * Shows an update prompt that opens the store link from the given UpdateData when its positive
 * button is tapped. Optional updates also get a close button, while mandatory ones cannot be
 * cancelled and stay open. The listener hears about store navigation and about any dismissal.
 */
package biz.quataren.push.android.sdk.forceupdate

import android.app.Activity
import android.app.AlertDialog
import biz.quataren.push.android.sdk.utils.openInStore

fun Activity.showForceUpdateDialog(
    updateData: UpdateData,
    listener: UpdateDialogActionListener?
) {
    var dialogBuilder = AlertDialog.Builder(this)
        .setTitle("新しいバージョンが公開されています")
        .setMessage("Google Playで、アプリをアップデートしてください。")
    if (updateData.isOptional) {
        dialogBuilder.setNegativeButton("閉じる") { di, _ -> di.dismiss() }
    }
    dialogBuilder.setPositiveButton("ストアへ移動") {_, _ ->
        listener?.onNavigationToStore()
        openInStore(updateData.storeUrl)
    }
    val alertDialog = dialogBuilder.create().apply {
        setOnDismissListener {
            listener?.onDismiss()
        }
    }
    if (!updateData.isOptional) {
        alertDialog.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            // Keep the dialog open when the store button is tapped.
            setOnShowListener {
                // This runs in the show listener because getButton has no button until the dialog
                // is shown. Replacing the builder's click handler skips its auto-dismiss, and the
                // callback still fires once per tap.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    listener?.onNavigationToStore()
                    this@showForceUpdateDialog.openInStore(updateData.storeUrl)
                }
            }
        }
    }
    alertDialog.show()
}
