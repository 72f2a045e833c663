/*
 * The settings screen binds to a StreamingService only if one is already running, holding that
 * binding from onStart to onStop. SettingsPanel fills in the preferences: it attaches editors and
 * summary providers, stores picked document URIs with persisted access, and hands login changes to
 * CredentialChangeListener with the SecureStore. Certificate passwords, relay pairing and
 * unpairing reach the service only while it is bound. Otherwise the password is ignored and the
 * relay actions show a message. While the panel's view is started, StatusPollTask runs, and
 * refreshStatus rebuilds the status line from the service, the relay_status preference and the
 * secure store.
 */
package com.github.sysaza.androidipcamera.activities

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService

import java.io.File
import java.net.NetworkInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.CredentialChangeListener
import unnamed.DispatchHelper
import unnamed.PairingIntent
import unnamed.RelayCallback
import unnamed.SecureStore
import unnamed.StreamingBinder
import unnamed.applyCertificatePassword

/** The settings screen: SettingsPanel over every setting the app reads. */
class SettingsActivity : AppCompatActivity() {
    /** The running StreamingService while this screen is bound to it. */
    var streamingService: StreamingService? = null
        /**
         * Only the connection callbacks and onStop change this.
         */
        private set
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves this null.
            streamingService = (binder as? StreamingBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            streamingService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the existing panel, so a second one is
        // added only when there is no saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsPanel())
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Binds only to a service that runs already; this screen starts none.
        bound = bindService(Intent(this, StreamingService::class.java), connection, 0)
    }

    override fun onStop() {
        if (bound) {
            unbindService(connection)
            bound = false
        }
        // Cleared here because unbinding does not call onServiceDisconnected.
        streamingService = null
        super.onStop()
    }

    /** The screen as CredentialChangeListener sees it: where its messages show, told of a new login. */
    class SettingsActivityHelper(private val panel: SettingsPanel) : ContextWrapper(panel.requireContext()) {
        /**
         * Rebuilds the status summary so its login line matches the new credentials.
         */
        fun onCredentialsChanged() {
            panel.refreshStatus()
        }
    }

    class SettingsPanel : PreferenceFragmentCompat() {
        /**
         * Both launchers are fields so they are registered while the fragment is created, before
         * it starts, as registerForActivityResult requires.
         */
        private val pickCertificate =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) {
                    // TLS: the copy of the file chosen before goes, so that the new file is copied and served.
                    File(requireContext().filesDir, "certificate.p12").delete()
                    // The new URI is stored only after the old copy is gone.
                    keepDocument("certificate_path", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        /**
         * A recording folder needs both read and write grants, which are kept together.
         */
        private val pickRecordingFolder =
            registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
                if (uri != null) {
                    keepDocument(
                        "recording_storage_uri", uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }
            }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            val store = SecureStore(requireContext())
            val helper = SettingsActivityHelper(this)

            // Each editor gets a DispatchHelper with its own number. The six keys in the loop
            // below all share number 0.
            editText("server_port").setOnBindEditTextListener(DispatchHelper(9))
            editText("rtsp_port").setOnBindEditTextListener(DispatchHelper(12))
            for (key in arrayOf("stream_fps", "stream_keyframe_interval", "recording_segment_minutes", "motion_sensitivity", "recording_storage_limit_percent", "motion_record_stop_delay")) {
                editText(key).setOnBindEditTextListener(DispatchHelper(0))
            }
            editText("certificate_password").setOnBindEditTextListener(DispatchHelper(10))
            // The !! lookups throw if a key is missing from R.xml.preferences.
            findPreference<CheckBoxPreference>("auto_start_on_boot")!!.summaryProvider = DispatchHelper(13)

            findPreference<ListPreference>("listen_interface")!!.apply {
                // Names of interfaces that are up are added after the entries from the XML. Each
                // name is also its stored value. A lookup failure leaves only the XML entries.
                val names = runCatching {
                    NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }.map { it.name }
                }.getOrDefault(emptyList())
                entries = entries + names
                entryValues = entryValues + names
                summaryProvider = DispatchHelper(0)
            }

            editText("auth_username").apply {
                // A blank username shows the not-set text.
                summary = store.read("secure_username", "").orEmpty().ifBlank { getString(R.string.settings_not_set) }
                onPreferenceChangeListener = CredentialChangeListener(helper, store, this, 0)
            }
            editText("auth_password").apply {
                // The password is never shown, only *** or the not-set text.
                summary = if (store.read("secure_password", "").isNullOrEmpty()) getString(R.string.settings_not_set) else "***"
                setOnBindEditTextListener(DispatchHelper(11))
                onPreferenceChangeListener = CredentialChangeListener(helper, store, this, 1)
            }

            // The picker offers PKCS#12 files first but allows any type.
            documentPreference("certificate_path") { pickCertificate.launch(arrayOf("application/x-pkcs12", "*/*")) }
            documentPreference("recording_storage_uri") { pickRecordingFolder.launch(null) }

            // TLS: a new certificate password makes a new certificate; the password goes only to the secure store.
            editText("certificate_password").setOnPreferenceChangeListener { _, value ->
                val password = value as String
                val service = (activity as? SettingsActivity)?.streamingService
                // An empty password, or no bound service, does nothing at all.
                if (password.isNotEmpty() && service != null) {
                    // Runs on the IO dispatcher in the service's scope, so it can finish after
                    // this screen closes.
                    service.lifecycleScope.launch(Dispatchers.IO) { service.applyCertificatePassword(this, password) }
                }
                // Returning false keeps the typed password out of SharedPreferences.
                false
            }

            // Relay: a typed code pairs with the relay server URL above (PairingIntent).
            editText("relay_pairing_code").setOnPreferenceChangeListener { _, code ->
                val url = preferenceManager.sharedPreferences?.getString("relay_server_url", null).orEmpty()
                // The success flag is ignored; only the message is shown.
                val result: (Boolean, String) -> Unit = { _, message -> showRelayResult(message) }
                withService { it.pairRelay(PairingIntent(url, code.toString()), RelayCallback(0, result)) }
                // The code is never saved as the preference's value.
                false
            }
            findPreference<Preference>("relay_unpair")!!.setOnPreferenceClickListener {
                // Nothing is shown here when the service is bound; a toast appears only when it is
                // not.
                withService { it.unpairRelay() }
                true
            }
        }

