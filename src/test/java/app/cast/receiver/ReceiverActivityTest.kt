/*
 * Tests of the first screen and of the language picker. They check that the manifest exposes
 * ReceiverActivity to the TV launcher with the brand banner, and that the form shows its texts and
 * hints. They also check that a language picked in the dialog is stored under "language" in the
 * "receiver" preferences and changes the texts on screen.
 */
package app.cast.receiver

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WindowSurfaceView::class])
class ReceiverActivityTest {
    @Test fun launcherOpensTheForm() {
        val activity = startReceiver().get()
        // Queries the activities that answer MAIN with LEANBACK_LAUNCHER in this package; single
        // requires exactly one.
        val launch = activity.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(activity.packageName), 0)
        assertEquals(ReceiverActivity::class.java.name, launch.single().activityInfo.name)
        assertEquals(R.drawable.brand_banner, activity.applicationInfo.banner)
        assertTrue(activity.shown().containsAll(listOf("Language", "Cast Receiver", "Connect", "The TV and the server must be on the same network.")))
        assertEquals("Server address (host:port)", activity.address.hint)
        assertEquals("6-digit code", activity.code.hint)
    }

    @Test fun languageIsChosenStoredAndShown() {
        val controller = startReceiver()
        controller.get().press("Language")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(13, shadowOf(dialog).items.size)
        // Cancelling must leave the preference unset.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val preferences = controller.get().getSharedPreferences("receiver", 0)
        assertEquals(null, preferences.getString("language", null))
        controller.get().press("Language")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("fr", preferences.getString("language", null))
        // The looper runs for 50 ms before the texts are checked, so the change is not expected
        // synchronously.
        runFor(50)
        assertTrue(controller.get().shown().contains("Récepteur Cast"))
    }

    @Test fun everyLanguageShowsItsOwnTexts() {
        val tags = listOf("fr", "en", "de", "es", "nl", "pt-BR", "id", "it", "tr", "hi", "ar", "vi")
        val intros = tags.map { tag ->
            RuntimeEnvironment.getApplication().getSharedPreferences("receiver", 0).edit().putString("language", tag).commit()
            // The third visible text is the one compared; all 12 must differ, and the one for "en"
            // must be the English introduction.
            startReceiver().get().shown()[2]
        }
        assertEquals(intros.toString(), tags.size, intros.toSet().size)
        assertEquals("Pick a server found on your network or type its address, then enter the code that it shows.", intros[1])
    }
}
