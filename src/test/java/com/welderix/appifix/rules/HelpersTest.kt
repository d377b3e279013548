/*
 * Checks Base64Helper's upload encoding and formatThousands. The legacy graphics mode is used
 * because the image test relies on ShadowBitmapFactory size hints, which the legacy shadows
 * honour.
 */
package com.welderix.appifix.rules

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import com.welderix.appifix.AppTest
import com.welderix.appifix.helpers.Base64Helper
import com.welderix.appifix.helpers.formatThousands
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File

@GraphicsMode(GraphicsMode.Mode.LEGACY)
class HelpersTest : AppTest() {
    @Test // job 25: Base64Helper turns a picked image into a data URI of its type, scaled to at most 800 px
    fun imageToDataUri() {
        // Registers png so that a MIME lookup by extension finds image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val file = Uri.fromFile(File(Host.app.cacheDir, "wide.png"))
        // No file is written. The hint makes decoding this URI report 1600 by 400, and scaling the
        // longer side down to 800 halves both sides, giving the 800 by 200 asserted below.
        ShadowBitmapFactory.provideWidthAndHeightHints(file, 1600, 400)
        val uri = Base64Helper().getImageForUpload(Host.app, file)
        assertEquals("data:image/png;base64,", uri.substringBefore(",") + ",")
        val bytes = Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(800, 200), listOf(image.width, image.height))
    }

    @Test // job 25: formatThousands groups digits, regroups grouped text, leaves non-numbers alone, null empty
    fun thousands() {
        // Plain digits get a comma every three places. Already grouped text with decimals,
        // 1,234.5, comes back the same. abc is returned unchanged, and both empty text and null
        // give empty text.
        assertEquals(listOf("1,234,567", "1,234.5", "12", "abc", "", ""),
                listOf("1234567", "1,234.5", "12", "abc", "", null).map { it.formatThousands() })
        // A whole Double shows no decimals: 1500.0 gives 1,500.
        assertEquals("1,500", 1500.0.formatThousands())
        assertEquals("", (null as Double?).formatThousands())
    }
}
