/*
 * Hosts the whole app in one activity that wires the Compose UI to a view model, a pronunciation
 * speaker and an update installer. Update work follows the visible lifecycle: onStart registers
 * the download receiver and starts checks and tracking, and onStop undoes each in turn. Intent
 * extras can request an update check or opening the learning screen, both at launch and via
 * onNewIntent. Touch-downs report user interaction to the view model, and notification permission
 * is requested at most once.
 */
package jp.sollanix.app

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import jp.sollanix.app.audio.PronunciationSpeaker
import jp.sollanix.app.audio.SpeechPlaybackState
import jp.sollanix.app.audio.SpeechRequest
import jp.sollanix.app.data.BiyoriApi
import jp.sollanix.app.data.SessionStore
import jp.sollanix.app.learning.LearningReminderSettingsStore
import jp.sollanix.app.ui.AppViewModel
import jp.sollanix.app.ui.BiyoriApp
import jp.sollanix.app.ui.theme.SollaNixTheme
import jp.sollanix.app.update.AppUpdateInstaller
import jp.sollanix.app.update.installedVersionCode

class MainActivity : ComponentActivity() {
    private lateinit var pronunciationSpeaker: PronunciationSpeaker
    /**
     * Compose state, so each value the speaker reports through onStateChanged recomposes
     * BiyoriApp.
     */
    private var speechState by mutableStateOf<SpeechPlaybackState>(SpeechPlaybackState.Initializing)
    /**
     * A counter rather than a flag, so a repeated request still changes the value the UI sees:
     * launch with the extra gives 1, and a second such intent gives 2.
     */
    private var openLearningRequest by mutableStateOf(0)
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started; the permission result is ignored.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The installer is asked to check for a finished download whenever any download
            // completes.
            if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                updateInstaller.installIfDownloadFinished()
            }
        }
    }
    /**
     * The factory runs only when the view model is first created, so the API client and stores are
     * built once and survive configuration changes.
     */
    private val appViewModel: AppViewModel by viewModels {
        AppViewModel.Factory(
            api = BiyoriApi(SERVER_URL),
            sessionStore = SessionStore(applicationContext),
            reminderStore = LearningReminderSettingsStore(applicationContext),
            installedVersionCode = installedVersionCode(applicationContext),
        )
    }
    /**
     * Lazy because it needs both the activity and the view model; download state changes flow
     * straight into the view model.
     */
    private val updateInstaller by lazy {
        AppUpdateInstaller(
            activity = this,
            onStateChanged = appViewModel::onUpdateDownloadState,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a cold start; onNewIntent handles the same extra when the activity already
        // exists.
        if (intent.getBooleanExtra(EXTRA_OPEN_LEARNING, false)) {
            openLearningRequest += 1
        }
        // Must be assigned before setContent, because the bound reference
        // pronunciationSpeaker::stop reads the property when the composition is built.
        pronunciationSpeaker = PronunciationSpeaker(
            baseUrl = SERVER_URL,
            onStateChanged = { speechState = it },
            onPlaybackError = {
                Toast.makeText(this, "音声を読み込めませんでした。もう一度お試しください。", Toast.LENGTH_LONG).show()
            },
        )

        enableEdgeToEdge()
        setContent {
            SollaNixTheme {
                BiyoriApp(
                    viewModel = appViewModel,
                    speechState = speechState,
                    onSpeak = ::speak,
                    onPlayOriginal = ::playOriginalAudio,
                    onStopSpeech = pronunciationSpeaker::stop,
                    onDownloadLatestApk = updateInstaller::downloadOrInstall,
                    openLearningRequest = openLearningRequest,
                )
            }
        }
        askForUpdateNotificationsOnce()
    }

    override fun onStart() {
        super.onStart()
        // DOWNLOAD_COMPLETE is sent by the download provider, so the receiver has to be exported.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Paired with the calls in onStop so checks and download tracking only run while the
        // activity is visible.
        appViewModel.startForegroundUpdateChecks()
        updateInstaller.resumeTracking()
    }

    override fun onStop() {
        appViewModel.stopForegroundUpdateChecks()
        updateInstaller.stopTracking()
        // Matches the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(downloadReceiver)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Re-check for updates in the background whenever the activity resumes.
        appViewModel.checkForUpdate(force = false)
        updateInstaller.onResume()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so one gesture reports one interaction rather than one per move
        // event.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            appViewModel.onUserInteraction()
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest extras.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_CHECK_FOR_UPDATE, false)) {
            appViewModel.checkForUpdate()
        }
        if (intent.getBooleanExtra(EXTRA_OPEN_LEARNING, false)) {
            openLearningRequest += 1
        }
    }

    override fun onDestroy() {
        // Guards against onCreate having ended before the speaker was assigned.
        if (::pronunciationSpeaker.isInitialized) pronunciationSpeaker.shutdown()
        super.onDestroy()
    }

    private fun speak(request: SpeechRequest) {
        // A false return means playback could not start; failures reported later arrive through
        // onPlaybackError instead.
        if (!pronunciationSpeaker.speak(request)) {
            Toast.makeText(this, "音声を読み込めませんでした。", Toast.LENGTH_LONG).show()
        }
    }

    private fun playOriginalAudio(clipId: Long, url: String) {
        // Same pattern as speak, for a clip's original audio.
        if (!pronunciationSpeaker.playOriginal(clipId, url)) {
            Toast.makeText(this, "元ネタ音声を読み込めませんでした。", Toast.LENGTH_LONG).show()
        }
    }

    private fun askForUpdateNotificationsOnce() {
        // Below Android 13 no runtime permission exists, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val preferences = getSharedPreferences("biyori_updates", Context.MODE_PRIVATE)
        if (preferences.getBoolean("notification_permission_asked", false)) return

        // The flag is stored before launching, so a dismissed or denied dialog is never shown
        // again.
        preferences.edit { putBoolean("notification_permission_asked", true) }
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    companion object {
        /**
         * Boolean intent extras, both read with a default of false.
         */
        const val EXTRA_CHECK_FOR_UPDATE = "check_for_update"
        const val EXTRA_OPEN_LEARNING = "open_learning"

        /** The server's address; a run or a test points it elsewhere with -Dbiyori.server.url. */
        val SERVER_URL: String get() = System.getProperty("biyori.server.url") ?: "https://app.example"
    }
}
