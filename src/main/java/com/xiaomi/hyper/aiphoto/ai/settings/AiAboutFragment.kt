/*
 * Builds the about screen by inflating a layout and filling three text views: the app version name
 * looked up for the app context's package, a customer-service line formatted from a fixed
 * constant, and an ICP line whose whole text is a single link. Tapping the link fires an
 * ACTION_VIEW intent for a fixed web address. If no activity can take that intent, the failure is
 * logged and the screen stays up.
 */
package com.xiaomi.hyper.aiphoto.ai.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miui.gallery.util.PackageUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.fragment.BaseFragment
import miuix.androidbasewidget.widget.LinkMovementMethod

class AiAboutFragment: BaseFragment() {
    companion object {
        /**
         * Passed as the only argument to the R.string.ai_customer_service format string.
         */
        private const val AI_CUSTOMER_SERVICE_NUM = "555\u2013010\u20130199"
    }

    override fun onInflateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val aboutView =
            inflater.inflate(R.layout.activity_ai_about, container,false)

        val versionView = aboutView.findViewById<TextView>(R.id.about_version)
        // R.string.ai_about_version must hold one format argument, which receives the version name
        // that PackageUtils returns.
        versionView.text = String.format(
            getString(R.string.ai_about_version),
            PackageUtils.getAppVersionName(AiPhotoApp.sGetAndroidContext().packageName)
        )

        val customerServiceView = aboutView.findViewById<TextView>(R.id.about_customer_service)
        customerServiceView.text = String.format(getString(R.string.ai_customer_service),
            AI_CUSTOMER_SERVICE_NUM)

        val icpView = aboutView.findViewById<TextView>(R.id.about_icp_number)
        val icpString = getString(R.string.ai_icp_number)
        val spannableString = SpannableString(icpString)
        val clickableSpan = object: ClickableSpan() {
            override fun onClick(widget: View) {
                // startActivity throws when no installed activity handles the intent; catching
                // here keeps a tap from crashing the fragment.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://beian.miit.gov.cn")
                        )
                    )
                } catch (e: Exception) {
                    DefaultLogger.e(AiAboutFragment::class.java.simpleName, "startActivity[ACTION_VIEW] exception $e")
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // The super call applies the default link styling; the line after it replaces only
                // the color with ai_about_icp_number_color.
                super.updateDrawState(ds)
                ds.color = icpView.resources.getColor(R.color.ai_about_icp_number_color, null)
            }
        }
        // The span runs from 0 to the full length, so every character of the ICP text is tappable;
        // the exclusive flags keep text inserted at either edge outside the span.
        spannableString.setSpan(clickableSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        icpView.text = spannableString
        // A TextView does not pass taps to a ClickableSpan unless a link movement method is set.
        icpView.movementMethod = LinkMovementMethod.getInstance()
        return aboutView
    }
}
