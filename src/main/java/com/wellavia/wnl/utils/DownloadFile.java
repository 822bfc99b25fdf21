/*
 * Fetches a remote file into a local path, resuming from the bytes already on disk, and separately
 * extracts zip archives with progress. downloadFile runs on the caller's thread through sleeps,
 * network polling and a synchronous size request, then enqueues an asynchronous ranged request
 * whose callback writes the file and reports to the listener. Each retry calls downloadFile again
 * with maxRetryTime - 1, so a retry started from the callback repeats the waits on OkHttp's
 * callback thread. unZip reports progress against the total uncompressed size that getZipSize adds
 * up.
 */
package com.wellavia.wnl.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file with HTTP range resume and an optional MD5 check, and unpacks zip archives.
 * OnHttpListener gets a percentage, 200 when done, -100 for a network or size failure, and -200
 * for an error status or a read or write failure once retries run out.
 */
public class DownloadFile {
    private static final String TAG = "GBDownloadFile";
    private Context context;

    private static DownloadFile instance;
    private final OkHttpClient okHttpClient;

    /**
     * The first call fixes the context; later calls return the same instance and ignore their
     * argument.
     */
    public static DownloadFile getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadFile(context);
        }
        return instance;
    }

    /**
     * These timeouts apply only to the ranged download, since getContentLength builds its own
     * client with defaults.
     */
    private DownloadFile(Context context) {
        this.context = context;
        okHttpClient = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();
    }


    /**
     * Called from the caller's thread for early failures and an already-complete file, and from
     * OkHttp's callback thread once the request is enqueued.
     */
    public interface OnHttpListener {
        void onDownloading(int progress);
    }

    /**
     * unZip calls onProgress with a percentage for every buffer written, then finishes with onDone
     * or onError.
     */
    public interface IProgress {
        void onProgress(int progress);

        void onDone();

        void onError(String msg);
    }




    //下载资源
    public void downloadFile(final String srcFileUrl, final String dstFilePath, final String md5, final OnHttpListener listener, final int maxRetryTime) {
        // Blocks the calling thread for at least two seconds, plus up to about 31 more seconds of
        // network polling and a synchronous size request.
        final File file = new File(dstFilePath);
        long downloadedLength = 0;
        if (file.exists()) {
            //当前已下载大小
            downloadedLength = file.length();
        } else {
            File dir = file.getParentFile();
            //创建新目录
            dir.mkdirs();
        }
        Log.i(TAG, "已经下载大小:" + downloadedLength);


        Log.i(TAG, "检测网络start");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //检测网络
        int i = 30;
        // i is checked before it is decremented, so the method gives up on the 32nd failed check,
        // after 31 one-second waits.
        while (!NetworkUtil.checkedNetWork(context)) {
            if (i < 0) {
                Log.e(TAG, "没网络导致下载失败！！！");
                listener.onDownloading(-100);
                return;
            }
            i--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "暂无网络1...");
        }
        Log.i(TAG, "检测网络end");



        //获取文件大小
        int j = 3;
        long contentLength;
        // getContentLength returns 0 on any failure, so up to four requests are made, with
        // 6-second waits between them. An unknown length, which OkHttp reports as -1, is not 0 and
        // ends the loop.
        while (true) {
            contentLength = getContentLength(srcFileUrl);
            Log.i(TAG, "当前下载资源大小:" + contentLength);
            if (contentLength == 0) {
                if (j > 0){
                    j--;
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    Log.e(TAG, "获取当前下载资源大小失败！！！ ");
                    listener.onDownloading(-100);
                    return;
                }
            }else {
                break;
            }
        }
        // Equal lengths mean the local file is taken as complete. The MD5 check, skipped when md5
        // is empty, decides whether to accept it; on a mismatch the file is deleted, so the retry
        // starts from byte 0.
        if (contentLength == downloadedLength) {
            //本地缓存存在目标文件
            if (!TextUtils.isEmpty(md5)){
                if (!md5.equals(MD5.getFileMD5(dstFilePath))){
                    Log.e(TAG, "MD5不对重新下载！！！");
                    file.delete();
                    if (maxRetryTime > 0){
                        Log.i(TAG, "开始重试："+maxRetryTime);
                        downloadFile(srcFileUrl,dstFilePath,md5,listener,maxRetryTime-1);
                    }else {
                        listener.onDownloading(-100);
                    }
                    return;
                }
            }
            listener.onDownloading(200);
            return;
        }




        // The same count-then-check pattern allows five failed checks with four 6-second waits
        // before reporting -100.
        int k = 3;
        while (true) {
            if (NetworkUtil.checkedNetWork(context)) {
                break;
            }
            if (k < 0) {
                Log.i(TAG, "没网络 下载失败！！！");
                listener.onDownloading(-100);
                return;
            }
            k--;
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "暂无网络2...");
        }

        // "bytes=N-" asks for everything from byte N to the end; with nothing on disk, N is 0 and
        // the whole file is requested.
        Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + downloadedLength + "-")   // 设置http断点续传的请求头
                .url(srcFileUrl)
                .build();
        // The callback can only capture effectively final values, and downloadedLength is
        // reassigned above, so copies are taken.
        final long finalDownloadedLength = downloadedLength;
        final long finalContentLength = contentLength;
        // enqueue returns at once, so downloadFile finishes before any bytes arrive; every later
        // listener call comes from OkHttp's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {

            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "下载失败:" + e.getMessage());
                e.printStackTrace();
                if (maxRetryTime > 0){
                    Log.i(TAG, "开始重试："+maxRetryTime);
                    // The retry runs on OkHttp's callback thread, so its sleeps and synchronous
                    // size request block that thread.
                    downloadFile(srcFileUrl,dstFilePath,md5,listener,maxRetryTime-1);
                }else {
                    listener.onDownloading(-100);
                }
            }

            public void onResponse(Call call, Response response) {
                InputStream is = null;
                RandomAccessFile randomAccessFile = null;
                byte[] buff = new byte[2048];
                int len = 0;
                try {
                    is = response.body().byteStream();
                    // 416: the file on disk is longer than the server's, so the retry starts over.
                    if (response.code() == 416) file.delete();
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // A 206 answer holds the bytes after those already on disk, matching the start
                    // of the Range header; a server that ignores the header sends the whole file.
                    final long offset = response.code() == 206 ? finalDownloadedLength : 0;
                    randomAccessFile = new RandomAccessFile(dstFilePath, "rw");
                    // Truncating to the offset drops any bytes past the resume point; for a full
                    // 200 body the file is emptied before it is rewritten from byte 0.
                    randomAccessFile.setLength(offset);
                    randomAccessFile.seek(offset);
                    long sum = 0;
                    while ((len = is.read(buff)) != -1) {
                        randomAccessFile.write(buff, 0, len);
                        sum += len;
                        // Example: an offset of 4,000,000, 1,000,000 bytes received so far and a
                        // total length of 10,000,000 give (5,000,000 / 10,000,000) * 100 = 50.
                        int progress = (int) ((offset + sum) * 1.0f / finalContentLength * 100);

                        listener.onDownloading(progress);
                    }

                    response.body().close();
                    randomAccessFile.close();
                    Log.i(TAG, "下载完成");
                    // MD5.getFileMD5 yields lowercase hex, or null for a missing file, so md5 has
                    // to be lowercase hex to match.
                    if (!TextUtils.isEmpty(md5) && !md5.equals(MD5.getFileMD5(dstFilePath))) {
                        Log.e(TAG, "MD5不对重新下载！！！");
                        file.delete();
                        if (maxRetryTime > 0) {
                            Log.i(TAG, "开始重试：" + maxRetryTime);
                            downloadFile(srcFileUrl, dstFilePath, md5, listener, maxRetryTime - 1);
                        } else {
                            listener.onDownloading(-100);
                        }
                        return;
                    }
                    listener.onDownloading(200);

                } catch (Exception e) {
                    // Error statuses and read or write errors retry; when no retries remain the
                    // listener gets -200 rather than -100.
                    Log.e(TAG, "下载失败1:" + e.getMessage());
                    e.printStackTrace();
                    if (maxRetryTime > 0){
                        Log.i(TAG, "开始重试："+maxRetryTime);
                        downloadFile(srcFileUrl,dstFilePath,md5,listener,maxRetryTime-1);
                    }else {
                        listener.onDownloading(-200);
                    }

                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (randomAccessFile != null)
                            randomAccessFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * 获取网络文件大小
     *
     */
    private long getContentLength(String downloadUrl) {
        // Sends a full GET on a new client with default timeouts and closes the body once its
        // declared length is read. A non-success status or an IOException returns 0, which
        // downloadFile treats as a failed attempt.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                long contentLength = response.body().contentLength();
                response.body().close();

                return contentLength;
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }


    public void unZip(String zipFile, String targetDir, final IProgress progress) {
        if (!new File(zipFile).exists()) {
            progress.onError("zip不存在 " + zipFile);
            return;
        }

        ZipInputStream zipInputStream = null;
        FileOutputStream fout = null;
        long zipSize = getZipSize(zipFile);
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            //没有下一个时为0
            if (zipInputStream.available() == 0) {
                progress.onError("zip错误");
                return;
            }
            Log.i(TAG, "开始解压");

            ZipEntry ze;

            long currentProgress = 0;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (ze.isDirectory()) {
                    // Directory entry names end with '/', which is removed before the directory is
                    // created.
                    entryName = entryName.substring(0, entryName.length() - 1);
                    String completeName = targetDir + File.separator + entryName;
                    File f = new File(completeName);
                    f.mkdirs();
                } else {
                    File targetFile = new File(targetDir + "/" + entryName);
                    // 防止条目路径跳出目标目录
                    String targetRoot = new File(targetDir).getCanonicalPath() + File.separator;
                    if (!targetFile.getCanonicalPath().startsWith(targetRoot)) {
                        throw new IOException("非法zip条目 " + entryName);
                    }
                    if (!targetFile.exists()) {
                        targetFile.getParentFile().mkdirs();
                        targetFile.createNewFile();
                    }
                    fout = new FileOutputStream(targetFile);
                    int curLen;
                    byte[] buffer = new byte[1024];
                    while ((curLen = zipInputStream.read(buffer)) != -1) {
                        currentProgress += curLen;
                        // Example: a total of 1,000,000 bytes with 250,000 written gives 25. If
                        // zipSize is 0, the long division throws ArithmeticException, and the
                        // catch passes it to onError.
                        int progressPercent = (int) (100 * currentProgress / zipSize);
                        progress.onProgress(progressPercent);
                        fout.write(buffer, 0, curLen);
                        fout.flush();
                    }
                    fout.close();
                }
            }
            Log.i(TAG, "解压完成...");
            progress.onDone();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "解压异常=" + e.getMessage());
            progress.onError(e.getMessage());

        } finally {
            try {
                if (zipInputStream != null)
                    zipInputStream.close();
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds the uncompressed sizes listed in the archive's central directory. ZipEntry.getSize
     * gives -1 for an unknown size, and an IOException leaves whatever sum was reached, possibly
     * 0.
     */
    private static long getZipSize(String path) {
        long size = 0;
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(path);
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                size += entry.getSize();
            }
            zipFile.close();

        } catch (IOException e) {
        }
        return size;
    }
}
