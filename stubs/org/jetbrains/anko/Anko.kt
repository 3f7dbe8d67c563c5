// Stand-in for the parts of the Anko library that this app calls (Anko is not served by a
// registry): doAsync runs its block on a background thread, uiThread runs its block on the main
// thread, toast shows a short Toast and onClick sets a click listener.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import kotlin.concurrent.thread

fun doAsync(task: () -> Unit) {
    thread { task() }
}

fun uiThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun View.onClick(listener: (View?) -> Unit) = setOnClickListener(listener)
