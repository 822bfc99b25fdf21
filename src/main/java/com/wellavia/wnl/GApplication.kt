/*
 * Keeps a static handle to the application and starts X5 web SDK setup at launch, but only once
 * the policy agreement preference is set.
 */
package com.wellavia.wnl

import android.app.Application
import android.os.Build
import android.util.Log
import com.wellavia.wnl.utils.PreferenceHelper
import com.wellavia.wnl.utils.PreferenceHelper.agreePolicy
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView

class GApplication : Application() {

    companion object {
        /**
         * Null until onCreate runs, so callers must not read it before the application is created.
         */
        var mApplication: Application? = null
    }

    override fun onCreate() {
        super.onCreate()
        mApplication = this

        if (PreferenceHelper.instance().agreePolicy) {
            initSdks()
        }
    }

    private fun initSdks() {
        QbSdk.setDownloadWithoutWifi(true); // 设置非Wi-Fi网络环境下进行内核下载
        // x5内核初始化接口
        QbSdk.initX5Environment(applicationContext, InitSdksCallback())

        // Application.getProcessName exists only from API 28, which is why the suffix is set
        // behind this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix(Application.getProcessName())
        }

        Log.i("gmap", "Application onCreate")
    }
}
