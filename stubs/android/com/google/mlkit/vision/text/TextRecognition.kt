// Stand-in for ML Kit text recognition, a device feature that can't be had here: every recognition
// reports failure.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val text: String)

class RecognitionTask {
    fun addOnSuccessListener(listener: (Text) -> Unit): RecognitionTask = this

    fun addOnFailureListener(listener: (Exception) -> Unit): RecognitionTask {
        listener(IllegalStateException("Text recognition is not available on this device"))
        return this
    }
}

class TextRecognizer {
    fun process(image: InputImage): RecognitionTask = RecognitionTask()
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
