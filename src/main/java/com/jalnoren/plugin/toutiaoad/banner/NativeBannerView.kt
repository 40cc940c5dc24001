/*
 * Shows a feed ad from the ad SDK as a small banner of icon, title and description, and reloads it
 * on a fixed timer. Attaching to a window starts a 30-second interval that calls loadAd on the
 * main thread. Each successful load hands the first returned ad to bindAd, which fills the views,
 * makes the layout visible and registers it for clicks and impressions. Detaching unsubscribes the
 * timer, and a later reattach starts a fresh one. The adLoaded and exposed flags are kept across
 * reloads and decide which errors and exposures reach the callback.
 */
package com.jalnoren.plugin.toutiaoad.banner

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.jalnoren.app.App
import com.jalnoren.interfaces.IBannerCallback
import com.jalnoren.plugin.toutiaoad.R
import com.jalnoren.utils.LogUtil
import com.jalnoren.utils.UIUtil
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Description：头条原生 Banner View（轮询刷新）
 */
class NativeBannerView(
    context: Context,
    private val ttAdNative: TTAdNative,
    private val adUnitId: String,
    private val callback: IBannerCallback?
) : RelativeLayout(context) {

    private val tag = "TT_Banner_Native"
    private val rootView: ViewGroup
    private val iconView: ImageView
    private val titleView: TextView
    private val descView: TextView
    private var refreshSubscription: Subscription? = null
    /**
     * Set when the first ad binds and never cleared, so later failed refreshes send no error and
     * leave the previous ad on screen.
     */
    private var adLoaded = false
    /**
     * Reset for each bound ad, so each ad reports at most one exposure even if the SDK fires
     * onAdShow more than once.
     */
    private var exposed = false

    init {
        // Passing this as the root attaches the inflated layout to this view and returns this
        // view, so rootView is the banner itself; it stays hidden until an ad binds.
        rootView = View.inflate(App.get(), R.layout.plugin_toutiaoad_layout_native_banner, this) as ViewGroup
        rootView.visibility = View.INVISIBLE
        iconView = findView(R.id.iv_icon)
        titleView = findView(R.id.tv_title)
        descView = findView(R.id.tv_des)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Polls only while attached.
        startRefresh(adUnitId)
    }

    override fun onDetachedFromWindow() {
        // Dropping the subscription stops further loads, though a load already in flight can still
        // call back and bind.
        refreshSubscription?.unsubscribe()
        refreshSubscription = null
        super.onDetachedFromWindow()
    }

    private fun startRefresh(adUnitId: String) {
        // Cancels any earlier timer so at most one poll runs at a time.
        refreshSubscription?.unsubscribe()
        // An initial delay of 0 loads at once, then again at 30, 60, 90 seconds and so on.
        refreshSubscription = Observable.interval(0L, 30L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                loadAd(adUnitId)
            }
            .subscribe()
    }

    private fun loadAd(adUnitId: String) {
        callback?.onRequest(tag)

        val slot = AdSlot.Builder()
            .setCodeId(adUnitId)
            .setImageAcceptedSize(UIUtil.dip2Px(320), UIUtil.dip2Px(50))
            .build()

        ttAdNative.loadFeedAd(slot, object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, message: String?) {
                if (!adLoaded) {
                    callback?.onError(tag, "ShowFail_${code}_$message")
                }
            }

            override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                if (ads.isNullOrEmpty()) {
                    if (!adLoaded) {
                        callback?.onError(tag, "NoAd")
                    }
                    return
                }
                adLoaded = true
                // Only the first ad in the list is shown; the others are ignored.
                bindAd(ads[0])
            }
        })
    }

    private fun bindAd(ad: TTFeedAd) {
        val imageUrl = ad.getIcon()?.getImageUrl()
        if (!TextUtils.isEmpty(imageUrl)) {
            iconView.visibility = View.VISIBLE
            Glide.with(App.get()).load(imageUrl).into(iconView)
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift
            // between ads.
            iconView.visibility = View.INVISIBLE
        }

        titleView.text = ad.title
        titleView.visibility = View.VISIBLE

        descView.text = ad.description
        descView.visibility = View.VISIBLE

        // 渲染广告
        rootView.visibility = View.VISIBLE
        callback?.onCreate(tag)

        exposed = false
        // The root is passed as both the container and the clickable view, so a tap anywhere on
        // the banner counts as a click.
        ad.registerViewForInteraction(rootView, rootView, object : TTNativeAd.AdInteractionListener {
            override fun onAdClicked(view: View?, ad: TTNativeAd?) {
                LogUtil.e(tag, "onAdClicked")
                callback?.onClick(tag)
            }

            // Creative clicks reach the callback the same way as ordinary clicks.
            override fun onAdCreativeClick(view: View?, ad: TTNativeAd?) {
                LogUtil.e(tag, "onAdCreativeClick")
                callback?.onClick(tag)
            }

            override fun onAdShow(ad: TTNativeAd?) {
                LogUtil.e(tag, "onAdShow")
                if (!exposed) {
                    exposed = true
                    callback?.onExposure(tag)
                }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findView(id: Int): T {
        // T comes from the caller's expected type and the cast is unchecked, so a view of the
        // wrong type fails where the result is assigned.
        return rootView.findViewById<View>(id) as T
    }
}
