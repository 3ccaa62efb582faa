/*
 * A functional interface that delivers one value of type T through invoke.
 */
package biz.quataren.push.android.sdk

fun interface Callback<T> {
    operator fun invoke(data: T)
}
