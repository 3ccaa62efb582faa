package biz.quataren.push.android.sdk.http

/**
 * One query parameter of a GET request; DefaultHttpClient encodes both parts.
 */
internal data class URLParam(val key: String, val value: String)
