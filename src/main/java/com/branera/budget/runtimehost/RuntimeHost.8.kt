/*
 * Turns user input into JSON values for keyed runtime form fields. Text is filtered and cut to
 * length before it is reported. Dates come from a platform dialog and are stored in yyyy-MM-dd
 * form. A multi-line field can be filled by camera OCR. Every value goes out through a callback,
 * so the caller owns the state and redraws with the new value.
 */
package com.branera.budget.runtimehost

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Numeric fields keep only digits and separators; the value is cut to max_length (default 4000).
private fun runtimeFieldInput(
    type: String,
    onValue: (String, JsonElement) -> Unit,
    key: String,
    schema: JsonObject,
    input: String,
) {
    // Digits, '.', ',' and '-' are kept wherever they appear, so "-1,2.3-" stays as it is. Only
    // other characters, such as letters and spaces, are dropped: "12a5" for money becomes "125".
    // Other types pass through unchanged.
    val clean = if (type == "number" || type == "money") input.filter { it.isDigit() || it == '.' || it == ',' || it == '-' } else input
    // A missing max_length falls back to 4000. take returns a shorter string whole, so "125" with
    // max_length 2 is reported as "12".
    val max = schema.int("max_length") ?: 4000
    onValue(key, JsonPrimitive(clean.take(max)))
}

// Opens a date picker at the current value, or today if it does not parse.
private fun pickDate(context: Context, current: String, onValue: (String, JsonElement) -> Unit, key: String) {
    // An empty or non-ISO value throws inside runCatching and is replaced by today's date, so the
    // dialog always opens on a valid day.
    val parsed = runCatching { LocalDate.parse(current) }.getOrDefault(LocalDate.now())
    // The dialog counts months from 0 and LocalDate counts from 1. That is why monthValue - 1 goes
    // in and month + 1 comes out: picking the third month returns 2, which is stored as month 3.
    DatePickerDialog(context, { _, year, month, day -> onValue(key, JsonPrimitive(LocalDate.of(year, month + 1, day).toString())) }, parsed.year, parsed.monthValue - 1, parsed.dayOfMonth).show()
}

/**
 * A runtime text field with a button below it that scans text from a camera
 * picture using on-device ML Kit OCR. The recognised text is handed to
 * [onValueChange], the same callback used for keyboard input.
 */
@Composable
private fun RuntimeOcrField(label: String, value: String, onValueChange: (String) -> Unit) {
    val context = LocalContext.current
    // While true, the button is disabled, so a second capture cannot start while one is pending.
    var scanning by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered, so one recogniser client survives recompositions instead of one being created on
    // every redraw.
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) {
            // A cancelled capture returns a null bitmap, which only clears scanning and shows no
            // error.
            scanning = false
        } else {
            // On success, the field's whole value is replaced by the recognised text rather than
            // appended to it. Either outcome clears scanning.
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { result -> onValueChange(result.text); scanning = false }
                .addOnFailureListener { error = "Could not read that image."; scanning = false }
        }
    }
    // Used only when the permission is not already held. When it is granted, the flow continues
    // into the same capture path the button uses.
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scanning = true
            takePicture.launch(null)
        } else {
            error = "Camera permission is required to scan."
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, minLines = 3)
        // Clearing error first hides any message from an earlier attempt as soon as a new scan
        // begins.
        OutlinedButton(
            onClick = {
                error = null
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    scanning = true
                    takePicture.launch(null)
                } else {
                    requestCamera.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !scanning,
        ) {
            Icon(Icons.Filled.DocumentScanner, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (scanning) "SCANNING…" else "SCAN WITH CAMERA")
        }
        // The message stays visible until the next button press, because typing does not clear it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
