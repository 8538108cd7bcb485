/*
 * Lets the user type feedback and submit it along with collected device info. The submit button is
 * enabled only while the text field is non-empty, and is disabled from the tap until a result
 * arrives. The result comes back as a message whose obj is a Json: failure shows a toast and
 * re-enables the button, while success opens FeedBackSuccessActivity and later clears the text.
 */
package com.ralvinia.commonlib

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.ralvinia.commonlib.api.Prefs
import com.ralvinia.commonlib.device.DeviceInfo
import app.common.Json

class FeedBackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_feedback)
        setupViews()
    }

    private fun setupViews() {
        setupListeners()
    }

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            finish()
        }
        // Only afterTextChanged acts, so typing "a" enables the button and deleting it disables it
        // again.
        findViewById<EditText>(R.id.et_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val button = findViewById<Button>(R.id.btn_submit)
                val text = (findViewById<EditText>(R.id.et_content)).text.toString()
                button.isEnabled = text.isNotEmpty()
            }
        })
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // Disabled first so further taps cannot send the same text again while this request is
            // pending.
            findViewById<Button>(R.id.btn_submit).isEnabled = false
            val info = DeviceInfo.collectInfo().toString()
            // Both Handlers are built inside the click listener on the main thread, so their
            // callbacks run there and may touch views.
            Prefs.Feedback.submit(
                    (findViewById<EditText>(R.id.et_content)).text.toString(), info,
                    Handler(Handler.Callback {
                        // A result other than 1 means the submission failed
                        if ((it.obj as Json).getInt("result") != 1) {
                            val message = resources.getString(R.string.common_feedback_submit_error)
                            DeviceInfo.helper.showToast(this@FeedBackActivity, message)
                            findViewById<Button>(R.id.btn_submit).isEnabled = true
                            // Returning true marks the message handled and skips the success path
                            // below.
                            return@Callback true
                        }
                        startActivity(Intent(this@FeedBackActivity, FeedBackSuccessActivity::class.java))
                        // The 500 ms sleep and a second Handler are passed on, and that Handler's
                        // callback empties the field and turns the button back on.
                        DeviceInfo.helper.postCallbackToHandler({ DeviceInfo.helper.sleep(500) },
                                Handler(Handler.Callback {
                                    findViewById<EditText>(R.id.et_content).text.clear()
                                    findViewById<Button>(R.id.btn_submit).isEnabled = true
                                    false
                                }))
                        false
                    }))
        }
    }
}
