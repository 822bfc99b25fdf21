/*
 * Shows an app-update prompt as a dialog fragment and, on request, downloads the new package and
 * hands it to the installer. The constructor values (download link, checksum, size, version,
 * message and force flag) drive both the dialog text and the download. Tapping the confirm button
 * swaps the tip layout for a progress row and starts a background download; its status callback
 * updates progress, installs and dismisses on success, or restores the tip layout on failure. The
 * companion function asks the server for version data and reports the result as a string.
 */
package com.wellavia.wnl.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.wellavia.wnl.GApplication
import com.wellavia.wnl.R
import com.wellavia.wnl.net.AppVersionRequest
import com.wellavia.wnl.net.AppVersionResponse
import com.wellavia.wnl.net.Net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateTip(
    var downurl: String = "",
    var md5: String = "",
    var size: Int = 0,
    var version: Int = 0,
    val msg: String? = null,
    val isForce: Boolean = false,
) :
    DialogFragment() {
    /**
     * These view fields are filled in onCreateDialog and later read with !!, so they must not be
     * used before the dialog is created.
     */
    var tipView: RelativeLayout? = null
    var sureBtn: TextView? = null
    var pbll: LinearLayout? = null
    var pb: ProgressBar? = null
    var pbnumber: TextView? = null
    /**
     * Kept as a field so that repeated cancel taps reuse one timer, and cancelled in onDestroy so
     * that onFinish does not call dismiss on a destroyed fragment.
     */
    private var countDown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored dialog holds none of its values; the activity's start checks the version again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDown?.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // A forced update cannot be closed with back or an outside tap; the only way out is the
        // cancel button's countdown.
        setCancelable(!isForce)
        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.update_tip, null)
        tipView = view.findViewById(R.id.tipView)
        pb = view.findViewById(R.id.pb)
        pbnumber = view.findViewById(R.id.pbnumber)
        pbll = view.findViewById(R.id.pbll)
        // The progress row stays hidden until a download starts.
        pbll!!.visibility = View.GONE
        // With no message given, the default text embeds size followed by "M", so size 25 reads as
        // 25 M.
        view.findViewById<TextView>(R.id.msg).text =
            msg
                ?: ("发现新版本，纠正了一些错误，软件包大小${size} M，强烈建议进行升级！")
        val cancelBtn = view.findViewById<TextView>(R.id.cancel)
        cancelBtn.setOnClickListener {
            //弃用升级
            if (isForce) {
                // When forced, cancelling does not close at once: a 10-second timer ticks each
                // second, and the label shows the whole seconds left plus one, so 9999 ms left
                // reads "10秒后关闭". The dialog closes only when the timer finishes; another tap
                // keeps the running timer.
                countDown = countDown ?: object : CountDownTimer(10 * 1000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        cancelBtn.post {
                            cancelBtn.text = "${millisUntilFinished / 1000 + 1}秒后关闭"
                        }
                    }

                    override fun onFinish() {
                        activity?.runOnUiThread {
                            dismiss()
                        }
                    }
                }.start()
            } else {
                dismiss()
            }
        }
        sureBtn = view.findViewById(R.id.sure)
        // Starting the download also makes the dialog non-cancelable and switches the layout, so
        // the user cannot close it while the file is loading.
        sureBtn!!.setOnClickListener {
            //去升级
            //开启升级程序
            toDown()
            setCancelable(false)
            tipView!!.visibility = View.GONE
            pbll!!.visibility = View.VISIBLE
        }
        builder.setView(view)
        return builder.create()
    }

    /**
     * 在线更新
     * 下载路径：应用缓存目录/V版本号.apk
     */
    private fun toDown() {
        // The target file is named after the version, so version 12 gives <cacheDir>/V12.apk; the
        // same path is later passed to the installer.
        val path = (activity?.cacheDir?.absolutePath) + "/V$version.apk"
        // The download runs off the main thread, so every view change in its callback goes through
        // runOnUiThread.
        Thread {
            run {
                val downloadFile = DownloadFile.getInstance(GApplication.mApplication)
                downloadFile.downloadFile(downurl, path, md5, {
                    // The status is 200 when the download finishes and 1 to 99 for progress
                    // percent; the when ignores any other value, such as 0 or 100.
                    when (it) {
                        // The app-level context is used for the install, so it does not depend on
                        // this fragment still being attached.
                        200 -> {
                            //下载完成
                            GApplication.mApplication?.also { context ->
                                Utils.installApk(path, context)
                            }
                            activity?.runOnUiThread {
                                dismiss()
                            }
                        }

                        in 1..99 -> {
                            //下载进度回调，负数为下载失败
                            activity?.runOnUiThread {
                                pb!!.setProgress(it)
                                pbnumber!!.text = "$it%"
                            }
                        }
                    }
                    if (it == -100) {
                        activity?.runOnUiThread {
                            sureBtn!!.text = "重试更新"
                            tipView!!.visibility = View.VISIBLE
                            pbll!!.visibility = View.GONE
                            Toast.makeText(this.activity, "下载失败，请重试！", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }, 3)
            }
        }.start()
    }

    companion object {
        /**
         * The callback receives the response's data string only when the HTTP call succeeds, the
         * body is present and its code is 0. A null body, null data, a non-zero code, an HTTP
         * error or a network failure all yield an empty string.
         */
        fun fetchAppVersion(callback: (String) -> Unit) {
            Net.apiService
                .fetchVersion(AppVersionRequest(116, "com.wellavia.wnl"))
                .enqueue(object : Callback<AppVersionResponse> {
                    override fun onResponse(
                        call: Call<AppVersionResponse>,
                        response: Response<AppVersionResponse>,
                    ) {
                        if (response.isSuccessful) {
                            response.body()?.takeIf { it.code == 0 }?.also {
                                callback.invoke(it.data ?: "")
                            } ?: callback.invoke("")
                        } else {
                            callback.invoke("")
                        }
                    }

                    override fun onFailure(call: Call<AppVersionResponse>, t: Throwable) {
                        callback.invoke("")
                    }
                })
        }
    }
}
