package cn.galvivo.util

import android.widget.TextView

/**
 * Text styles shared by the editor's dialogs.
 */
class ViewStyleHelper {
    companion object {
        /**
         * Draws the text bold (or plain) in any font.
         */
        fun applyStyle(view: TextView, bold: Boolean) {
            view.paint.isFakeBoldText = bold
            view.invalidate()
        }
    }
}
