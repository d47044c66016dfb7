package cn.galvivo.modules.short_film.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.view.WindowManager
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox

/**
 * Utility that toggles fullscreen landscape mode on a [BaseFilmPreviewBox].
 */
object FilmPreviewScreen {

    /**
     * Only one saved size is held for the whole process. Each enterFullscreen call overwrites it,
     * and exitFullscreen restores whatever was stored last.
     */
    private var savedWidth: Int = 0
    private var savedHeight: Int = 0

    /**
     * Enter fullscreen: hide status bar, swap width/height so the view fills
     * the screen, match the inner player to the new size,
     * and force landscape orientation.
     */
    fun enterFullscreen(activity: Activity, viewBox: BaseFilmPreviewBox) {
        // Hide status bar and let the window extend beyond the screen limits
        val attributes = activity.window.attributes
        // The attributes are read, changed and written back so that other window flags stay as
        // they are. The change takes effect only once the attributes are assigned back.
        attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        activity.window.attributes = attributes
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Swap width/height
        val displayMetrics = activity.resources.displayMetrics
        // These metrics are read before the orientation is locked, so they are still the portrait
        // values.
        val screenH = displayMetrics.heightPixels
        val screenW = displayMetrics.widthPixels

        val params = viewBox.layoutParams
        savedHeight = params.height
        savedWidth = params.width

        // In landscape fullscreen, the previous width becomes the new height and vice-versa
        params.height = screenW
        params.width = screenH
        viewBox.layoutParams = params

        // Match the inner preview player to fill the whole view
        viewBox.previewPlayer.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        viewBox.previewPlayer.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Lock to landscape
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Exit fullscreen: restore the views and return to portrait.
     */
    fun exitFullscreen(activity: Activity, viewBox: BaseFilmPreviewBox) {
        // Show status bar again
        val attributes = activity.window.attributes
        // This clears only the FLAG_FULLSCREEN bit and keeps every other flag.
        attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        activity.window.attributes = attributes
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Restore width/height
        val params = viewBox.layoutParams
        params.height = savedHeight
        params.width = savedWidth
        viewBox.layoutParams = params

        // Restore the inner preview player
        viewBox.previewPlayer.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The player height is not saved on entry, so it always goes back to 0 here.
        viewBox.previewPlayer.layoutParams.height = 0

        // Return to portrait
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
