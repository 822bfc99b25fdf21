/*
 * Builds WeChat SDK share requests for a web page, a local image file and a mini program, and
 * hands each one to send(). send() stamps a transaction id and shows a failure toast when sendReq
 * returns false. Thumbnails are PNG bytes from toByteArray(). The web page uses the launcher icon,
 * the image thumbnail is scaled to 100 pixels wide, and the mini program thumbnail comes from a
 * Base64 string shrunk by compressByQuality. Image files reach WeChat as a FileProvider URI from
 * getFileUri.
 */
package com.wellavia.wnl.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.wellavia.wnl.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareUtils{

    companion object {

        // 分享网页，图标加载失败时提示分享失败
        fun toWechatWebPage(mCtx: Context, linkText: String, title: String, desc: String,
                            scene: Int ){
            // The coroutine is launched without a dispatcher, so its body and the later send() run
            // on Dispatchers.Default; only decoding moves to IO and the toast to Main.
            GlobalScope.launch {
                val bmp: Bitmap? = withContext(Dispatchers.IO) {
                    BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher)
                }
                if (bmp == null) {
                    withContext(Dispatchers.Main) {
                        Toast
                            .makeText(mCtx, "分享失败", Toast.LENGTH_SHORT)
                            .apply {
                                show()
                            }
                    }
                    return@launch
                }
                send(mCtx, WXMediaMessage(WXWebpageObject(linkText)).apply {
                    this.title = title
                    description = desc
                    thumbData = bmp.toByteArray()
                }, "webpage", scene)
            }
        }

        // 按FileProvider uri分享图片文件，文件不可用时提示分享失败
        fun toWechat(mCtx: Context, imgPath: String, scene: Int){
            // A null decode does not stop the share: a valid URI still sends the image, just
            // without a thumbnail.
            val bmp = BitmapFactory.decodeFile(imgPath)

            val imageUrl = getFileUri(mCtx, File(imgPath))

            if (!imageUrl.isNullOrEmpty()) {
                send(mCtx, WXMediaMessage(WXImageObject().apply { imagePath = imageUrl }).apply {
                    // Keeps the aspect ratio at THUMB_SIZE wide: a 400x300 image becomes 100 by
                    // 100*300/400 = 75 pixels.
                    thumbData = bmp?.let { Bitmap.createScaledBitmap(it, THUMB_SIZE, THUMB_SIZE * it.height / it.width, true).toByteArray() }
                }, "img", scene)
                return
            }

            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    Toast.makeText(mCtx, "分享失败", Toast.LENGTH_LONG).show()
                }
            }
        }

        private const val THUMB_SIZE = 100

        private fun send(mCtx: Context, message: WXMediaMessage, type: String, scene: Int) {
            val req = SendMessageToWX.Req().apply {
                transaction = buildTransaction(type)
                this.message = message
                this.scene = scene
            }
            if (!Utils.wxApi(mCtx).sendReq(req)) {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(mCtx, "分享失败", Toast.LENGTH_LONG).show()
                }
            }
        }

        fun Bitmap.toByteArray(): ByteArray {
            val baos = ByteArrayOutputStream()
            this.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return baos.toByteArray()
        }

        /**
         * The transaction id is the share type followed by the current millisecond count, or only
         * the count when the type is null.
         */
        private fun buildTransaction(type: String?): String {
            val timestamp = System.currentTimeMillis()
            return if (type == null) {
                timestamp.toString()
            } else {
                "$type$timestamp"
            }
        }

        fun getFileUri(context: Context, file: File?): String? {
            if (file == null || !file.exists())
                return null

            val auth = "com.wellavia.wnl.provider"
            // getUriForFile throws IllegalArgumentException unless this authority matches a
            // FileProvider declared for the app and the file lies under one of its paths.
            val fileUri: Uri = FileProvider.getUriForFile(context, auth, file)
            // Grants WeChat's package read access so that it can open the content URI.
            context.grantUriPermission("com.tencent.mm", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return fileUri.toString()
        }

        /**
         * 通过压缩图片的质量，达到压缩图片大小的目的
         *
         * @param src 源图片
         * @param maxByteSize 允许的最大内存
         * @return 返回符合要求的图片，也有可能还是不符合要求
         */
        fun compressByQuality(src: Bitmap, maxByteSize: Long,
                              recycle: Boolean): Bitmap {
            // If the full-quality JPEG already fits, result stays src and nothing is recycled.
            val baos = ByteArrayOutputStream()
            src.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            var result: Bitmap? = src
            if (baos.size() > maxByteSize) {
                //重置baos
                baos.reset()
                //以最低质量压缩
                src.compress(Bitmap.CompressFormat.JPEG, 0, baos)
                // If even quality 0 is too large, result stays src and the caller gets the
                // original bitmap back.
                if (baos.size() < maxByteSize) {
                    //最低质量能满足要求时，二分查找合适的质量
                    var max = 100
                    var min = 0
                    var compress = 0
                    // This is a binary search over quality 0..100 with a 131072-byte limit. The
                    // first try is 50; if it yields 150000 bytes, max becomes 49 and the next try
                    // is 24. If 24 yields 90000 bytes, min becomes 25 and the next try is 37.
                    while (min < max) {
                        compress = (max + min) / 2
                        baos.reset()
                        src.compress(Bitmap.CompressFormat.JPEG, compress, baos)
                        val size = baos.size().toLong()
                        if (size == maxByteSize) {
                            break
                        } else if (size > maxByteSize) {
                            max = compress - 1
                        } else {
                            min = compress + 1
                        }
                    }
                    // When the last step lowered max, the buffer holds an encoding that is over
                    // the limit, so the bitmap is encoded again at quality min.
                    if (max == compress - 1) {
                        baos.reset()
                        src.compress(Bitmap.CompressFormat.JPEG, min, baos)
                    }
                    // Decoding the chosen bytes gives a new Bitmap distinct from src. A null
                    // decode falls back to src at the return.
                    result = BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, null)
                }
            }
            // src is recycled only when the caller asked for it and a different bitmap is being
            // returned, so the returned bitmap is never recycled.
            if (recycle && result != null && result !== src && !src.isRecycled) {
                src.recycle()
            }
            return result ?: src
        }

        fun shareToWxMiniProgram(mCtx: Context, path: String, miniProgramId: String, webpageUrl: String,
                                  title: String, desc: String, thumbBase64Str: String, type: Int) {
            val thumb = Utils.base64ToBitmap(thumbBase64Str)
            send(mCtx, WXMediaMessage(WXMiniProgramObject().apply {
                this.webpageUrl = webpageUrl
                miniprogramType = type
                userName = miniProgramId
                this.path = path
            }).apply {
                this.title = title
                description = desc
                // The 128 * 1024 limit applies to the JPEG encoding, but thumbData is the PNG
                // output of toByteArray(). A thumbnail that fails to decode leaves thumbData null.
                thumbData = thumb?.let { compressByQuality(it, 128 * 1024, true).toByteArray() }
            }, "miniProgram", SendMessageToWX.Req.WXSceneSession)
        }
    }
}
