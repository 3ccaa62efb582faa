/*
 * Callbacks from the update dialog for a store button tap and for dismissal.
 */
package biz.quataren.push.android.sdk.forceupdate

interface UpdateDialogActionListener {
    fun onNavigationToStore()
    fun onDismiss()
}
