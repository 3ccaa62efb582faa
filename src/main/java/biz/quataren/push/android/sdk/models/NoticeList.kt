/*
 * Pairs a mutable list of Notice values with a LastKey that may be null.
 */
package biz.quataren.push.android.sdk.models

data class NoticeList(
    val data: MutableList<Notice>,
    val lastKey: LastKey?
)
