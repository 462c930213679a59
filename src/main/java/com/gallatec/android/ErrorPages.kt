/*
 * Turns a GeckoView load error into the URL of a bundled error page. url sorts the error into a
 * title and message string pair, first by specific code and then by category. It passes the
 * localized texts, a retry label and the failed address to the page as query parameters. failedUrl
 * reverses this and reads the address back from such a page URL.
 */
package com.gallatec.android

import android.content.Context
import android.net.Uri
import org.mozilla.geckoview.WebRequestError

/** Builds an internal error page URL for a failed GeckoView load. */
object ErrorPages {
    private const val PAGE = "resource://android/assets/error/error.html"

    fun url(context: Context, failedUrl: String?, error: WebRequestError): String {
        // Specific codes are checked first; any code not listed here falls back to the error's
        // category.
        val (title, message) = when (error.code) {
            WebRequestError.ERROR_NET_INTERRUPT,
            WebRequestError.ERROR_NET_TIMEOUT,
            WebRequestError.ERROR_OFFLINE,
            WebRequestError.ERROR_NET_RESET,
                ->
                R.string.error_offline to R.string.error_offline_message

            WebRequestError.ERROR_UNKNOWN_HOST ->
                R.string.error_unknown_host to R.string.error_unknown_host_message

            WebRequestError.ERROR_PROXY_CONNECTION_REFUSED,
            WebRequestError.ERROR_UNKNOWN_PROXY_HOST,
            WebRequestError.ERROR_CONNECTION_REFUSED,
                ->
                R.string.error_refused to R.string.error_refused_message

            WebRequestError.ERROR_MALFORMED_URI,
            WebRequestError.ERROR_UNKNOWN_PROTOCOL,
                ->
                R.string.error_bad_address to R.string.error_bad_address_message

            WebRequestError.ERROR_REDIRECT_LOOP ->
                R.string.error_redirect_loop to R.string.error_redirect_loop_message

            WebRequestError.ERROR_FILE_NOT_FOUND ->
                R.string.error_file_not_found to R.string.error_file_not_found_message

            WebRequestError.ERROR_CONTENT_CRASHED ->
                R.string.error_crashed to R.string.error_crashed_message

            else -> when (error.category) {
                // Certificate and other security failures all share one title and message pair.
                WebRequestError.ERROR_CATEGORY_SECURITY ->
                    R.string.error_security to R.string.error_security_message

                WebRequestError.ERROR_CATEGORY_SAFEBROWSING ->
                    R.string.error_unsafe to R.string.error_unsafe_message

                else -> R.string.error_generic to R.string.error_generic_message
            }
        }

        // appendQueryParameter percent-encodes each value; a null failed URL becomes an empty url
        // parameter.
        return Uri.parse(PAGE)
            .buildUpon()
            .appendQueryParameter("title", context.getString(title))
            .appendQueryParameter("message", context.getString(message))
            .appendQueryParameter("retry", context.getString(R.string.try_again))
            .appendQueryParameter("url", failedUrl.orEmpty())
            .build()
            .toString()
    }

    fun failedUrl(url: String): String? {
        // Only URLs built by url start with PAGE; any other address gives null, so normal pages
        // are never mistaken for error pages.
        if (!url.startsWith(PAGE)) return null
        return Uri.parse(url).getQueryParameter("url")
    }
}
