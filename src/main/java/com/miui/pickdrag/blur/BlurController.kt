package com.miui.pickdrag.blur

/**
 * Blurs what lies behind a screen.
 */
abstract class BlurController {

    /** Whether blur can be shown now. */
    abstract val isBlurOpen: Boolean

    abstract fun setBlurEnabled(enabled: Boolean)

    /** How strong the blur is, in the window settings' ratio (see MIUIWindowSettings). */
    abstract fun setBlurAlpha(alpha: Float)
}
