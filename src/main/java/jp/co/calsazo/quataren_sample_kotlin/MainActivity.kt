/*
 * Wires a push SDK into a single screen. onCreate inflates the view binding, registers the app
 * code and notification channel, starts the push listener, sets up tracking and asks for
 * notification permission. When the launch came from a push, a dialog shows the message from the
 * push bundle. initializeView then ties a switch to the receive status and a text field and button
 * to user property slot 0, with toasts reporting each status change result. One lazily created SDK
 * instance is shared by all of these steps.
 */
package jp.co.calsazo.quataren_sample_kotlin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import biz.quataren.push.android.sdk.QuataRenPush
import biz.quataren.push.android.sdk.ChangePushStatusListener

import jp.co.calsazo.quataren_sample_kotlin.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Built on first access, which happens in onCreate once the activity can serve as a context,
     * and reused by every later call.
     */
    private val quataRenPush by lazy {
        QuataRenPush.init(this)
    }

    /**
     * lateinit because the binding can only be inflated in onCreate, and reading it before then
     * throws.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ホームＵＲＬを開く
        binding.openWebsiteButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://home.example/site/"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // setPackage limits resolution to that one browser package instead of letting the
            // system pick a handler.
            intent.setPackage("com.android.chrome")

            startActivity(intent)
        }

        // QuataRen プッシュ : quataren_appcode 値をセット
        quataRenPush.setAppInfo("YOUR_QUATAREN_APP_CODE")

        // QUATAREN Push : 通知バーに表示するメッセージ部分を処理する。
        // channel name、channel description の処理
        val channelName = "my_channel_name"
        val channelDescription = "my_channel_description"
        quataRenPush.setNotificationChannel(channelName, channelDescription)

        //
        // quataRen push リスナーサービスの開始。
        //
        // senderId:(QUATAREN_SENDERID)の値
        // smallIcon:プッシュ通知の小アイコンを設定
        // largeIcon:プッシュ通知の大アイコンを設定
        // BannerClassName:MainActivityのクラス
        // appName:アプリ名
        val senderId = "YOUR_SENDER_ID"

        // The launcher icon is passed as both the small and the large icon. This call runs after
        // the app code and channel are set and before tracking and the launch check below.
        quataRenPush.startPush(senderId,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher,
            MainActivity::class.java, getString(R.string.app_name)
        )

        // quataRen push トラッキングの設定
        quataRenPush.trackPushWithActivity(this)

        // 通知許可を要求
        quataRenPush.requestNotificationPermission( this )

        // The dialog appears only when the app was opened from an QuataRen push.
        if (quataRenPush.checkIfStartByQuataRenPush(this)) {
            // Only runs during onCreate, so a push that arrives through onNewIntent shows no
            // dialog.
            printNotificationContents(quataRenPush)
        }

        initializeView(quataRenPush)
    }

    private fun initializeView(push: QuataRenPush) {
        // プッシュ受信ステータスの変更が上手くいったか、受け取るリスナーの作成
        push.addChangePushStatusListener(object: ChangePushStatusListener {
            override fun changeStatusSucceeded(nowStatus: Boolean) {
                val statusText = if (nowStatus) "on" else "off"
                val toast = Toast.makeText(
                    this@MainActivity.applicationContext, "succeeded to change to $statusText",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

            override fun changeStatusFailed(nowStatus: Boolean) {
                val statusText = if (nowStatus) "on" else "off"
                val toast = Toast.makeText(
                    this@MainActivity.applicationContext,
                    "failed to change to $statusText",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        })

        // The saved status is applied before the change listener is attached, so restoring it does
        // not call changePushReceiveStatus.
        binding.pushSwitch.isChecked = push.getPushReceiveStatus()
        // スイッチ
        binding.pushSwitch.setOnCheckedChangeListener { _, isChecked ->
            push.changePushReceiveStatus(isChecked)
        }

        // ユーザ属性を取得して表示
        binding.property1Text.setText(push.getUserProperty(0))

        // ユーザ属性を設定
        binding.property1Button.setOnClickListener {
            // Writes into slot 0, the same slot read into the field above, then synchronizes the
            // properties.
            push.setUserProperty(binding.property1Text.text.toString(), 0)
            push.synchronizeUserProperties()
        }
    }

    // テスト出力
    private fun printNotificationContents(push: QuataRenPush) {
        val bundle = quataRenPush.getBundleFromQuataRenPush(this)
        // A null bundle means there is no push payload, and no dialog is shown.
        if (bundle != null) {
            val message = bundle.getString("message")
            bundle.getString("title")

            val builder = AlertDialog.Builder(this)
            builder.setTitle(message)
            builder.setPositiveButton("OK", null)
            builder.create().show()

            bundle.getString("x")
            bundle.getString("z")
            bundle.getString("w")
            bundle.getString("y")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the newest intent rather
        // than the one that first launched the activity.
        setIntent(intent)
    }

}
