/*
 * Decodes an image file once, at construction, into an AnimatedImageDrawable and exposes it
 * through the AnimatedImage methods. Callers draw it at an offset on a canvas, read its intrinsic
 * width and running state, and start it; start registers a callback that restarts playback each
 * time it ends.
 */
package com.inmobi.media

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import imaging.DrawableFrames
import java.io.File

@SuppressLint("NewApi")
internal class AnimatedImageWrapper(filePath: String) : AnimatedImage {
    private var listener: AnimationListener? = null

    override fun getFrameCount(): Int = DrawableFrames.getFrameCount(drawable)

    /**
     * Decoding is eager, so a file that cannot be read or does not decode to an animated drawable
     * fails here, the latter with a ClassCastException.
     */
    private val drawable =
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(File(filePath))) as AnimatedImageDrawable

    override fun draw(canvas: Canvas?, x: Float, y: Float) {
        // The translation is not undone, so later drawing on the same canvas stays shifted.
        canvas!!.translate(x, y)
        drawable.draw(canvas)
    }

    override fun setListener(listener: AnimationListener?) {
        this.listener = listener
    }

    override fun setLooping(looping: Boolean) {
        return
    }

    override fun stop() {
    }

    override fun isRunning(): Boolean {
        return drawable.isRunning
    }

    override fun getIntrinsicWidth(): Int {
        return drawable.intrinsicWidth
    }

    override fun start() {
        // Restart the animation each time it ends so it keeps looping
        drawable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                super.onAnimationEnd(drawable)
                this@AnimatedImageWrapper.drawable.start()
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)
            }
        })
        drawable.start()
    }
}
