// A plain stand-in for the ad SDK, which no registry serves: what NativeBannerView calls, and ads to feed it.
package com.bytedance.sdk.openadsdk

import android.view.View
import android.view.ViewGroup

class AdSlot(val codeId: String) {
    class Builder {
        private var codeId = ""
        fun setCodeId(codeId: String) = apply { this.codeId = codeId }
        /**
         * The size is dropped here, while the real SDK builder keeps it on the slot.
         */
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun build() = AdSlot(codeId)
    }
}

interface TTAdNative {
    fun loadFeedAd(slot: AdSlot, listener: FeedAdListener)

    interface FeedAdListener {
        fun onError(code: Int, message: String?)
        fun onFeedAdLoad(ads: MutableList<TTFeedAd>?)
    }
}

class TTImage(private val imageUrl: String?) { fun getImageUrl() = imageUrl }

interface TTNativeAd {
    val title: String?
    val description: String?
    fun getIcon(): TTImage?
    fun registerViewForInteraction(container: ViewGroup, clickView: View, listener: AdInteractionListener)

    interface AdInteractionListener {
        fun onAdClicked(view: View?, ad: TTNativeAd?)
        fun onAdCreativeClick(view: View?, ad: TTNativeAd?)
        fun onAdShow(ad: TTNativeAd?)
    }
}

interface TTFeedAd : TTNativeAd

class StandInAdNative(ads: List<TTFeedAd>) : TTAdNative {
    private val queue = ArrayDeque(ads)

    /**
     * This answers at once on the calling thread, while the real SDK loads over the network and
     * answers later.
     */
    override fun loadFeedAd(slot: AdSlot, listener: TTAdNative.FeedAdListener) {
        if (slot.codeId.isEmpty()) return listener.onError(40004, "empty code id")
        listener.onFeedAdLoad(listOfNotNull(queue.removeFirstOrNull()).toMutableList())
    }
}

// Clicks on clickView and draws of the shown container reach the listener.
class StandInFeedAd(override val title: String?, override val description: String?, private val iconUrl: String?) : TTFeedAd {
    override fun getIcon() = iconUrl?.let(::TTImage)

    override fun registerViewForInteraction(container: ViewGroup, clickView: View, listener: TTNativeAd.AdInteractionListener) {
        clickView.setOnClickListener { listener.onAdClicked(it, this) }
        container.viewTreeObserver.addOnPreDrawListener {
            if (container.isShown) listener.onAdShow(this)
            true
        }
    }
}
