package com.quamevio.bastion.modules

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.view.SurfaceControlViewHost
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowInsets

/**
 * Hosts a module panel: a surface view whose host token is handed to the
 * module, and which embeds the surface package the module sends back.
 */
class PanelFrame(
    /** Whether the surface view is made secure. */
    private val secure: () -> Boolean,

    /** Told the width and height whenever the current surface changes. */
    private val onSurface: (Int, Int) -> Unit,
) {
    /** The current surface, or null once it has been released. */
    private var view: SurfaceView? = null

    /**
     * Each call makes a fresh view and makes it the current one, so callbacks from older views
     * stop reporting.
     */
    fun newView(context: Context): SurfaceView {
        val surface =
            SurfaceView(context).apply {
                // Drawn above the window it sits in.
                setZOrderOnTop(true)
                if (secure()) setSecure(true)
                isFocusable = true
                isFocusableInTouchMode = true
            }

        surface.holder.addCallback(
            object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = Unit

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    // Only the current view reports its size.
                    if (surface !== view) return

                    onSurface(width, height)
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
            },
        )

        // When the view's size changes, the root view is redrawn.
        surface.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (
                right - left != oldRight - oldLeft ||
                bottom - top != oldBottom - oldTop
            ) {
                // Posted, so the redraw runs after the current layout pass and not inside it.
                view.post { view.rootView.invalidate() }
            }
        }

        view = surface
        return surface
    }

    fun released(released: SurfaceView) {
        // An older view released after a newer one was made leaves the newer one current.
        if (released === view) view = null
    }

    /**
     * What the panel must hand the module, or null when the surface is not
     * there to hand.
     */
    fun request(size: ModulePanelMachine.Size): Bundle? {
        // Null until the view is attached to a window with a display, so a module is never handed
        // a partial request.
        val surface = view ?: return null
        val host = surface.hostToken ?: return null
        val display = surface.display ?: return null

        return Bundle().apply {
            putString("slot", "main")
            putBinder("hostToken", host)
            putInt("displayId", display.displayId)
            putInt("width", size.width)
            putInt("height", size.height)
            // The input transfer token exists only from API 35 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Any failure reading the token only leaves it out; the rest of the request is
                // still sent.
                runCatching { surface.rootSurfaceControl?.inputTransferToken }
                    .getOrNull()
                    ?.let { token ->
                        putParcelable("inputTransferToken", token)
                    }
            }
        }
    }

    /**
     * A null answer, or one that fails to unparcel, reads as NOTHING: status 9 with no id and no
     * package.
     */
    fun read(answer: Bundle?): ModulePanelMachine.Created =
        try {
            // The surface package is unparcelled with its own class loader.
            answer?.apply { classLoader = SurfaceControlViewHost.SurfacePackage::class.java.classLoader }?.let {
                ModulePanelMachine.Created(
                    it.getInt("status", 9),
                    it.getString("panelId"),
                    it.getParcelable(
                        "surfacePackage",
                        SurfaceControlViewHost.SurfacePackage::class.java,
                    ),
                )
            } ?: NOTHING
        } catch (_: RuntimeException) {
            NOTHING
        }

    /** Embeds the module's surface package, if the view is still attached. */
    fun attach(silhouette: Any): Boolean {
        val surface = view ?: return false
        // A wrong type or a detached view returns false without embedding; the caller still owns
        // the package.
        val content = silhouette as? SurfaceControlViewHost.SurfacePackage
        if (content == null || !surface.isAttachedToWindow) return false
        surface.setChildSurfacePackage(content)
        return true
    }

    /** Releases a surface package that will not be attached. */
    fun discard(silhouette: Any) {
        // Values that are not surface packages are ignored, and errors from release are dropped.
        runCatching { (silhouette as? SurfaceControlViewHost.SurfacePackage)?.release() }
    }

    /** Whether the keyboard is up, read from the view's root window insets. */
    fun keyboardUp(): Boolean {
        val surface = view ?: return false
        // Null insets, as on a detached view, count as the keyboard being down.
        return surface.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
    }

    /**
     * Drops the keyboard by taking focus onto the surface view and then
     * clearing it.
     */
    fun closeKeyboard() {
        val surface = view ?: return
        // clearFocus only acts on a view that holds focus, so focus is taken first.
        if (!surface.hasFocus()) surface.requestFocus()
        surface.clearFocus()
    }

    /** The creator uid of the pending intent, and whether it starts an activity. */
    fun handleOf(handle: PendingIntent) = ModulePanel.Handle(handle.creatorUid, handle.isActivity)

    /** Starts the pending intent from the activity; false if it could not be sent. */
    fun start(
        from: Activity,
        handle: PendingIntent,
    ): Boolean =
        try {
            val options =
                ActivityOptions
                    .makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                    )
            // No fill-in intent and no flag changes; the options bundle is the only addition.
            from.startIntentSender(handle.intentSender, null, 0, 0, 0, options.toBundle())
            true
        } catch (_: IntentSender.SendIntentException) {
            false
        } catch (_: RuntimeException) {
            false
        }

    private companion object {
        /**
         * Matches the status read() falls back to when the answer has none.
         */
        val NOTHING = ModulePanelMachine.Created(9, null, null)
    }
}
