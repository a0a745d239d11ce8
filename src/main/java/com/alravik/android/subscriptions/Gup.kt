/*
 * Talks to GUP in two ways: sign-in pages opened in the browser, whose redirect back through the
 * app's custom scheme is matched to the listener waiting for it, and form POSTs for the user,
 * subscriptions, events and logout. URLs, scheme and session keys live in this object's fields
 * after initialize, and the keys change on a successful sign-in and on logout. Every POST runs on
 * a new thread and delivers its answer or failure on the main looper; without a configured base
 * URL it fails at once instead.
 */
package com.alravik.android.subscriptions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alravik.android.content.ContentRetrievalListener
import com.alravik.android.content.gup.GupContent
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.GupStatus
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * The GUP client: sign-in pages in the browser, and the user and subscription calls. Requests run
 * on a background thread and report on the main looper.
 */
object Gup {
    private const val REDIRECT_HOST = "gup"
    private const val TIMEOUT_MILLIS = 15000

    /**
     * Null until initialize; launchPage and post fail immediately while their base URL is null.
     */
    private var loginBaseUrl: String? = null
    private var userBaseUrl: String? = null
    private var customScheme: String? = null
    private var llSessionKey: String? = null
    private var sessionKey: String? = null
    private var anonymousId: String? = null

    /**
     * The listener of the sign-in page last opened, waiting for its redirect.
     */
    private var pendingListener: GupListener? = null

    /**
     * Keeps the URLs and keys. With stored keys the user is fetched again and handed to onUser.
     */
    fun initialize(context: Context, loginBaseUrl: String, userBaseUrl: String, customScheme: String?,
                   llSessionKey: String?, sessionKey: String?, anonymousId: String?,
                   onUser: (GupUser, String) -> Unit) {
        this.loginBaseUrl = loginBaseUrl
        this.userBaseUrl = userBaseUrl
        this.customScheme = customScheme
        this.llSessionKey = llSessionKey
        this.sessionKey = sessionKey
        this.anonymousId = anonymousId
        // Only a stored key triggers a fetch; with neither key nothing is sent. Just success
        // reaches onUser, and errors and the other callbacks are dropped.
        if (llSessionKey != null || sessionKey != null) {
            requestUserData(llSessionKey, sessionKey, anonymousId, object : GupListener {
                override fun onSuccess(user: GupUser, jsonUser: String) = onUser(user, jsonUser)
                override fun onAuthenticated(llSessionKey: String?, sessionKey: String?) {}
                override fun onCancel() {}
                override fun onError(failOpen: Boolean, isNetworkError: Boolean) {}
            })
        }
    }

    fun launchLogin(context: Context, llSessionKey: String?, sessionKey: String?, anonymousId: String?,
                    listener: GupListener, qsps: String?) {
        launchPage(context, "login", listener, anonymousId, qsps)
    }

    fun launchCreateAccount(context: Context, listener: GupListener, anonymousId: String?, qsps: String?) {
        launchPage(context, "create-account", listener, anonymousId, qsps)
    }

    fun launchActivateAccess(context: Context, listener: GupListener, anonymousId: String?, qsps: String?) {
        launchPage(context, "activate-access", listener, anonymousId, qsps)
    }

