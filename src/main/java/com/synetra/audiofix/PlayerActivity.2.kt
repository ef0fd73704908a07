package com.synetra.audiofix

import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.asksira.loopingviewpager.LoopingViewPager
import com.crashlytics.android.Crashlytics
import com.synetra.audiofix.adapters.FilterAdapter
import com.synetra.audiofix.error.PurchaseError
import com.synetra.audiofix.error.PurchaseQueryError
import com.synetra.audiofix.fragments.ExportDialogFragment
import com.synetra.audiofix.iap.runPurchaseEqualizerFlow
import com.synetra.audiofix.iap.runPurchaseFullAccessFlow
import com.synetra.audiofix.models.EqSettings
import com.synetra.audiofix.models.Filter
import com.synetra.audiofix.models.MediaFile
import com.synetra.audiofix.models.WaveAnalyzeData
import com.synetra.audiofix.utils.CommonSharedPreference
import com.synetra.audiofix.utils.ProgressCollector
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.hide
import com.synetra.audiofix.utils.invisible
import com.synetra.audiofix.utils.show
import com.synetra.audiofix.utils.mediaprocessing.AudioExtractor
import com.synetra.audiofix.utils.mediaprocessing.FileImporterTask
import com.synetra.audiofix.utils.mediaprocessing.MediaMerger
import com.synetra.audiofix.views.EqualizerLayout
import com.synetra.audiofix.views.ExoPlayerContentView
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlin.math.roundToInt

class PlayerActivity : AppCompatActivity(), PurchasesUpdatedListener {

    companion object {
        fun launch(parent: AppCompatActivity, data: Uri, fromStorageAccess: Boolean?) {
            val playerScreen = Intent(parent, PlayerActivity::class.java)
            playerScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            playerScreen.data = data
            playerScreen.putExtra("fromStorageAccess", fromStorageAccess)
            parent.startActivity(playerScreen)
        }
    }

    var audioExtractFinished = false
    var tracking = false
    lateinit var mediaFile: MediaFile
    var maxGain = 0.0
    var optimalGain = 0.0
    var lastVideoTrackPosition = 0.0
    var lastAudioTrackPosition = 0.0
    private lateinit var extractedAudioFile: File
    private var audioExtractor: AudioExtractor? = null
    private var bufferSizeString: String? = null
    private var sampleRateString: String? = null
    private val filterList = ArrayList<Filter>()
    private var longPressed = false
    var audioPlayerDuration = 0.0
    var audioPlayerProgress = 0.0
    private var errorEliminated = false
    var lastVolumeSeekBarProgress: Int = 0

    private var exportMenuItem: MenuItem? = null

    private lateinit var localStorage: CommonSharedPreference
    private lateinit var billingClient: BillingClient

    private val buttonActionListener = object : ExportDialogFragment.ButtonActionListener {
        override fun tappedButtonType(exportType: ExportDialogFragment.ExportType) {
            messageHandler.sendMessage(messageHandler.obtainMessage(MEDIA_MERGER_START, exportType.name))
        }
    }

    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            Log.i("", (seekBar.progress * 0.01).toFloat().toString())
            Log.i("PlayerActivity", this@PlayerActivity.percentageToGain((seekBar.progress * 0.01).toFloat(), maxGain.toFloat()).toString())
            onChangeVolumeGain(this@PlayerActivity.percentageToGain((seekBar.progress * 0.01).toFloat(), maxGain.toFloat()))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    private val indicatorPageChangeListener = object : LoopingViewPager.IndicatorPageChangeListener {
        override fun onIndicatorPageChange(newIndicatorPosition: Int) {
            if (filterList[newIndicatorPosition].title == "EQ") {
                findViewById<EqualizerLayout>(R.id.layout_eq).show()
                findViewById<Button>(R.id.button_reset_eq).show()
                this@PlayerActivity.updateEqSettings(findViewById<EqualizerLayout>(R.id.layout_eq).eqSettings)
                if (!localStorage.isEqPurchased && !localStorage.isEqSubscription)
                    this@PlayerActivity.disableEqualizer()
            } else {
                findViewById<Button>(R.id.button_reset_eq).hide()
                findViewById<EqualizerLayout>(R.id.layout_eq).hide()
                findViewById<CardView>(R.id.cardView_eq_purchase).hide()
            }
            this@PlayerActivity.onFxSelect(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)
        }

        override fun onIndicatorProgress(selectingPosition: Int, progress: Float) {}
    }

