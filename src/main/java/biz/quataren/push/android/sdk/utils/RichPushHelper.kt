/*
 * Loads bitmaps for rich push content, either the first frame of a video or a downloaded image.
 * Apart from a cached thumbnail, each call starts a new thread and calls its callback on that
 * thread, passing null on failure. An LruCache of five entries keyed by URL is shared by both
 * methods: thumbnails are added to it, while downloadImage only reads it.
 */
package biz.quataren.push.android.sdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap

/**
 * リッチPush対応のために必要なクラス
 *
 * サムネイル画像やDLした画像のキャッシュなどリッチPush対応に必要な機能を提供
 */
object RichPushHelper {

    // メモリキャッシュ用
    private val cache = LruCache<String, Bitmap>(5)

    /**
     * On a cache hit, whenDone runs synchronously on the caller's thread before this returns;
     * otherwise it runs later on the new thread.
     */
    fun getVideoThumbnail(videoUrl: String, whenDone: (Bitmap?) -> Unit) {
        cache.get(videoUrl)?.let {
            whenDone(it)
            return
        }

        Thread {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                // The header map is empty, so the source is opened with no extra request headers.
                mediaMetadataRetriever.setDataSource(videoUrl, HashMap())

                // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of the
                // video; a null result is passed on without being cached.
                mediaMetadataRetriever.getFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ).also {
                    // 取得したBitmapをキャッシュする
                    if (it != null) {
                        cache.put(videoUrl, it)
                    }
                    whenDone(it)
                }
            } catch (e: Exception) {
                // A source that can't be opened or read fails here. release runs in every case.
                Logger.warn("Thumbnail creation failed", e)
                whenDone(null)
            } finally {
                mediaMetadataRetriever.release()
            }
        }.start()
    }

    fun downloadImage(url: String, whenDone: (Bitmap?) -> Unit) {
        Thread {
            // The cache is checked on the new thread, so even a hit is delivered asynchronously.
            cache.get(url)?.let {
                whenDone(it)
                return@Thread
            }
            try {
                val inputStream = URL(url).openStream()
                // decodeStream gives null for undecodable data. Downloaded images are never put
                // into the cache. The stream is closed once it is decoded.
                return@Thread whenDone(inputStream.use { BitmapFactory.decodeStream(it) })
            } catch (e: MalformedURLException) {
                Logger.warn("Invalid image URL: $url", e)
            } catch (e: IOException) {
                Logger.warn("Failed to download image from URL: $url", e)
            }
            // This point is reached only after one of the caught exceptions.
            whenDone(null)
        }.start()
    }

}
