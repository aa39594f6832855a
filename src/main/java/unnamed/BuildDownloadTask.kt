package unnamed

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

/**
 * Downloads the offline build (a zip with index.html) that the remote settings name and unpacks it
 * into files/offline_build; then sets "build_available", so AdController.getAppUrl starts from it.
 */
class BuildDownloadTask(context: Context) {
    private val appContext = context.applicationContext
    private var progressListener: ((Long, Long) -> Unit)? = null

    @Volatile
    private var call: Call? = null

    @Volatile
    private var cancelled = false

    /** [listener] gets (downloaded bytes, total bytes or -1 when unknown) on the download thread. */
    fun setProgressListener(listener: (downloadedBytes: Long, totalBytes: Long) -> Unit) {
        progressListener = listener
    }

    /** Stops a running download; [download] then throws and leaves the previous build in place. */
    fun cancel() {
        cancelled = true
        call?.cancel()
    }

    suspend fun download() = withContext(Dispatchers.IO) {
        val url = Prefs.getString(URL_KEY, null) ?: throw IOException("No build package in the remote settings")
        val zip = File(appContext.cacheDir, "offline_build.zip")
        val call = HttpClientProvider.getClient().newCall(Request.Builder().url(url).build())
        this@BuildDownloadTask.call = call
        if (cancelled) call.cancel()
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("Build download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Build download failed: no body")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                zip.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        progressListener?.invoke(done, total)
                    }
                }
            }
        }
        val target = File(appContext.filesDir, "offline_build")
        target.deleteRecursively()
        unzip(zip, target)
        zip.delete()
        Prefs.putBoolean("build_available", true)
        AdLogger.log("[BuildDownloadTask] Offline build ready")
    }

    private fun unzip(zip: File, dir: File) {
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val file = File(dir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    private companion object {
        /** Remote setting with the build package's URL. */
        const val URL_KEY = "build_package_url"
    }
}
