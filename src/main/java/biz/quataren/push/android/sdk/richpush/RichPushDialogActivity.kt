/*
 * Shows a rich push as a dialog-style activity: a title, a WebView loading the content URL, and
 * buttons that open the URL in a browser or close. Callers build the launch Intent with getIntent,
 * which stores the notification content and a lock-screen flag that onCreate reads back before
 * building the views. When attached while the screen is off or locked, it raises itself above the
 * keyguard. When opened for the lock screen, a timer finishes it after a minute unless the
 * activity stops first.
 */
package biz.quataren.push.android.sdk.richpush

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import biz.quataren.push.android.sdk.R
import biz.quataren.push.android.sdk.addPushNotificationContent
import biz.quataren.push.android.sdk.getPushNotificationContent
import biz.quataren.push.android.sdk.utils.browserIntent
import biz.quataren.push.android.sdk.utils.getKeyguardManager
import biz.quataren.push.android.sdk.utils.getNotificationManager
import biz.quataren.push.android.sdk.utils.isOnLockScreen
import biz.quataren.push.android.sdk.utils.isScreenOff
import biz.quataren.push.android.sdk.utils.QuataRenPushUtils
import biz.quataren.push.android.sdk.utils.Logger

import java.util.Timer
import java.util.TimerTask

/**
 * Lifetime of a lock-screen dialog in milliseconds: 60 * 1000 = 60000, one minute.
 */
private const val ACTIVITY_LIFE_TIME = 60 * 1000L

internal class RichPushDialogActivity : Activity() {

    /**
     * Set from the launching Intent in onCreate; later methods assert it and its contentURL with
     * !!, so the Intent must carry content with a URL.
     */
    private var notificationContent: QuatarenPushNotificationContent? = null
    /**
     * Taken from the OPEN_ON_LOCK_SCREEN extra, false when absent; it alone decides whether
     * onResume arms the finish timer.
     */
    private var openedOnLockScreen = false
    private var timerToFinish: Timer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationContent = intent.getPushNotificationContent()
        openedOnLockScreen = intent.getBooleanExtra(OPEN_ON_LOCK_SCREEN, false)
        Logger.debug("${this::class.simpleName} is opened. Screen is off: $openedOnLockScreen")
        // Passing zero for both animations makes the activity appear with no transition.
        disablePendingTransition()
        setContentView(R.layout.biz_quataren_push_android_sdk_activity_dialog_rich_push)
        initViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the device's state at attach time, not the Intent flag, so the window setup follows
        // whether the screen is actually off or locked.
        if (isScreenOff() || isOnLockScreen()) {
            setShowAtLockScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        if (openedOnLockScreen) {
            // The TimerTask runs on the Timer's own thread, so finish is posted back to the UI
            // thread. A timer left from an earlier resume is canceled first.
            timerToFinish?.cancel()
            timerToFinish = Timer().apply {
                schedule(object: TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            finish()
                        }
                    }
                }, ACTIVITY_LIFE_TIME)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A dialog that leaves the foreground before the minute is up is not finished by the
        // timer; the next onResume arms a new one.
        timerToFinish?.cancel()
    }

    /**
     * Keeps the screen on and shows the dialog above the lock screen.
     */
    private fun setShowAtLockScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // API 27 and later use the activity methods; older releases set the matching window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        // From API 26 the keyguard is asked to dismiss with no callback; earlier releases use
        // FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getKeyguardManager().requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }

    private fun disablePendingTransition() {
        overridePendingTransition(0, 0)
    }

    private fun initViews() {
        setDialogTitle()
        setupWebView()
        setupShowButton()
        setupDismissButton()
    }

    private fun setupDismissButton() {
        findViewById<Button>(R.id.biz_quataren_push_android_sdk_rich_push_dialog_dismiss_button)
            .apply {
                setOnClickListener {
                    pressedDismissButton()
                }
            }
    }

    private fun setDialogTitle() {
        findViewById<TextView>(R.id.biz_quataren_push_android_sdk_rich_push_dialog_title)
            .apply { text = dialogTitle() }
    }

    private fun setupWebView() {
        findViewById<WebView>(R.id.biz_quataren_push_android_sdk_rich_push_dialog_webview)?.run {
            setBackgroundColor(Color.WHITE)
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            settings.apply {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
            }
            // Throws if the content or its contentURL is null.
            loadUrl(notificationContent!!.contentURL!!)
        }
    }

    private fun setupShowButton() {
        findViewById<Button>(R.id.biz_quataren_push_android_sdk_rich_push_dialog_show_button)
            .apply {
                setOnClickListener {
                    pressedShowButton()
                }
            }
    }

    private fun dialogTitle(): String {
        return if (notificationContent!!.hasTitle()) {
            notificationContent!!.title!!
        } else {
            // Falls back to the app name from QuataRenPushUtils, or to an empty string when that
            // is null.
            QuataRenPushUtils.getPushAppName(applicationContext) ?: ""
        }
    }
    /**
     * Clears the notification by its pushID, opens the URL outside the app, then closes the
     * dialog.
     */
    private fun pressedShowButton() {
        cancelNotification()
        startBrowser()
        finish()
    }

    private fun pressedDismissButton() {
        finish()
    }

    private fun startBrowser() {
        startActivity(browserIntent(notificationContent!!.contentURL!!))
    }
    private fun cancelNotification() {
        getNotificationManager().cancel(notificationContent!!.pushID)
    }

    companion object {
        private const val OPEN_ON_LOCK_SCREEN = "open_on_lock_screen"
        /**
         * Starts from the application context, so FLAG_ACTIVITY_NEW_TASK is needed. NO_HISTORY and
         * EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the recent apps list.
         * MULTIPLE_TASK lets separate launches open their own tasks. The lock-screen flag defaults
         * to false.
         */
        fun getIntent(context: Context, notificationContent: QuatarenPushNotificationContent, openOnLockScreen: Boolean = false): Intent =
            Intent(context.applicationContext, RichPushDialogActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                addPushNotificationContent(notificationContent)
                putExtra(OPEN_ON_LOCK_SCREEN, openOnLockScreen)
            }
    }
}
