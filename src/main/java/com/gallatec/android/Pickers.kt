/*
 * Opens pickers for a page's date, time and colour inputs and reports the result through
 * callbacks. The date and time picker parses the prompt's strings into `LocalDateTime` according
 * to the input type. It clamps the chosen value to the prompt's min and max, then formats it back
 * into that type's string form. Time inputs open only the time dialog. Date-and-time inputs chain
 * the date dialog into the time dialog. The `answered` flag limits each picker to a single
 * confirm, clear or dismiss report. The colour picker keeps its three channel values in one array
 * that the sliders write and the swatch reads.
 */
package com.gallatec.android

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt

/**
 * The platform date and time pickers for a page's date, month, week, time or date-and-time input,
 * confirming the value in the form the input uses; Clear confirms "".
 */
fun showDateTimePicker(
    activity: MainActivity,
    prompt: DateTimePrompt,
    onConfirm: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    val type = prompt.type
    // Parses a value in the input type's string form. An empty or unparseable value gives null, so
    // a bad min or max is ignored and a bad default falls back to the current time.
    fun parse(value: String?): LocalDateTime? = try {
        when {
            value.isNullOrEmpty() -> null
            // A time input has no date, so today's date is attached to make a `LocalDateTime`.
            type == DateTimePrompt.Type.TIME -> LocalTime.parse(value).atDate(LocalDate.now())
            type == DateTimePrompt.Type.MONTH -> YearMonth.parse(value).atDay(1).atStartOfDay()
            // Appending "-1" turns a week value of the form YYYY-Www into an ISO week date for
            // that week's Monday.
            type == DateTimePrompt.Type.WEEK -> LocalDate.parse("$value-1", DateTimeFormatter.ISO_WEEK_DATE).atStartOfDay()
            type == DateTimePrompt.Type.DATETIME_LOCAL -> LocalDateTime.parse(value)
            else -> LocalDate.parse(value).atStartOfDay()
        }
    } catch (e: Exception) {
        null
    }
    val min = parse(prompt.minValue)
    val max = parse(prompt.maxValue)
    // Without a usable default, the picker starts at the current time with seconds and nanoseconds
    // set to zero.
    val start = parse(prompt.defaultValue) ?: LocalDateTime.now().withSecond(0).withNano(0)
    // Clamps to min first and then to max, so if min is later than max the result is max.
    fun held(value: LocalDateTime) = value.let { if (min != null && it < min) min else it }
        .let { if (max != null && it > max) max else it }
    fun format(value: LocalDateTime): String = when (type) {
        DateTimePrompt.Type.TIME -> value.format(DateTimeFormatter.ofPattern("HH:mm"))
        DateTimePrompt.Type.MONTH -> value.format(DateTimeFormatter.ofPattern("yyyy-MM"))
        // Uses the week-based year, so days at the end of December can belong to week 1 of the
        // next year. Week 7 of year Y gives "Y-W07".
        DateTimePrompt.Type.WEEK -> "%d-W%02d".format(
            value.get(IsoFields.WEEK_BASED_YEAR), value.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
        )
        // Seconds are dropped, matching the "HH:mm" precision of the time dialog.
        DateTimePrompt.Type.DATETIME_LOCAL -> value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        else -> value.toLocalDate().toString()
    }
    // Each dialog answers once: a button, or the dismissal that follows none.
    var answered = false
    // Only the first call runs. The dismiss listener also fires after a button press, and this
    // guard turns that second call into a no-op.
    fun answer(action: () -> Unit) {
        if (!answered) {
            answered = true
            action()
        }
    }
    // The time dialog starts at the start value's hour and minute whatever the date, in 24-hour
    // form.
    fun pickTime(date: LocalDate) {
        val dialog = TimePickerDialog(activity, { _, hour, minute ->
            answer { onConfirm(format(held(date.atTime(hour, minute)))) }
        }, start.hour, start.minute, true)
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, activity.getString(R.string.clear)) { _, _ -> answer(onClear) }
        dialog.setOnDismissListener { answer(onDismiss) }
        dialog.show()
    }
    // Time inputs skip the date dialog entirely.
    if (type == DateTimePrompt.Type.TIME) {
        pickTime(start.toLocalDate())
        return
    }
    // Set when the date dialog hands over to the time dialog, so the date dialog's own dismissal
    // is not reported as a dismissal.
    var goesOn = false
    val dialog = DatePickerDialog(activity, { _, year, month, day ->
        val date = LocalDate.of(year, month + 1, day)
        if (type == DateTimePrompt.Type.DATETIME_LOCAL) {
            goesOn = true
            pickTime(date)
        } else {
            answer { onConfirm(format(held(date.atStartOfDay()))) }
        }
    }, start.year, start.monthValue - 1, start.dayOfMonth)
    // The date picker receives midnight of min's date in the device's zone. Any time part of min
    // is applied later by `held()`.
    min?.let { dialog.datePicker.minDate = it.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    max?.let { dialog.datePicker.maxDate = it.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, activity.getString(R.string.clear)) { _, _ -> answer(onClear) }
    // When the flow continues to the time dialog, the time dialog's own dismiss listener reports
    // any dismissal.
    dialog.setOnDismissListener { if (!goesOn) answer(onDismiss) }
    dialog.show()
}

/** Red, green and blue sliders starting at the default colour, with a swatch; confirms "#rrggbb". */
fun showColorPicker(
    activity: MainActivity,
    default: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A default that can't be parsed, including null, starts the picker at black.
    val start = try { Color.parseColor(default) } catch (e: Exception) { Color.BLACK }
    val values = intArrayOf(Color.red(start), Color.green(start), Color.blue(start))
    val swatch = View(activity)
    fun paint() = swatch.setBackgroundColor(Color.rgb(values[0], values[1], values[2]))
    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Padding of 20 dp, scaled to pixels. The swatch's height is twice that.
        val pad = (resources.displayMetrics.density * 20).toInt()
        setPadding(pad, pad, pad, 0)
        addView(swatch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 2))
    }
    // Adds a label and a slider for each channel. The index ties each slider to its slot in
    // `values`.
    listOf(R.string.red, R.string.green, R.string.blue).forEachIndexed { index, label ->
        layout.addView(TextView(activity).apply { setText(label) })
        layout.addView(SeekBar(activity).apply {
            // 255 is the top of a colour channel's range.
            max = 255
            // Set before the listener is attached, so the initial value doesn't trigger `paint()`.
            progress = values[index]
            contentDescription = activity.getString(label)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Fires for both user drags and programmatic changes, and repaints the swatch
                    // each time.
                    values[index] = progress
                    paint()
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        })
    }
    // Paints the starting colour before the dialog appears.
    paint()
    // OK sets this before the dismissal follows. Cancel or back leaves it false, so only those
    // report `onDismiss`.
    var answered = false
    MaterialAlertDialogBuilder(activity)
        .setView(layout)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            answered = true
            // Lowercase two-digit hex for each channel: 255, 128, 0 gives "#ff8000".
            onConfirm(String.format("#%02x%02x%02x", values[0], values[1], values[2]))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener { if (!answered) onDismiss() }
        .show()
}
