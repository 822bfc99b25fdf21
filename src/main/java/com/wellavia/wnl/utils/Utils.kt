package com.wellavia.wnl.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.Toast
import androidx.core.content.FileProvider
import com.wellavia.wnl.GApplication
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * 工具类
 *
 */
class Utils {
    companion object {
        /**
         * 下载文件，并安装
         * @param context Context 上下文对象
         * @param downloadUrl String 下载地址
         * @param fileName String 保存的文件名称
         * @param md5 String MD5值
         * @param needTip Boolean 是否安装
         */
        fun toDownload(context: Context, downloadUrl: String, fileName: String, md5: String, needTip: Boolean = true) {
            // installApk wraps this same path with FileProvider, which throws
            // IllegalArgumentException unless the provider's configured paths cover the cache
            // directory.
            val apkPath = context.cacheDir.absolutePath + "/$fileName"
            Toast.makeText(context, "正在后台下载...", Toast.LENGTH_LONG).show()
            // A plain thread lets the call return at once while the download blocks off the
            // caller's thread.
            Thread {
                DownloadFile.getInstance(GApplication.mApplication).downloadFile(downloadUrl, apkPath, md5,
                        {
                            if (it == 200 && needTip) {
                                // The application context is used here, not the caller's, which is
                                // why installApk sets FLAG_ACTIVITY_NEW_TASK.
                                GApplication.mApplication?.let {
                                    this.installApk(apkPath, it)
                                }
                            }
                        }, 3)
            }.start()
        }

        /**
         * 安装APK
         * @param path String APK文件存储路径
         * @param mCtx 上下文对象
         */
        fun installApk(path: String, mCtx: Context) {
            val intent = Intent(Intent.ACTION_VIEW)
            // Starting an activity from a non-activity context requires NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val file = File(path)
            // addFlags is used after the assignment so NEW_TASK is kept; assigning flags again
            // would replace it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) //增加读权限

            //参数2:清单文件中provider节点里面的authorities ; 参数3:共享的文件,即apk文件
            val uri = FileProvider.getUriForFile(mCtx, mCtx.applicationContext.packageName + ".provider", file)
            //添加Uri和类型
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive")
            //使用上下文启动
            mCtx.startActivity(intent)
        }

        /**
         * Base64转文件
         * @param base64Str String Base64字符串
         * @param path String 文件存储路径
         * @return Boolean 是否保存成功
         */
        fun base64ToFile(base64Str: String?, path: String?): Boolean {
            // Malformed Base64 throws IllegalArgumentException, which the catches below do not
            // handle.
            val data = Base64.decode(base64Str, Base64.NO_WRAP)
            for (i in data.indices) {
                if (data[i] < 0) {
                    // For -1, adding 256 gives 255, and toByte() turns 255 back into -1, so every
                    // byte keeps its decoded value.
                    data[i] = (data[i] + 256).toByte()
                }
            }
            var os: FileOutputStream? = null
            var isSuccess = false
            try {
                os = FileOutputStream(path)
                os.write(data)
                os.flush()
                os.close()
                // Set only after write, flush and close all succeed, so any caught failure returns
                // false.
                isSuccess = true
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // This also closes the stream when write throws; closing an already-closed
                // FileOutputStream has no effect.
                try { os?.close() } catch (e: IOException) { }
            }
            return isSuccess
        }

        /**
         * Base64转Bitmap
         * @param base64Str String Base64字符串
         * @return Bitmap 图片Bitmap，不是图片时为null
         */
        fun base64ToBitmap(base64Str: String): Bitmap? {
            // A data URL such as "data:image/png;base64,AAAA" splits into two parts and only the
            // text after the comma is decoded; input with zero or several commas is decoded whole.
            val stringArray = base64Str.split(",")
            val bitmapArray: ByteArray
            // 将字符串转换为byte数组
            bitmapArray = Base64.decode(if (stringArray.size == 2) {
                stringArray[1]
            } else {
                base64Str
            }, Base64.DEFAULT)
            for (i in bitmapArray.indices) {
                if (bitmapArray[i] < 0) {
                    // 调整异常数据
                    bitmapArray[i] = (bitmapArray[i] + 256).toByte()
                }
            }
            // decodeByteArray returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
        }

        /**
         * The WeChat open API of Constants.APP_ID.
         */
        fun wxApi(context: Context): IWXAPI =
            WXAPIFactory.createWXAPI(context, Constants.APP_ID, true).apply { registerApp(Constants.APP_ID) }

        fun dp2px(context: Context, dipValue: Float): Float {
            val m: DisplayMetrics = context.resources.displayMetrics
            // The value is multiplied by the display density and is not rounded, e.g. 10dp at
            // density 2.0 gives 20.0.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, m)
        }

    }
}