    private val compareButtonListener = View.OnTouchListener { view, event ->
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (view.id) {
            R.id.compareButton -> when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.i("PlayerActivity", String.format("volume_SeekBar.getProgress() ACTION_DOWN :: %d", findViewById<SeekBar>(R.id.volume_SeekBar).progress))
                    lastVolumeSeekBarProgress = findViewById<SeekBar>(R.id.volume_SeekBar).progress
                    onFxOff()
                    findViewById<SeekBar>(R.id.volume_SeekBar).progress = (100 * gainToPercentage(1F, maxGain.toFloat())).roundToInt()
                    findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = false
                }
                MotionEvent.ACTION_UP -> {
                    Log.i("PlayerActivity", String.format("volume_SeekBar.getProgress() ACTION_UP:: %d", findViewById<SeekBar>(R.id.volume_SeekBar).progress))
                    this@PlayerActivity.onFxSelect(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)
                    findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = true
                    findViewById<SeekBar>(R.id.volume_SeekBar).progress = lastVolumeSeekBarProgress
                }
            }
            R.id.filterViewPager -> when (event.action) {
                MotionEvent.ACTION_DOWN -> longPressHandler.postDelayed(pressRunnable, 350L)
                MotionEvent.ACTION_UP -> {
                    longPressHandler.removeCallbacks(pressRunnable)
                    findViewById<View>(R.id.filterViewPagerGrayOut).hide()
                    if (longPressed) {
                        this@PlayerActivity.onFxSelect(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)
                        this@PlayerActivity.updateEqSettings(findViewById<EqualizerLayout>(R.id.layout_eq).eqSettings)
                    }
                    longPressed = false
                    if(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition==0) {
                        findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = true
                        findViewById<SeekBar>(R.id.volume_SeekBar).progress = lastVolumeSeekBarProgress
                    }
                }
            }
        }
        false
    }

    private val longPressHandler = Handler()
    private val pressRunnable = Runnable {
        longPressed = true
        Log.d("PlayerActivity", "long pressed")
        findViewById<View>(R.id.filterViewPagerGrayOut).show()
        if(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition==0) {
            lastVolumeSeekBarProgress = findViewById<SeekBar>(R.id.volume_SeekBar).progress
            onFxOff()
            findViewById<SeekBar>(R.id.volume_SeekBar).progress = (100 * gainToPercentage(1F, maxGain.toFloat())).roundToInt()
            findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = false
        }
        else {
            onFxOff()
        }

    }

    val timeToSleep = 1000
    val initPlayersPositionTracking = InitPlayersPositionTracking(this)
    val onProgressListener = OnProgressListener(this)
    val onPlaybackStateChangeListener = OnPlaybackStateChangeListener(this)

    private val AUDIO_EXTRACTOR_ERROR_CODE = 1
    private val MEDIA_MERGER_SUCCESS_CODE = 2
    private val MEDIA_MERGER_ERROR_CODE = 3
    private val MEDIA_MERGER_START = 4

    private var messageHandler: Handler = Handler {

        when {
            it.what == AUDIO_EXTRACTOR_ERROR_CODE -> {
                Toast.makeText(this, it.obj.toString(), Toast.LENGTH_LONG).show()
                setExtractingProgress(false)
                finish()
            }
            it.what == MEDIA_MERGER_START -> startMediaMerger(ExportDialogFragment.ExportType.valueOf(it.obj.toString()))
            it.what == MEDIA_MERGER_ERROR_CODE -> {
                Toast.makeText(this, it.obj.toString(), Toast.LENGTH_SHORT).show()
                setSavingProgress(false)
            }
            it.what == MEDIA_MERGER_SUCCESS_CODE -> {
                setSavingProgress(false)
                val mediumSaveResultData = it.obj as Triple<String, String, String> // unpack obj
                val resultFilePath = mediumSaveResultData.first
                val resultFileMimeType = mediumSaveResultData.second
                val resultFileExportType = mediumSaveResultData.third
                ResultActivity.launch(this, resultFilePath, resultFileMimeType, resultFileExportType != ExportDialogFragment.ExportType.ORIGINAL.name)
                finish()
            }
        }
        false
    }

    private val analyzerTask = AnalyzerTask(this)

    private fun startMediaMerger(exportType: ExportDialogFragment.ExportType) {
        setSavingProgress(true)
        val eq = findViewById<EqualizerLayout>(R.id.layout_eq).eqSettings
        saveFinalAudio(extractedAudioFile.absolutePath, mediaFile.resultAudioWaveFile.absolutePath, findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition, percentageToGain((findViewById<SeekBar>(R.id.volume_SeekBar).progress * 0.01).toFloat(), maxGain.toFloat()), eq.band1On!!, eq.band2On!!, eq.band3On!!, eq.band4On!!, eq.band5On!!, eq.band6On!!, eq.band1Level, eq.band2Level, eq.band3Level, eq.band4Level, eq.band5Level, eq.band6Level, eq.band1Freq, eq.band2Freq, eq.band3Freq, eq.band4Freq, eq.band5Freq, eq.band6Freq, eq.band1Q, eq.band2Q, eq.band3Q, eq.band4Q, eq.band5Q, eq.band6Q)
        val mediaMerger = MediaMerger(this,this.cacheDir,object : MediaMerger.MergerListener{
            override fun onFinish(resultMediaFile: File) {
                Log.i("PlayerActivity", "scan file " + Uri.fromFile(resultMediaFile))
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(resultMediaFile)
                    )
                )
                val mimeType: String =
                    when (exportType) {
                        ExportDialogFragment.ExportType.AUDIO -> "audio/aac"
                        ExportDialogFragment.ExportType.SHARE,
                        ExportDialogFragment.ExportType.ORIGINAL -> "video/mp4"
                    }
                // pack resultMediaFile path, mimeType and exportType
                messageHandler.sendMessage(messageHandler.obtainMessage(MEDIA_MERGER_SUCCESS_CODE, Triple(resultMediaFile.path, mimeType, exportType.name)))
            }

            override fun onError(error: Exception) {
                error.printStackTrace()
                messageHandler.sendMessage(messageHandler.obtainMessage(MEDIA_MERGER_ERROR_CODE, error.localizedMessage))
            }

            override fun onProgress(progress: Float) {
                findViewById<TextView>(R.id.progress_label).text = getString(R.string.extracting_text) + String.format(
                    "%.0f",
                    progress * 100
                ) + "%"
            }

        })
        if (exportType==ExportDialogFragment.ExportType.AUDIO)
            mediaMerger.setExportType(MediaMerger.ExportType.AudioOnly)
        else if(exportType==ExportDialogFragment.ExportType.SHARE)
            mediaMerger.setExportType(MediaMerger.ExportType.Share)

        mediaMerger
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mediaFile)
    }

    init {
        System.loadLibrary("SuperpoweredEngine")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        localStorage = CommonSharedPreference(this)

        findViewById<CardView>(R.id.cardView_eq_purchase).click {
            runPurchaseEqualizerFlow(this, billingClient)
        }

        findViewById<Button>(R.id.button_reset_eq).click {
            findViewById<EqualizerLayout>(R.id.layout_eq).setEQDefaultValues()
        }

        findViewById<EqualizerLayout>(R.id.layout_eq).setupEqViews()
        findViewById<EqualizerLayout>(R.id.layout_eq).setListener(::updateEqSettings)

        var strLine: String? = null
        val buf = StringBuilder("")
        try {
            BufferedReader(
                FileReader(
                    File(this.getPublicAlbumStorageDir("xs").toString() + File.separator + "MyFile.txt")
                )
            ).use { reader ->
                while (reader.readLine().also { strLine = it } != null) buf.append(strLine)
                Log.d("Output", buf.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (buf.toString() == "first_time_exporter")
            localStorage.setFirstTimerExporterFalse()

        setupIAPOnCreate()
        billingClient = BillingClient.newBuilder(this).setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) queryPurchases()
                else {
                    val purchaseQueryError = PurchaseQueryError("startConnection failed with code $billingResponseCode")
                    Crashlytics.logException(purchaseQueryError)
                    Log.e("PlayerActivity", purchaseQueryError.message)
                }
            }
            override fun onBillingServiceDisconnected() {}
        })

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        findViewById<Button>(R.id.compareButton).setOnTouchListener(compareButtonListener)

        val filterViewPager = findViewById<LoopingViewPager>(R.id.filterViewPager).apply {
            clipToPadding = false
            setPadding(150, 35, 150, 35)
            pageMargin = 45
            setOnTouchListener(compareButtonListener)
        }
        val filters = filterViewPager.resources.getStringArray(R.array.name_filter)
        val filtersDescriptions = filterViewPager.resources.getStringArray(R.array.description_filter)
        for (i in filters.indices) {
            filterList.add(Filter(filters[i], filtersDescriptions[i]))
        }
        filterViewPager.adapter = FilterAdapter(this@PlayerActivity, filterList, true)

        filterViewPager.setIndicatorPageChangeListener(indicatorPageChangeListener)
        findViewById<SeekBar>(R.id.volume_SeekBar).setOnSeekBarChangeListener(onSeekBarChangeListener)
        Log.e("PlayerActivity", "onCreate")
        handleIntent(intent)

        // Check if this is the first run
        val isFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("playerFirstRun", true)
        if (isFirstRun) {
            Log.e("PlayerActivity", "This is the first run")
            findViewById<RelativeLayout>(R.id.overlayView).show()
            // save running configs
            val settings: SharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
            val editableSettings = settings.edit()
            editableSettings.putBoolean("playerFirstRun", false)
            editableSettings.apply()
        } else {
            findViewById<RelativeLayout>(R.id.overlayView).invisible()
        }
    }

    private fun queryPurchases() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResponseCode, list ->
            if (billingResponseCode == BillingClient.BillingResponse.OK && list != null) {
                for (purchaseRecord in list) {
                    if (purchaseRecord.sku == "full_access") localStorage.setApplicationFullAccess()
                    else if (purchaseRecord.sku == "eq") { localStorage.setEqualizerPurchasedTrue(); this.enableEqualizer() }
                }
            }
            else {
                val purchaseQueryError = PurchaseQueryError("queryPurchaseHistoryAsync failed with code $billingResponseCode")
                Crashlytics.logException(purchaseQueryError)
                Log.e("PlayerActivity", purchaseQueryError.message)
            }
        }

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { billingResponseCode, list ->
            if (billingResponseCode == BillingClient.BillingResponse.OK && list != null) {
                localStorage.setApplicationFullAccessSubscription(false)
                localStorage.setEqualizerSubscription(false)
                for (purchaseRecord in list) {
                    if (purchaseRecord.sku == "unlimited_exports_id") localStorage.setApplicationFullAccessSubscription(true)
                    else if (purchaseRecord.sku == "equalizer_id") { localStorage.setEqualizerSubscription(true); this.enableEqualizer() }
                }
            }
            else {
                val purchaseQueryError = PurchaseQueryError("queryPurchaseHistoryAsync failed with code $billingResponseCode")
                Crashlytics.logException(purchaseQueryError)
                Log.e("PlayerActivity", purchaseQueryError.message)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val installer: String? = packageManager.getInstallerPackageName(packageName)
        try {
            if (installer!!.startsWith("com.amazon")) {
                PurchasingService.getUserData()
                PurchasingService.getPurchaseUpdates(true)
            }
        } catch (e: NullPointerException) {
            PurchasingService.getUserData()
            PurchasingService.getPurchaseUpdates(true)
        }
    }

    private fun setupIAPOnCreate() {
        val purchasingListener = object : PurchasingListener {
            override fun onUserDataResponse(response: UserDataResponse) {}

            override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
                if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    val receipts = response.receipts
                    for (receipt in receipts) {
                        if (receipt.sku == "Unlimited_AF") localStorage.setApplicationFullAccess()
                        else if (receipt.sku == "eq") localStorage.setEqualizerPurchasedTrue()
                    }
                    if (response.hasMore()) PurchasingService.getPurchaseUpdates(false)
                }
                else if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.FAILED) {
                    val purchaseError = PurchaseError("onPurchaseUpdatesResponse failed with code ${response.requestStatus}")
                    Crashlytics.logException(purchaseError)
                }
            }

            override fun onPurchaseResponse(response: PurchaseResponse) {
                if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    val receipt = response.receipt
                    Log.d("PlayerActivity", "onPurchaseResponse: receipt json:" + receipt.toJSON())
                    PurchasingService.notifyFulfillment(receipt.receiptId, FulfillmentResult.FULFILLED)
                    if (receipt.sku == "eq") { localStorage.setEqualizerPurchasedTrue(); this@PlayerActivity.enableEqualizer() }
                    else if (receipt.sku == "Unlimited_AF") localStorage.setApplicationFullAccess()
                }
                else { val purchaseError = PurchaseError("onPurchaseResponse failed with code ${response.requestStatus}")
                    Crashlytics.logException(purchaseError)
                }
            }

            override fun onProductDataResponse(response: ProductDataResponse) {}
        }

        Log.d("PlayerActivity", "onCreate: registering PurchasingListener")
        PurchasingService.registerListener(applicationContext, purchasingListener)
        var configinfo = "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE
        Log.d("PlayerActivity", configinfo)
    }

    private fun getPublicAlbumStorageDir(albumName: String): File {
        // Get the directory with the given name in the public pictures directory.
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName)
        file.mkdirs()
        return file
    }

    override fun onNewIntent(intent: Intent) {
        super<AppCompatActivity>.onNewIntent(intent)
        Log.e("PlayerActivity", "onNewIntent")
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        val videoUri = intent.data ?: return
        setExtractingProgress(true)
        Log.e("PlayerActivity", videoUri.toString())
        Crashlytics.log("Processing video: $videoUri" )

        FileImporterTask(this,this.intent.getBooleanExtra("fromStorageAccess", false),
                object : FileImporterTask.FileImporterCallback {
                    override fun success(pickedFile: File) {
                        queryVideos(pickedFile.absolutePath)
                    }

                    override fun error(e: Exception) {
                        e.printStackTrace()
                        try {
                            val secondAttempt = this@PlayerActivity.intent.getBooleanExtra("fromStorageAccess", true)
                            if (secondAttempt) {
                                Crashlytics.logException(e)
                                showErrorAndClose("Error opening selected file (" + e.message + ")")
                            } else { // retry the import through storage access
                                FileImporterTask(this@PlayerActivity, true, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUri)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            Crashlytics.logException(ex)
                            showErrorAndClose("Unrecoverable error opening file (" + ex.message + ")")
                        }
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUri)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        exportMenuItem = menu.findItem(R.id.action_export)
        exportMenuItem?.setEnabled(audioExtractFinished)
        return super.onCreateOptionsMenu(menu)
    }

    fun gotItPressed(view : View) {
        findViewById<RelativeLayout>(R.id.overlayView).invisible()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_export -> {
                if (localStorage.isFirstTimerExporter || localStorage.isFullAccess || localStorage.isFullAccessSubscription) {
                    val exportDialog = ExportDialogFragment()
                    exportDialog.setButtonActionListener(buttonActionListener)
                    exportDialog.show(supportFragmentManager, exportDialog.tag)
                    true
                } else {
                    this.runPurchaseFullAccessFlow(billingClient)
                    super.onOptionsItemSelected(item)
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setExtractingProgress(extracting : Boolean) {
        if (extracting) {
            Log.d("PlayerActivity", "Video extracting STARTED")
            findViewById<LinearLayout>(R.id.progress_indicator).show()
            findViewById<TextView>(R.id.progress_label).setText(R.string.loading_video)

            exportMenuItem?.setEnabled(false)
        } else {
            Log.d("PlayerActivity", "Video extracting FINISHED")
            findViewById<LinearLayout>(R.id.progress_indicator).hide()
            exportMenuItem?.setEnabled(true)
        }
    }

    private fun setSavingProgress(saving: Boolean) {
        if (saving) {
            findViewById<ExoPlayerContentView>(R.id.videoPlayerView).pause()
            Log.d("PlayerActivity", "Video saving STARTED")
            findViewById<LinearLayout>(R.id.progress_indicator).show()
            findViewById<TextView>(R.id.progress_label).setText(R.string.extracting_text)
            exportMenuItem?.setEnabled(false)
        } else {
            Log.d("PlayerActivity", "Video saving FINISHED")
            findViewById<LinearLayout>(R.id.progress_indicator).hide()
            exportMenuItem?.setEnabled(true)
        }
    }

    fun reduceVideoError(diff : Double, videoTrackPosition : Double) {
        if (diff > 0f && !errorEliminated) {
            findViewById<ExoPlayerContentView>(R.id.videoPlayerView).seekTo((videoTrackPosition + diff).toInt())
            errorEliminated=true
        }
    }

    fun queryVideos(videoData : String) {
        Log.i("PlayerActivity", "queryVideos videoData $videoData")

        findViewById<ExoPlayerContentView>(R.id.videoPlayerView).clear()
        Log.i("PlayerActivity", "queryVideos called")

        try {
            this.mediaFile = MediaFile(videoData, File(this.cacheDir, "_result_audio_wave.wav"))
        } catch (e: Throwable) {
            e.printStackTrace()
            Crashlytics.logException(e)
            this.showErrorAndClose("Error opening selected file (" + e.message + ")")
            return
        }

        val progressCollector = ProgressCollector { progress ->
            findViewById<TextView>(R.id.progress_label).text = getString(R.string.loading_video) + String.format("%.0f", progress * 100) + "%"
        }
        val extractProgressSink = progressCollector.createSink(5)
        val analyzeProgressSink = progressCollector.createSink(2)

        this.audioExtractor?.cancel(true)
        val extractor = AudioExtractor(this.cacheDir, object: AudioExtractor.ExtractorListener {
            override fun onProgress(progress: Float) = extractProgressSink.publish(progress)

            override fun onError(error: Exception) {
                this@PlayerActivity.showErrorAndClose(error.localizedMessage)
            }

            override fun onFinish(extractedAudioFile: File) {
                findViewById<TextView>(R.id.progress_label).text = getString(R.string.loading_video)
                this@PlayerActivity.extractedAudioFile = extractedAudioFile

                try {
                    val audioFileLength = extractedAudioFile.length().toInt()
                    this@PlayerActivity.initAudioPlayer(sampleRateString!!.toInt(), bufferSizeString!!.toInt(), extractedAudioFile.absolutePath, 0, audioFileLength)
                    analyzerTask.execute(extractedAudioFile.absolutePath, analyzeProgressSink)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Crashlytics.logException(e)
                    this@PlayerActivity.showErrorAndClose("Error initializing audio player")
                }
            }
        })
        extractor
                .execute(mediaFile)
        this.audioExtractor = extractor
    }

    override fun onPause() {
        super.onPause()
        this.onStopPlaying()
        longPressHandler.removeCallbacks(pressRunnable)
    }

    override fun onStop() {
        super.onStop()
        findViewById<ExoPlayerContentView>(R.id.videoPlayerView).clear()
        Log.i("PlayerActivity", "onStop called")
    }

    override fun onDestroy() {
        super<AppCompatActivity>.onDestroy()

        this.onStopPlaying()
        this.destroyAudioPlayer()
        this.audioExtractor?.cancel(true)

        cleanFilesDirectory()

        this.tracking = false
        Log.i("PlayerActivity", "onDestroy called")
    }

    fun initSuperpowered() {
        Log.i("PlayerActivity", "initSuperpowered initialized")

        val am: AudioManager = ContextCompat.getSystemService(this, AudioManager::class.java)!!

        sampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        bufferSizeString = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)

        if (sampleRateString == null) sampleRateString = "44100" // Use default values.
        if (bufferSizeString == null) bufferSizeString = "512"
    }

    // Logs the entries of the files directory
    private fun cleanFilesDirectory() {
        val mypath = this.filesDir
        if (mypath.isDirectory) {
            val childrens = mypath.list()
            Log.i("PlayerActivity", "childrens : " + childrens.size)
            for (children in childrens) Log.i("PlayerActivity", "children : " + children)
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (item in purchases!!) {
                when(item.sku) {
                    "eq" -> { localStorage.setEqualizerPurchasedTrue(); this.enableEqualizer() }
                    "full_access" -> localStorage.setApplicationFullAccess()
                    "equalizer_id" -> { localStorage.setEqualizerSubscription(true); this.enableEqualizer() }
                    "unlimited_exports_id" -> localStorage.setApplicationFullAccessSubscription(true)
                }
            }
        }
    }

    private fun enableEqualizer() {
        findViewById<EqualizerLayout>(R.id.layout_eq).setEQActiveNonActive(true, 1F)
        findViewById<CardView>(R.id.cardView_eq_purchase).hide()
    }

    private fun disableEqualizer() {
        findViewById<EqualizerLayout>(R.id.layout_eq).setEQActiveNonActive(false, 0.5F)
        findViewById<CardView>(R.id.cardView_eq_purchase).show()
    }

    fun showErrorAndClose(message: String) {
        messageHandler.sendMessage(messageHandler.obtainMessage(AUDIO_EXTRACTOR_ERROR_CODE, message))
    }

    private fun updateEqSettings(eq: EqSettings) {
        this.eqSettings(eq.band1On!!, eq.band2On!!, eq.band3On!!, eq.band4On!!, eq.band5On!!, eq.band6On!!, eq.band1Level, eq.band2Level, eq.band3Level, eq.band4Level, eq.band5Level, eq.band6Level, eq.band1Freq, eq.band2Freq, eq.band3Freq, eq.band4Freq, eq.band5Freq, eq.band6Freq, eq.band1Q, eq.band2Q, eq.band3Q, eq.band4Q, eq.band5Q, eq.band6Q)
    }

    private fun percentageToGain(percentage : Float, maxGain : Float) : Float{
        return if (percentage < 0.5f) percentage * 2f else (percentage - 0.5f) * 2f * maxGain + 1F
    }

    fun gainToPercentage(gain : Float, maxGain : Float) : Float{
        return if (gain < 1) (gain) / 2f else (gain) / (maxGain) * 0.5f + 0.5f
    }

    // Native audio engine functions
    private external fun eqSettings(band1On: Boolean, band2On: Boolean, band3On: Boolean, band4On: Boolean, band5On: Boolean, band6On: Boolean, band1Level: Float, band2Level: Float, band3Level: Float, band4Level: Float, band5Level: Float, band6Level: Float, band1Freq: Float, band2Freq: Float, band3Freq: Float, band4Freq: Float, band5Freq: Float, band6Freq: Float, band1Q: Float, band2Q: Float, band3Q: Float, band4Q: Float, band5Q: Float, band6Q: Float)
    private external fun onFxSelect(value: Int)
    private external fun onFxOff()
    private external fun onChangeVolumeGain(VolumeLevel: Float)
    private external fun saveFinalAudio(inputFile: String, outputFile: String, selectedEffect: Int, volumeGain: Float, band1On: Boolean, band2On: Boolean, band3On: Boolean, band4On: Boolean, band5On: Boolean, band6On: Boolean, band1Level: Float, band2Level: Float, band3Level: Float, band4Level: Float, band5Level: Float, band6Level: Float, band1Freq: Float, band2Freq: Float, band3Freq: Float, band4Freq: Float, band5Freq: Float, band6Freq: Float, band1Q: Float, band2Q: Float, band3Q: Float, band4Q: Float, band5Q: Float, band6Q: Float)
    private external fun destroyAudioPlayer()
    private external fun initAudioPlayer(samplerate: Int, buffersize: Int, audioFileName: String, audioFileOffset: Int, audioFileLength: Int)
    external fun onStopPlaying()
    external fun onPlayPause(play: Boolean)
    external fun onPositionChanged(position: Double)
    external fun analyzeData(inputFile: String, analyzerProgressCallback: WaveAnalyzeCallback): WaveAnalyzeData
}
