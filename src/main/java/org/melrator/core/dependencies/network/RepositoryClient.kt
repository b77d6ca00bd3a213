package org.melrator.core.dependencies.network

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Fetches files from Maven repositories: `file:` urls and local paths are read from disk, https
 * urls are fetched with a GET, sending HTTP Basic credentials when the repository has a username.
 * One instance can be shared by any number of coroutines.
 */
class RepositoryClient {
    sealed class FetchResult {
        /** The caller closes [stream]. A [contentLength] of -1 means the length is unknown. */
        class Success(val stream: InputStream, val contentLength: Long) : FetchResult()

        /** A missing file, or HTTP 404. */
        data object NotFound : FetchResult()

        /** Any other failure, such as another HTTP status or an I/O error. */
        data class Error(val message: String, val cause: Throwable? = null) : FetchResult()
    }

    /**
     * Built on first use, so an instance that only reads local files never creates a client.
     * NORMAL redirects never go from https to http.
     */
    private val httpClient: HttpClient by lazy {
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build()
    }

    /** Fetches [path] relative to the repository url. */
    suspend fun fetchFile(repo: MavenRepository, path: String): FetchResult =
        fetch("${repo.url}${if (repo.url.endsWith("/")) "" else "/"}$path", repo)

    /** Fetches an absolute [url]; [repo] is only used for its credentials. */
    suspend fun fetch(url: String, repo: MavenRepository?): FetchResult = withContext(Dispatchers.IO) {
        try {
            // Anything not starting with https: or http: is a file: url or a plain path; a
            // relative path resolves against the working directory.
            if (!url.startsWith("https:") && !url.startsWith("http:")) {
                val file = getLocalFile(url)
                // A directory and a missing path both give NotFound.
                return@withContext if (file.isFile) FetchResult.Success(FileInputStream(file), file.length()) else FetchResult.NotFound
            }
            // The 60 s timeout bounds the wait for the response; the 30 s connect timeout is set
            // on the client.
            val request = HttpRequest.newBuilder(URI(url)).GET().timeout(Duration.ofSeconds(60))
            // A null password sends an empty one: user "u" encodes "u:". Bytes are UTF-8.
            repo?.username?.let { user ->
                val token = Base64.getEncoder().encodeToString("$user:${repo.password ?: ""}".toByteArray())
                request.header("Authorization", "Basic $token")
            }
            val response = httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofInputStream()).await()
            // Any 2xx is success; a missing Content-Length gives -1.
            when (val status = response.statusCode()) {
                in 200..299 -> FetchResult.Success(response.body(), response.headers().firstValueAsLong("Content-Length").orElse(-1))
                else -> {
                    // No caller receives this body, so its stream is closed here.
                    response.body().close()
                    if (status == 404) FetchResult.NotFound else FetchResult.Error("HTTP $status for $url")
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates; the catch below would otherwise turn it
            // into an Error.
            throw e
        } catch (e: Exception) {
            // With no message, toString still names the exception class.
            FetchResult.Error(e.message ?: e.toString(), e)
        }
    }

    /** The local file or directory a `file:` url (or a plain path) points to. */
    fun getLocalFile(url: String): File = if (url.startsWith("file:")) File(URI(url)) else File(url)
}
