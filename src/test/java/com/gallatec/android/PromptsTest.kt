/*
 * Drives each kind of prompt the browser's GeckoView prompt delegate handles and checks what the
 * returned GeckoResult completes with. A test calls the delegate, works the latest dialog or
 * started activity, presses a button through press() and reads the answer through value(), which
 * settles, requires completion and unwraps the response. The pickers are platform dialogs while
 * the other dialogs are appcompat ones, which is why press() handles both. findViews walks a
 * dialog's view tree so fields that have no known id can still be found.
 */
package com.gallatec.android

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.tab
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    private val activity = Host.start()
    private val session get() = activity.tab.session
    private val prompts: PromptDelegate get() = session.promptDelegate!!

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * DatePickerDialog and TimePickerDialog extend the platform AlertDialog rather than the
     * appcompat one, hence two branches; any other dialog gets no click but settle() still runs.
     */
    private fun press(which: Int, dialog: Dialog = dialog()) {
        when (dialog) {
            is AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        settle()
    }

    /**
     * Fails through `!!` when the delegate returned no result and through assertTrue when the
     * prompt is still open, so an unanswered prompt cannot pass as a null value.
     */
    private fun GeckoResult<PromptDelegate.PromptResponse>?.value(): Any? {
        settle()
        assertTrue(this!!.isComplete)
        return poll().value
    }

    @Test
    fun alertButtonAndTextPrompts() {
        val alert = prompts.onAlertPrompt(session, PromptDelegate.AlertPrompt("Hi", "Hello"))
        press(DialogInterface.BUTTON_POSITIVE)
        // An alert completes with a null value.
        assertNull(alert.value())

        val button = prompts.onButtonPrompt(session, PromptDelegate.ButtonPrompt("Sure?", "Go on"))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(PromptDelegate.ButtonPrompt.Type.POSITIVE, button.value())

        val text = prompts.onTextPrompt(session, PromptDelegate.TextPrompt("Name", "Your name", "Ann"))
        // Falls back to the only EditText in the dialog when none has the platform edit id;
        // single() fails on zero or several.
        val field = (dialog() as AlertDialog).findViewById<EditText>(android.R.id.edit)
            ?: findEditTexts(dialog()).single()
        // Replaces the default "Ann", so the result shows the typed text rather than the default.
        field.setText("Bea")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Bea", text.value())
    }

    @Test
    fun choicePromptsConfirmTheTappedAndTheTicked() {
        val a = ChoicePrompt.Choice("a", "Apple", false, false, null)
        val b = ChoicePrompt.Choice("b", "Banana", false, false, null)
        val single = prompts.onChoicePrompt(session, ChoicePrompt("Fruit", ChoicePrompt.Type.SINGLE, arrayOf(a, b)))
        val list = (dialog() as AlertDialog).listView
        // Tapping a row of a single choice completes the prompt without pressing any button.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(b, single.value())

        val group = ChoicePrompt.Choice("g", "Group", false, false, arrayOf(a, b))
        // The true third argument marks Cherry as ticked from the start, which is why c is in the
        // result without a tap.
        val c = ChoicePrompt.Choice("c", "Cherry", true, false, null)
        val multiple = prompts.onChoicePrompt(session, ChoicePrompt("Fruits", ChoicePrompt.Type.MULTIPLE, arrayOf(group, c)))
        val many = (dialog() as AlertDialog).listView
        // Three rows for a group holding a and b plus c, so the group is expanded to its children
        // and row 0 is a.
        assertEquals(3, many.adapter.count)
        many.performItemClick(many.adapter.getView(0, null, many), 0, 0)
        press(DialogInterface.BUTTON_POSITIVE)
        // The result holds the ticked choices in list order: a, tapped, then c, preset.
        assertArrayEquals(arrayOf(a, c), multiple.value() as Array<*>)
    }

    @Test
    fun signInPromptsSendUserNameAndPassword() {
        val both = prompts.onAuthPrompt(session, AuthPrompt("Sign in", "x.org", AuthPrompt.AuthOptions(AuthPrompt.AuthOptions.Flags.HOST, "https://x.org", "ann", "")))
        // HOST gives two fields with "ann" filled in; index 1 is the password field in tree order,
        // and the result is username then password.
        val fields = findEditTexts(dialog())
        assertEquals(2, fields.size)
        fields[1].setText("secret")
        press(DialogInterface.BUTTON_POSITIVE)
        assertArrayEquals(arrayOf("ann", "secret"), both.value() as Array<*>)

        // ONLY_PASSWORD gives one field and a one-element result.
        val only = prompts.onAuthPrompt(session, AuthPrompt("Sign in", "x.org", AuthPrompt.AuthOptions(AuthPrompt.AuthOptions.Flags.ONLY_PASSWORD, "https://x.org", "", "")))
        val single = findEditTexts(dialog()).single()
        single.setText("pin")
        press(DialogInterface.BUTTON_POSITIVE)
        assertArrayEquals(arrayOf("pin"), only.value() as Array<*>)
    }

    @Test
    fun leavePageResendFormAndShare() {
        val leave = prompts.onBeforeUnloadPrompt(session, PromptDelegate.BeforeUnloadPrompt())
        press(DialogInterface.BUTTON_POSITIVE)
        // Positive on leave gives ALLOW, while negative on resend gives DENY.
        assertEquals(AllowOrDeny.ALLOW, leave.value())

        val resend = prompts.onRepostConfirmPrompt(session, PromptDelegate.RepostConfirmPrompt())
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(AllowOrDeny.DENY, resend.value())

        val share = prompts.onSharePrompt(session, PromptDelegate.SharePrompt("Look", "A page", "https://x.org/"))
        // Completes with SUCCESS without any dialog; the page text, then a newline, then the URL
        // go into the shared text, and the first argument does not appear in it.
        assertEquals(PromptDelegate.SharePrompt.Result.SUCCESS, share.value())
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("A page\nhttps://x.org/", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun dateAndTimePickersAnswerInTheInputsForm() {
        // Opens a prompt with max left null, lets `set` adjust the picker, then confirms it.
        // DATETIME_LOCAL takes a date dialog and then a time dialog, and the time is set to 14:30.
        fun pick(type: Int, default: String?, min: String? = null, set: (Dialog) -> Unit): Any? {
            val result = prompts.onDateTimePrompt(session, DateTimePrompt("When", type, default, min, null))
            set(dialog())
            press(DialogInterface.BUTTON_POSITIVE)
            if (type == DateTimePrompt.Type.DATETIME_LOCAL) {
                (dialog() as TimePickerDialog).updateTime(14, 30)
                press(DialogInterface.BUTTON_POSITIVE)
            }
            return result.value()
        }
        // The picker's months start at zero, so updateDate(2026, 2, 5) is 5 March and gives
        // "2026-03-05".
        assertEquals("2026-03-05", pick(DateTimePrompt.Type.DATE, "2026-01-01") { (it as DatePickerDialog).updateDate(2026, 2, 5) })
        assertEquals("2026-03", pick(DateTimePrompt.Type.MONTH, "2026-01") { (it as DatePickerDialog).updateDate(2026, 2, 5) })
        // 5 March 2026 is a Thursday in ISO week 10 (week 1 starts Monday 29 December 2025,
        // because 1 January 2026 is a Thursday), hence "2026-W10".
        assertEquals("2026-W10", pick(DateTimePrompt.Type.WEEK, "2026-W02") { (it as DatePickerDialog).updateDate(2026, 2, 5) })
        assertEquals("14:30", pick(DateTimePrompt.Type.TIME, "09:00") { (it as TimePickerDialog).updateTime(14, 30) })
        assertEquals("2026-03-05T14:30", pick(DateTimePrompt.Type.DATETIME_LOCAL, null) { (it as DatePickerDialog).updateDate(2026, 2, 5) })
        // a default before the minimum starts at the minimum
        assertEquals("2026-02-01", pick(DateTimePrompt.Type.DATE, "2026-01-01", min = "2026-02-01") { })

        val cleared = prompts.onDateTimePrompt(session, DateTimePrompt("When", DateTimePrompt.Type.DATE, "2026-01-01", null, null))
        // The neutral button clears the field and completes with an empty string.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("", cleared.value())
        val dismissed = prompts.onDateTimePrompt(session, DateTimePrompt("When", DateTimePrompt.Type.TIME, null, null, null))
        dialog().dismiss()
        // Dismissing completes with a null value but still marks the prompt itself complete.
        assertNull(dismissed.value())
        assertTrue(dismissed!!.poll().prompt.isComplete)
    }

    @Test
    fun colorPickerStartsAtTheDefaultAndConfirmsHex() {
        val result = prompts.onColorPrompt(session, PromptDelegate.ColorPrompt("Colour", "#102030"))
        val sliders = findViews(dialog().window!!.decorView, SeekBar::class.java)
        // "#102030" is split into three sliders at 0x10, 0x20 and 0x30 (16, 32, 48).
        assertEquals(listOf(0x10, 0x20, 0x30), sliders.map { it.progress })
        sliders[0].progress = 255
        press(DialogInterface.BUTTON_POSITIVE)
        // Moving the first slider to 255 turns red into ff, and the result is written in lowercase
        // hex.
        assertEquals("#ff2030", result.value())
    }

    @Test
    fun fileUploadPicksAndCopiesFiles() {
        val picked = File(activity.cacheDir, "notes.txt").apply { writeText("hello") }
        val result = prompts.onFilePrompt(session, PromptDelegate.FilePrompt("Upload", PromptDelegate.FilePrompt.Type.SINGLE, arrayOf("text/plain")))
        val started = shadowOf(activity).nextStartedActivityForResult
        val chooser = started.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's inner intent carries the prompt's single MIME type.
        assertEquals("text/plain", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Simulates the picker returning the cache file, which is expected to be copied under
        // cacheDir/uploads with the same contents.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle()
        val copy = result.value() as Uri
        assertTrue(copy.path!!.startsWith(activity.cacheDir.path + "/uploads/"))
        assertEquals("hello", File(copy.path!!).readText())

        val cancelled = prompts.onFilePrompt(session, PromptDelegate.FilePrompt("Upload", PromptDelegate.FilePrompt.Type.MULTIPLE, null))
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled pick completes with null, here for a prompt with no MIME types.
        shadowOf(activity).receiveResult(again, android.app.Activity.RESULT_CANCELED, null)
        assertNull(cancelled.value())
    }

    companion object {
        fun findEditTexts(dialog: Dialog) = findViews(dialog.window!!.decorView, EditText::class.java)

        /**
         * Depth-first in child order; a view that matches is returned without searching its
         * children, so field order follows layout order.
         */
        fun <T> findViews(view: android.view.View, type: Class<T>): List<T> = when {
            type.isInstance(view) -> listOf(type.cast(view))
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { findViews(view.getChildAt(it), type) }
            else -> emptyList()
        }
    }
}
