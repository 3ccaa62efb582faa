/*
 * Names the two HTTP verbs; each constant's name becomes the connection's request method.
 */
package biz.quataren.push.android.sdk.http

/**
 * HTTPリクエストメソッドを定義する列挙型。
 */
internal enum class RequestMethod {
    GET, POST
}
