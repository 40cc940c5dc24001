/*
 * Drives NativeBannerView under Robolectric with a fake ad loader and a recording callback. It
 * moves Rx time by hand through tick, then checks the rendered text, the icon visibility and the
 * ordered callback record.
 */
package com.jalnoren.plugin.toutiaoad.banner

import android.app.Activity
import android.graphics.Bitmap
import android.view.*
import android.widget.*
import com.bytedance.sdk.openadsdk.*
import com.jalnoren.interfaces.IBannerCallback
import com.jalnoren.plugin.toutiaoad.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeBannerViewTest {
    /**
     * Computation and IO work both run on one virtual clock, so timers fire only when tick
     * advances it.
     */
    private val timer = TestScheduler().also { t -> RxJavaHooks.setOnComputationScheduler { t }; RxJavaHooks.setOnIOScheduler { t } }
    private val activity = Robolectric.setupActivity(Activity::class.java)
    /**
     * A real 4x4 PNG gives the first ad an icon URI that can load, while the second ad has no
     * icon.
     */
    private val icon = File.createTempFile("icon", ".png").apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private val ads = listOf(StandInFeedAd("T1", "D1", "${icon.toURI()}"), StandInFeedAd("T2", "D2", null))
    private val calls = mutableListOf<String>()

    /**
     * Records each callback by its method name, or by its message for the two-argument onError,
     * then attaches the view and runs work due at zero seconds.
     */
    private fun show(code: String, ads: List<TTFeedAd>, attach: Boolean = true) = NativeBannerView(activity, StandInAdNative(ads), code,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBannerCallback::class.java)) { _, m, a -> calls += if (a.size > 1) "${a[1]}" else m.name; null } as IBannerCallback
    ).also { if (attach) activity.setContentView(it); tick(0) }

    /**
     * Advances virtual time, then drains the main looper so that work posted back to the UI thread
     * runs.
     */
    private fun tick(seconds: Long) = timer.advanceTimeBy(seconds, TimeUnit.SECONDS).run { ShadowLooper.idleMainLooper() }

    private fun View.shown() = listOf(R.id.tv_title, R.id.tv_des).map { findViewById<TextView>(it)!!.text } + findViewById<View>(R.id.iv_icon)!!.visibility

    @Test fun showsFirstAd() {
        val view = show("unit", ads)
        val image = view.findViewById<ImageView>(R.id.iv_icon)!!
        // The icon loads on a real thread, so this polls for up to two seconds.
        repeat(200) { if (image.drawable == null) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        assertEquals(listOf("T1", "D1", View.VISIBLE, View.VISIBLE, true), view.shown() + view.visibility + (image.drawable != null))
    }

    @Test fun refreshReplacesAd() {
        val view = show("unit", ads)
        tick(30)
        assertEquals(listOf("T2", "D2", View.INVISIBLE), view.shown())
    }

    @Test fun errorsOnlyBeforeFirstAd() {
        show("", ads)
        show("unit", listOf())
        assertEquals(listOf("onRequest", "ShowFail_40004_empty code id", "onRequest", "NoAd"), calls)
        // After one ad is shown, a refresh that finds no ad only sends a request: the old ad stays
        // and no error is reported.
        val view = show("unit", ads.take(1))
        tick(30)
        assertEquals(listOf("onRequest", "T1"), listOf(calls.last(), view.shown()[0]))
    }

    @Test fun clickAndOneExposureEachAd() {
        show("unit", ads).performClick()
        tick(30)
        assertEquals(listOf("onRequest", "onCreate", "onExposure", "onClick", "onRequest", "onCreate", "onExposure"), calls)
    }

    @Test fun detachStopsPolling() {
        show("unit", ads).let { (it.parent as ViewGroup).removeView(it) }
        calls.clear()
        // This view is never attached, so it makes no request at all.
        show("unit", ads, false)
        tick(30)
        assertEquals(listOf<String>(), calls)
    }
}