    /**
     * Opens a GUP page in the browser. Its form redirects to customScheme://gup/success, /error or
     * /cancel, which the app hands to handleCustomTabsPath.
     */
    private fun launchPage(context: Context, page: String, listener: GupListener, anonymousId: String?, qsps: String?) {
        // Without a login URL the listener gets onError(false, false) and the waiting listener is
        // left as it was.
        val base = loginBaseUrl ?: return listener.onError(false, false)
        // Replaces any earlier waiting listener, which then never hears an outcome.
        pendingListener = listener
        // page is appended directly to the base, so loginBaseUrl must end in its own separator.
        val uri = Uri.parse(base + page).buildUpon()
            .appendQueryParameter("redirect", "$customScheme://$REDIRECT_HOST")
        anonymousId?.let { uri.appendQueryParameter("anonymousId", it) }
        // Extra query text is joined with & after stripping its leading ? or & characters: qsps
        // "?a=1" becomes "&a=1" after the redirect parameter.
        val url = uri.build().toString() + (qsps?.let { "&" + it.trimStart('?', '&') } ?: "")
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * True for the redirect of the sign-in page last opened, which this call then completes.
     */
    fun handleCustomTabsPath(path: String): Boolean {
        val uri = Uri.parse(path)
        // Scheme and host are checked before the listener, so an unrelated link leaves the waiting
        // listener in place.
        if (customScheme == null || uri.scheme != customScheme || uri.host != REDIRECT_HOST) {
            return false
        }
        val listener = pendingListener ?: return false
        // Cleared before dispatch, so a repeated redirect returns false and each listener
        // completes once.
        pendingListener = null
        when (uri.path) {
            "/success" -> {
                llSessionKey = uri.getQueryParameter("llSessionKey")
                sessionKey = uri.getQueryParameter("sessionKey")
                listener.onAuthenticated(llSessionKey, sessionKey)
                // The listener hears onAuthenticated first, then later onSuccess or onError from
                // the user request; missing query keys are stored as null.
                requestUserData(llSessionKey, sessionKey, anonymousId, listener)
            }
            "/cancel" -> listener.onCancel()
            else -> listener.onError(false, false)
        }
        return true
    }

    /**
     * A refused session reports onError(false, false); a server error or an unreachable server
     * fails open.
     */
    fun requestUserData(llSessionKey: String?, sessionKey: String?, anonymousId: String?, listener: GupListener) {
        // Only a 200 whose body parses is a user; a 200 whose body does not parse falls through to
        // the fail-open branch.
        post(userBaseUrl, "user", mapOf("llSessionKey" to llSessionKey, "sessionKey" to sessionKey, "anonymousId" to anonymousId),
            { code, body ->
                val user = if (code == HttpURLConnection.HTTP_OK) GupContent.deserializeGupUser(body.byteInputStream()) else null
                // Worked cases: 401 gives onError(false, false), 500 gives onError(true, false),
                // an IOException gives onError(true, true), and a missing base URL, reported as
                // IllegalStateException, gives onError(false, false).
                when {
                    user != null -> listener.onSuccess(user, body)
                    code == HttpURLConnection.HTTP_UNAUTHORIZED -> listener.onError(false, false)
                    else -> listener.onError(true, false)
                }
            },
            { e -> listener.onError(e is IOException, e is IOException) })
    }

    /**
     * Sends a purchase's receipt so that GUP records the subscription on the user.
     */
    fun updateSubscription(llSessionKey: String?, sessionKey: String?, transactionId: String, receiptData: String,
                           listener: ContentRetrievalListener<in GupStatus>) {
        // Every HTTP code, errors included, reaches onResponse through statusTo; only transport
        // failures or a missing URL reach onError.
        post(userBaseUrl, "subscription", mapOf("llSessionKey" to llSessionKey, "sessionKey" to sessionKey,
            "transactionId" to transactionId, "receipt" to receiptData), statusTo(listener), listener::onError)
    }

    fun validatePurchase(receiptData: String, orderId: String, listener: ContentRetrievalListener<in GupStatus>) {
        post(userBaseUrl, "validate", mapOf("receipt" to receiptData, "orderId" to orderId), statusTo(listener), listener::onError)
    }

    fun postAccountCreatedEvent(guid: String) = postEvent("account_created", guid)

    fun postSubscribeEvent(guid: String) = postEvent("subscribe", guid)

    private fun postEvent(type: String, guid: String) {
        // Fire and forget: the answer and any failure are ignored.
        post(userBaseUrl, "event", mapOf("type" to type, "guid" to guid), { _, _ -> }, {})
    }

    /**
     * Ends the session of the stored keys at GUP.
     */
    fun gupLogout() {
        // The form is built from the current keys before they are cleared below, so the request
        // still carries them.
        post(loginBaseUrl, "logout", mapOf("llSessionKey" to llSessionKey, "sessionKey" to sessionKey), { _, _ -> }, {})
        llSessionKey = null
        sessionKey = null
    }

    private fun statusTo(listener: ContentRetrievalListener<in GupStatus>): (Int, String) -> Unit =
        { code, _ -> listener.onResponse(GupStatus(code)) }

    /**
     * Posts the form on a background thread; the answer or the failure comes on the main looper.
     * Without GUP's URLs (registration inactive) it fails at once.
     */
    private fun post(baseUrl: String?, path: String, form: Map<String, String?>,
                     onAnswer: (Int, String) -> Unit, onFailure: (Exception) -> Unit) {
        // Created per call; posting to it from the worker thread runs the callbacks on the main
        // thread.
        val main = Handler(Looper.getMainLooper())
        if (baseUrl == null) {
            main.post { onFailure(IllegalStateException("GUP is not configured")) }
            return
        }
        thread {
            try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Null values are dropped and only values are URL-encoded: type "subscribe" and
                // guid "a b" are sent as type=subscribe&guid=a+b.
                connection.outputStream.use { out ->
                    out.write(form.filterValues { it != null }.entries.joinToString("&") {
                        it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
                    }.toByteArray())
                }
                val code = connection.responseCode
                // Codes of 400 and up are read from the error stream, and when there is none the
                // body is the empty string.
                val body = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                main.post { onAnswer(code, body) }
            } catch (e: IOException) {
                main.post { onFailure(e) }
            }
        }
    }
}
