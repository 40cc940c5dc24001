/*
 * Callbacks a banner reports as it moves through its lifecycle, each keyed by tag.
 */
package com.jalnoren.interfaces

interface IBannerCallback {
    fun onRequest(tag: String)
    fun onCreate(tag: String)
    fun onExposure(tag: String)
    fun onClick(tag: String)
    fun onError(tag: String, msg: String)
}
