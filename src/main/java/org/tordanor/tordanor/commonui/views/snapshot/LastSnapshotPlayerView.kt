/*
 * Adds a snapshot source to a media player view by copying the current video frame into a
 * reduced-size bitmap. Reading lastSnapshot captures only when nothing is held, and
 * captureSnapshot recycles any held bitmap before it takes a new one.
 */
package org.tordanor.tordanor.commonui.views.snapshot

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.TextureView
import androidx.media3.ui.PlayerView
import snapshots.SnapshotSource

class LastSnapshotPlayerView constructor(context: Context, attributeSet: AttributeSet) : PlayerView(context, attributeSet), SnapshotSource {

    private var snapshot: Bitmap? = null

    fun captureSnapshot() {
        snapshot?.recycle()
        snapshot = null

        // Only a TextureView surface is read back here; with any other surface the snapshot stays
        // null, and the next read of lastSnapshot tries again.
        val textureView = videoSurfaceView as? TextureView ?: return

        // Captured at a quarter of the surface size
        val newSnapshot = textureView.getBitmap(textureView.width / 4,
                textureView.height / 4) ?: return

        lastSnapshot = newSnapshot
    }

    override var lastSnapshot: Bitmap?
    get() {
        if (snapshot == null) {
            captureSnapshot()
        }

        return snapshot
    }
    set(value) {
        snapshot = value
    }
}
