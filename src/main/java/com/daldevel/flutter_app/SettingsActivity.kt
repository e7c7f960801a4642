/*
 * Builds a settings screen entirely in code, with a bottom bar of two tabs that swap what is shown
 * in one shared content frame: pose models with tracking toggles, and a Google account panel. Each
 * show call clears the frame and rebuilds its tab from stored state, so the screen always reflects
 * what is on disk and in saved settings. A model install downloads on a background thread and
 * posts each progress change back to the UI thread, which rebuilds the models tab. The
 * installingModel and installProgress fields carry that download state between the thread and
 * modelRow. Whenever a model, selection or setting changes, the activity result is set to
 * RESULT_OK.
 */
package com.daldevel.flutter_app

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds no data of its own beyond the tab views and the install progress; every other value is
 * read again from storage each time a tab is drawn.
 */
class SettingsActivity : ComponentActivity() {
    /**
     * Single host whose children are replaced by showModels and showAccount, so only one tab's
     * views exist at a time.
     */
    private lateinit var content: FrameLayout
    private lateinit var settingsTab: Button
    private lateinit var accountTab: Button
    /**
     * Lazy, so the manager is created on first sign-in or sign-out and not while the activity is
     * still being constructed.
     */
    private val credentialManager by lazy { CredentialManager.create(this) }
    /**
     * Non-null only while a download runs; it blocks a second install and tells modelRow which row
     * draws a progress bar. It is only written on the UI thread.
     */
    private var installingModel: ModelCatalog? = null
    /**
     * Whole percent from 0 to 100 of the running download, shown by that row.
     */
    private var installProgress = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        content = FrameLayout(this)
        // Both tabs must exist before showModels runs, because selectTab reads both lateinit
        // fields.
        settingsTab = navigationButton("Models") { showModels() }
        accountTab = navigationButton("Account") { showAccount() }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF181715.toInt())
            // Zero height with weight 1 makes the content frame take all height left above the tab
            // bar.
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(10), dp(16), dp(16))
                background = roundedBackground(0xFF252320.toInt(), dp(18).toFloat())
                addView(settingsTab, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    rightMargin = dp(6)
                })
                addView(accountTab, LinearLayout.LayoutParams(0, dp(48), 1f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        // The models tab is the first one shown.
        showModels()
    }

    /**
     * Rebuilds the whole models tab each time it is called, including every progress update, so
     * install state and saved toggles are read fresh on each call.
     */
    private fun showModels() {
        selectTab(settingsTab)
        content.removeAllViews()

        val scroll = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(40), dp(28), dp(28))
        }
        layout.addView(title("Pose models"))
        layout.addView(description(
            "Install a model before starting a workout. You can switch, reinstall, or remove models here."
        ))
        // Only rows after the first get a top gap, so the list starts flush under the description.
        ModelCatalog.entries.forEachIndexed { index, model ->
            layout.addView(modelRow(model), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { if (index > 0) topMargin = dp(8) })
        }
        layout.addView(title("Tracking"), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(32); bottomMargin = dp(16) })
        val saved = TrackingSettings.load(this)
        // The order of these four entries must match the TrackingSettings constructor, because the
        // listener below passes options[0] to options[3] by position.
        val options = listOf(
            Triple("Responsive tracking", "Follows quick movements more closely.", saved.responsiveTracking),
            Triple("Partial-body tracking", "Keeps tracking when only part of your body is in frame.", saved.partialBodyTracking),
            Triple("Hide uncertain limbs", "Leaves out limbs the camera cannot see clearly.", saved.hideUncertainLimbs),
            Triple("Extra accuracy", "Prefers accuracy over speed.", saved.extraAccuracy),
        ).map { (title, detail, checked) ->
            checkbox(title, detail, checked).also { option ->
                layout.addView(trackingOption(title, detail, option), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) })
            }
        }
        // Listeners are attached only after the list is complete, so options[3] exists when the
        // lambda runs. The initial isChecked set in checkbox happens before this, so building the
        // tab does not save. Any single toggle saves all four values.
        options.forEach { option ->
            option.setOnCheckedChangeListener { _, _ ->
                TrackingSettings(options[0].isChecked, options[1].isChecked, options[2].isChecked, options[3].isChecked)
                    .save(this)
                // Tells the caller that settings changed even if the user leaves with the back
                // button.
                setResult(RESULT_OK)
            }
        }
        scroll.addView(layout)
        content.addView(scroll)
    }

    /**
     * Reads the stored account on each call and captures it for the button's text and click
     * action.
     */
    private fun showAccount() {
        selectTab(accountTab)
        content.removeAllViews()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(40), dp(28), dp(28))
        }
        layout.addView(title("Account"))
        // Null means no one is signed in, which selects the sign-in text and action.
        val account = GoogleAccount.load(this)
        layout.addView(description(account?.let {
            "Signed in as ${it.email}. Your tracking settings and downloaded components remain on this device."
        } ?: "Sign in with Google to identify your workouts on this device."))
        layout.addView(Button(this).apply {
            text = if (account == null) "SIGN IN WITH GOOGLE" else "SIGN OUT"
            textSize = 15f
            setTextColor(Color.WHITE)
            background = roundedBackground(0xFFCC785C.toInt(), dp(12).toFloat())
            // Uses the account captured when the tab was built; showAccount runs again after
            // sign-in or sign-out, so the button is recreated with the new state.
            setOnClickListener { if (account == null) signInWithGoogle() else signOut() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)
        ).apply { topMargin = dp(8) })
        content.addView(layout)
    }

    private fun signInWithGoogle() {
        // Turning off the authorized-accounts filter lets the picker offer any Google account on
        // the device, not only ones that already approved this app.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // The main executor makes both callbacks run on the UI thread, so they can rebuild views
        // and show toasts directly.
        credentialManager.getCredentialAsync(
            this,
            request,
            null,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    // Any credential that is not a Google ID token is rejected without saving
                    // anything.
                    if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        showAccountError("Google did not return an account.")
                        return
                    }
                    try {
                        // createFrom throws when the data bundle cannot be parsed; the catch below
                        // turns that into a toast and leaves the stored account unchanged.
                        GoogleIdTokenCredential.createFrom(credential.data).apply {
                            GoogleAccount(id, displayName).save(this@SettingsActivity)
                        }
                        // Redraws the tab so it shows the signed-in text and a sign-out button.
                        showAccount()
                    } catch (_: Exception) {
                        showAccountError("Could not read the Google account.")
                    }
                }

                override fun onError(error: GetCredentialException) {
                    Log.e("GoogleSignIn", "Credential request failed", error)
                    // The error is logged in full, and a generic message is shown when the
                    // exception carries none.
                    showAccountError(error.message ?: "Google sign-in was cancelled or unavailable.")
                }
            }
        )
    }

    private fun signOut() {
        // The local account is cleared before the async call, so the app counts as signed out even
        // if clearing the credential state fails. Both callbacks only redraw the tab.
        GoogleAccount.clear(this)
        credentialManager.clearCredentialStateAsync(
            ClearCredentialStateRequest(),
            null,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<Void?, ClearCredentialException> {
                override fun onResult(result: Void?) = showAccount()
                override fun onError(error: ClearCredentialException) = showAccount()
            }
        )
    }

    private fun showAccountError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Picks one of three states per row: downloading, installed or not installed. The downloading
     * check comes first, so a model being reinstalled shows progress instead of its buttons.
     */
    private fun modelRow(model: ModelCatalog): LinearLayout {
        val installed = model.isInstalled(this)
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(14), dp(14))
            background = roundedBackground(0xFF252320.toInt(), dp(12).toFloat())

            addView(TextView(context).apply {
                text = model.label
                textSize = 17f
                setTextColor(0xFFFAF9F5.toInt())
            })
            addView(TextView(context).apply {
                // Appends the install status to the catalog description, for example a description
                // followed by "Installed".
                text = "${model.description} ${if (installed) "Installed" else "Not installed"}"
                textSize = 14f
                setTextColor(0xFFA09D96.toInt())
                setPadding(0, dp(4), 0, dp(12))
            })

            addView(LinearLayout(context).apply {
                gravity = Gravity.END
                if (installingModel == model) {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ProgressBar(
                            context,
                            null,
                            android.R.attr.progressBarStyleHorizontal
                        ).apply {
                            isIndeterminate = false
                            max = 100
                            progress = installProgress
                        }, LinearLayout.LayoutParams(dp(156), LinearLayout.LayoutParams.WRAP_CONTENT))
                        addView(TextView(context).apply {
                            text = "Downloading $installProgress%"
                            textSize = 12f
                            gravity = Gravity.CENTER
                            setTextColor(0xFFA09D96.toInt())
                            setPadding(0, dp(4), 0, 0)
                        })
                    })
                } else if (installed) {
                    addView(modelAction("USE") {
                        ModelCatalog.select(this@SettingsActivity, model)
                        setResult(RESULT_OK)
                        // Choosing a model closes the screen right away, with RESULT_OK set just
                        // before finishing.
                        finish()
                    })
                    addView(modelAction("REINSTALL") {
                        installModel(model)
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { leftMargin = dp(6) })
                    addView(modelAction("DELETE") {
                        model.file(this@SettingsActivity).delete()
                        // The selection is cleared only when the deleted model was the selected
                        // one, so it does not keep pointing at the removed file.
                        if (ModelCatalog.selected(this@SettingsActivity) == model) {
                            ModelCatalog.clearSelection(this@SettingsActivity)
                        }
                        setResult(RESULT_OK)
                        // Redraws so this row now shows the INSTALL button.
                        showModels()
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { leftMargin = dp(6) })
                } else {
                    addView(modelAction("INSTALL") {
                        installModel(model)
                    })
                }
            })
        }
    }

    /**
     * Shared style for the small row buttons; each call makes a new button bound to its own
     * action.
     */
    private fun modelAction(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        textSize = 11f
        setTextColor(Color.WHITE)
        background = roundedBackground(0xFFCC785C.toInt(), dp(10).toFloat())
        setOnClickListener { action() }
    }

    /**
     * Returns at once if any download is running, so only one install happens at a time. State is
     * set and the tab redrawn before the thread starts, so the row shows 0% immediately.
     */
    private fun installModel(model: ModelCatalog) {
        if (installingModel != null) return
        installingModel = model
        installProgress = 0
        showModels()
        // Network and file work run off the UI thread; every field and view change goes back
        // through runOnUiThread.
        Thread {
            try {
                val target = model.file(this)
                target.parentFile?.mkdirs()
                // Download into a side file and only move it into place once its size matches.
                val temp = File(target.parentFile, "${target.name}.download")
                val connection = (URL(model.downloadUrl).openConnection() as HttpURLConnection).apply {
                    // Timeouts are in milliseconds: 15 seconds to connect and 60 seconds for each
                    // read.
                    connectTimeout = 15_000
                    readTimeout = 60_000
                }
                // Any status other than 200 becomes an exception and takes the catch path, which
                // shows the message and resets the install state.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException(
                        "Model server returned HTTP ${connection.responseCode}."
                    )
                }
                connection.inputStream.use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        var reportedProgress = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // The multiplication is done in Long so large files don't overflow.
                            // For example, 5,000,000 of 20,000,000 bytes gives 500,000,000 /
                            // 20,000,000 = 25. The cap holds the bar at 100 if the server sends
                            // more bytes than expected.
                            val progress = ((downloaded * 100) / model.sizeBytes)
                                .toInt()
                                .coerceAtMost(100)
                            // A UI rebuild is posted only when the whole percent changes, so there
                            // are at most 101 rebuilds instead of one per 8 KB read.
                            if (progress != reportedProgress) {
                                reportedProgress = progress
                                runOnUiThread {
                                    installProgress = progress
                                    showModels()
                                }
                            }
                        }
                    }
                }
                connection.disconnect()
                // A size that differs from the catalog size fails the install. The side file stays
                // on disk, and a later attempt rewrites it from the start because outputStream
                // truncates it.
                if (temp.length() != model.sizeBytes) {
                    throw IllegalStateException("The model download was incomplete.")
                }
                // The old file is removed first so a reinstall replaces it; if the rename then
                // fails, the model is left uninstalled.
                target.delete()
                if (!temp.renameTo(target)) {
                    throw IllegalStateException("Could not save the model.")
                }
                // Success clears the install state and redraws, so the row shows USE, REINSTALL
                // and DELETE.
                runOnUiThread {
                    installingModel = null
                    setResult(RESULT_OK)
                    showModels()
                }
            } catch (error: Exception) {
                // Any failure, including a bad status, a timeout or a size mismatch, clears
                // installingModel so another install can start.
                runOnUiThread {
                    installingModel = null
                    Toast.makeText(
                        this,
                        "Could not install model: ${error.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    showModels()
                }
            }
        }.start()
    }

    /**
     * Builds a tappable row that stands in for the hidden CheckBox. A tap flips its state, which
     * fires the save listener set up in showModels, then restyles the row.
     */
    private fun trackingOption(
        title: String,
        detail: String,
        option: CheckBox
    ): LinearLayout {
        val state = TextView(this).apply {
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(5), dp(10), dp(5))
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(dp(18), dp(14), dp(18), dp(14))

            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = title
                    textSize = 17f
                    setTextColor(0xFFFAF9F5.toInt())
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(state)
            })
            addView(TextView(context).apply {
                text = detail
                textSize = 14f
                setTextColor(0xFFA09D96.toInt())
                setLineSpacing(dp(3).toFloat(), 1f)
                setPadding(0, dp(6), 0, 0)
            })

            setOnClickListener {
                // Setting isChecked here fires the CheckBox change listener, which is what saves
                // the settings.
                option.isChecked = !option.isChecked
                updateTrackingOption(option, state, this)
            }
            // Styles the row once for the starting state, before any tap.
            updateTrackingOption(option, state, this)
        }
    }

    /**
     * Restyles one row from its CheckBox: an ON or OFF label, an accent or muted pill, and a
     * lighter or darker card.
     */
    private fun updateTrackingOption(
        option: CheckBox,
        state: TextView,
        container: LinearLayout
    ) {
        val enabled = option.isChecked
        state.text = if (enabled) "ON" else "OFF"
        state.setTextColor(if (enabled) Color.WHITE else 0xFFA09D96.toInt())
        state.background = roundedBackground(
            if (enabled) 0xFFCC785C.toInt() else 0xFF35322E.toInt(),
            dp(999).toFloat()
        )
        container.background = roundedBackground(
            if (enabled) 0xFF252320.toInt() else 0xFF1E1D1B.toInt(),
            dp(12).toFloat()
        )
    }

    private fun title(value: String) = TextView(this).apply {
        text = value
        textSize = 30f
        setTextColor(0xFFFAF9F5.toInt())
    }

    private fun description(value: String) = TextView(this).apply {
        text = value
        textSize = 15f
        setTextColor(0xFFA09D96.toInt())
        setLineSpacing(dp(4).toFloat(), 1f)
        setPadding(0, dp(12), 0, dp(24))
    }

    private fun navigationButton(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        textSize = 13f
        setTextColor(0xFFFAF9F5.toInt())
        background = roundedBackground(Color.TRANSPARENT, dp(10).toFloat())
        setOnClickListener { action() }
    }

    /**
     * Compares by identity, so exactly the given tab is highlighted and the other is reset to
     * transparent.
     */
    private fun selectTab(selected: Button) {
        listOf(settingsTab, accountTab).forEach { tab ->
            tab.setTextColor(
                if (tab === selected) 0xFF181715.toInt() else 0xFFFAF9F5.toInt()
            )
            tab.background = roundedBackground(
                if (tab === selected) 0xFFE8A55A.toInt() else Color.TRANSPARENT,
                dp(10).toFloat()
            )
        }
    }

    private fun checkbox(title: String, detail: String, checked: Boolean) =
        CheckBox(this).apply {
            // Holds both lines of text, although the row built by trackingOption is what appears
            // on screen.
            text = "$title\n$detail"
            isChecked = checked
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(0xFFFAF9F5.toInt())
            buttonTintList = ColorStateList.valueOf(0xFFE8A55A.toInt())
            setPadding(dp(4), dp(12), 0, dp(12))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

    /**
     * Makes a new drawable on each call, so views never share one mutable background.
     */
    private fun roundedBackground(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
