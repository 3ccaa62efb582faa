/*
 * Exception type that carries a required, non-null message.
 */
package biz.quataren.push.android.sdk.http

class ApiFailureException(override val message: String) : Exception()