        private fun withService(action: (StreamingService) -> Unit) {
            val service = (activity as? SettingsActivity)?.streamingService
            if (service != null) action(service) else showRelayResult(getString(R.string.relay_needs_service))
        }

        private fun showRelayResult(message: String) {
            // After the fragment detaches, context is null and late callbacks do nothing.
            val context = context ?: return
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            refreshStatus()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val owner = viewLifecycleOwner
            owner.lifecycleScope.launch {
                // The poll starts on each start and is cancelled on each stop. Because it is tied
                // to the view's lifecycle, it also ends when the view is destroyed.
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    StatusPollTask(this@SettingsPanel).run(this)
                }
            }
        }

        /** Shows the live state at the top: streaming, the relay connection, whether a login is set. */
        fun refreshStatus() {
            val context = context ?: return
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val store = SecureStore(context)
            val streaming = (activity as? SettingsActivity)?.streamingService?.isStreaming == true
            val lines = mutableListOf(getString(if (streaming) R.string.settings_streaming_on else R.string.settings_streaming_off))
            prefs.getString("relay_status", null)?.let { lines += getString(R.string.settings_relay_status, it) }
            // The login counts as set only when the username is not blank and the password is not
            // empty.
            val loginSet = !store.read("secure_username", "").isNullOrBlank() &&
                !store.read("secure_password", "").isNullOrEmpty()
            lines += getString(if (loginSet) R.string.settings_login_set else R.string.settings_login_not_set)
            // Unlike the other lookups, a missing status preference is skipped rather than thrown
            // on.
            findPreference<Preference>("status")?.summary = lines.joinToString("\n")
        }

        private fun editText(key: String): EditTextPreference = findPreference(key)!!

        /** A setting that holds the URI of a document the person picks. */
        private fun documentPreference(key: String, pick: () -> Unit) {
            findPreference<Preference>(key)!!.apply {
                // Shows the stored URI string, or the not-set text when none is stored.
                summary = sharedPreferences?.getString(key, null) ?: getString(R.string.settings_not_set)
                setOnPreferenceClickListener {
                    pick()
                    true
                }
            }
        }

        private fun keepDocument(key: String, uri: Uri, flags: Int) {
            // Keeps access after a restart where the provider allows it.
            runCatching { requireContext().contentResolver.takePersistableUriPermission(uri, flags) }
            findPreference<Preference>(key)!!.apply {
                // Written straight to SharedPreferences, because this preference has no editor.
                // The summary is then updated by hand.
                sharedPreferences?.edit()?.putString(key, uri.toString())?.apply()
                summary = uri.toString()
            }
        }
    }
}
