/*
 * Shows a privacy policy page in a full-screen WebView that is created in code and has JavaScript
 * enabled. Load errors reach the user as a short toast. The newer error callback converts its
 * request and error objects into the older callback's arguments, so both callbacks share one toast
 * path.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PrivacyActivity : AppCompatActivity(){

    private lateinit var mWebview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captured so that the toast inside the anonymous client uses the activity as its context.
        val activity: Activity = this


        mWebview = WebView(this)
        mWebview.settings.javaScriptEnabled = true


        mWebview.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show()
            }

            // Passes the error code, the description and the failing URL as strings to the older
            // overload.
            override fun onReceivedError(
                view: WebView,
                req: WebResourceRequest,
                rerr: WebResourceError
            ) {
                // Forward to the older overload
                onReceivedError(
                    view,
                    rerr.getErrorCode(),
                    rerr.getDescription().toString(),
                    req.getUrl().toString()
                )
            }
        }

        val url = "https://privacy-policy.example/home"

        mWebview.loadUrl(url)
        // The WebView itself becomes the content view, so no layout resource is used.
        setContentView(mWebview)
    }
}
