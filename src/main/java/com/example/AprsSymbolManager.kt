package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds one decoded sprite sheet and crops per-symbol icons from it, caching each crop by its
 * symbol string until the sheet is replaced.
 */
object AprsSymbolManager {
    private const val TAG = "AprsSymbolManager"

    private val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded

    private var masterSpriteSheet: Bitmap? = null
    private val iconCache = mutableMapOf<String, Bitmap>()
    private var loadJob: Job? = null

    private val urlsToTry = listOf(
        "https://raw.githubusercontent.com/hessu/aprs-symbols/master/aprs-symbols-24.png",
        "https://lora-aprs.pl/posts/symbole/aprs-symbols.png",
        "https://aprs.fi/static/symbols/aprs-symbols-24.png"
    )

    /**
     * Initializes the manager by loading the sprite sheet from the local file,
     * or downloading and saving it if it is missing or unreadable.
     */
    fun init(context: Context) {
        // A finished load or one still running returns early here; if every source fails the flag
        // stays false, so a later call tries again.
        if (_isLoaded.value || loadJob?.isActive == true) return
        
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val cacheFile = File(context.filesDir, "aprs-symbols.png")
            
            // 1. Try to load from local cache first
            if (cacheFile.exists()) {
                // A file that no longer decodes is deleted so the download below can replace it.
                val loadedSuccessfully = loadFromFile(cacheFile)
                if (loadedSuccessfully) {
                    Log.d(TAG, "Successfully loaded APRS symbols sheet from local file.")
                    _isLoaded.value = true
                    return@launch
                } else {
                    // If cache file is corrupted/unreadable, delete it and redownload
                    cacheFile.delete()
                }
            }

            // 2. If not cached or invalid, try downloading from URLs
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            // Sources are tried in order; the first that decodes as a sheet wins, and any
            // exception just moves on to the next URL.
            for (url in urlsToTry) {
                try {
                    Log.d(TAG, "Attempting to download APRS symbols from: $url")
                    val request = Request.Builder().url(url).build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body?.bytes()
                            if (body != null) {
                                // Save to temporary cache file first
                                val tempFile = File(context.cacheDir, "aprs_temp.png")
                                // The body goes to a temporary file first, so data that fails to
                                // decode never overwrites the cached sheet.
                                tempFile.outputStream().use { out ->
                                    out.write(body)
                                }
                                
                                val loadedSuccessfully = loadFromFile(tempFile)
                                if (loadedSuccessfully) {
                                    // Success loading from temp file! Rename to official cache
                                    tempFile.renameTo(cacheFile)
                                    Log.i(TAG, "Successfully downloaded and saved APRS symbols from $url")
                                    // loadFromFile has already installed the sheet, so anyone
                                    // observing true finds it non-null.
                                    _isLoaded.value = true
                                    return@launch
                                } else {
                                    tempFile.delete()
                                }
                            }
                        } else {
                            Log.w(TAG, "Failed response from $url: ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error downloading from $url", e)
                }
            }
            
            Log.e(TAG, "Could not load or download APRS symbols spritesheet.")
        }
    }

    /**
     * Requires at least 32x6 pixels so the 32-column, 6-row layout yields cells at least one pixel
     * wide and high.
     */
    private fun loadFromFile(file: File): Boolean {
        return try {
            val options = BitmapFactory.Options().apply {
                inScaled = false // Ensure we don't scale pixels
            }
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            if (bitmap != null && bitmap.width >= 32 && bitmap.height >= 6) {
                // Swapping the sheet and clearing crops under one lock keeps crops cut from an
                // older sheet from being returned.
                synchronized(this) {
                    masterSpriteSheet = bitmap
                    iconCache.clear() // reset cache when sprite sheet changes
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding file ${file.absolutePath}", e)
            false
        }
    }

    /**
     * Crops and returns the Bitmap corresponding to the APRS symbol combination.
     */
    fun getSymbolBitmap(symbol: String): Bitmap? {
        val sheet = synchronized(this) { masterSpriteSheet } ?: return null
        return synchronized(this) {
            // On a cache hit this returns from the whole function, releasing the lock.
            iconCache[symbol]?.let { return it }

            try {
                // Symbol properties
                val table = if (symbol.isNotEmpty()) symbol[0] else '/'
                val code = if (symbol.length >= 2) symbol[1] else if (symbol.isNotEmpty()) symbol[0] else ' '
                val asciiIndex = code.code
                
                // Printable codes 33..126 give indices 0..93.
                if (asciiIndex !in 33..126) {
                    throw IllegalArgumentException("Invalid ASCII")
                }

                // Compute coordinates dynamically based on image aspect ratio
                val aspectRatio = sheet.width.toFloat() / sheet.height.toFloat()
                val icon = if (aspectRatio < 1.5f) {
                    // Dense 17-column, 18-row sprite sheet
                    val colWidthF = sheet.width.toFloat() / 17.0f
                    val rowHeightF = sheet.height.toFloat() / 18.0f

                    // Example: '>' (62) gives index 29, block 1, column 13; row 4 on the '/'
                    // table, row 5 otherwise, x at column 14 past the first column. The last block
                    // reaches row 17 of 18.
                    val index = asciiIndex - 33
                    val block = index / 16
                    val gridCol = index % 16

                    val rowOffset = if (table == '/') 1 else 2
                    val gridRow = block * 3 + rowOffset

                    val cellXF = (gridCol + 1) * colWidthF
                    val cellYF = gridRow * rowHeightF

                    // Small padding to prevent cropped icon overlapping with neighbor cells
                    val padX = colWidthF * 0.1f
                    val padY = rowHeightF * 0.1f

                    // Example: 24-pixel cells give 2.4 pixels of padding and a 19-pixel crop;
                    // clamping keeps the rectangle inside the sheet for createBitmap.
                    val cellX = (cellXF + padX).toInt().coerceIn(0, (sheet.width - 1).coerceAtLeast(0))
                    val cellY = (cellYF + padY).toInt().coerceIn(0, (sheet.height - 1).coerceAtLeast(0))
                    
                    val cellW = (colWidthF - 2 * padX).toInt().coerceIn(1, (sheet.width - cellX).coerceAtLeast(1))
                    val cellH = (rowHeightF - 2 * padY).toInt().coerceIn(1, (sheet.height - cellY).coerceAtLeast(1))

                    Bitmap.createBitmap(sheet, cellX, cellY, cellW, cellH)
                } else {
                    // Standard 6-row, 32-column spritesheet
                    val colWidth = sheet.width / 32
                    val rowHeight = sheet.height / 6

                    // Example: '>' index 29 gives column 13 (29 on the alternate table) and row 1;
                    // index 93 reaches row 5, the last of 6.
                    val index = asciiIndex - 33
                    // The alternate table occupies the right half of the sheet
                    val gridCol = index % 16 + if (table == '/') 0 else 16
                    val gridRow = index / 16

                    val cellX = gridCol * colWidth
                    val cellY = gridRow * rowHeight

                    val safeX = cellX.coerceIn(0, (sheet.width - colWidth).coerceAtLeast(0))
                    val safeY = cellY.coerceIn(0, (sheet.height - rowHeight).coerceAtLeast(0))
                    val safeW = colWidth.coerceAtMost(sheet.width - safeX).coerceAtLeast(1)
                    val safeH = rowHeight.coerceAtMost(sheet.height - safeY).coerceAtLeast(1)

                    Bitmap.createBitmap(sheet, safeX, safeY, safeW, safeH)
                }

                // Keyed by the full string, so "/>" and "\>" are cached separately.
                iconCache[symbol] = icon
                icon
            } catch (e: Exception) {
                Log.e(TAG, "Error cropping symbol: $symbol", e)
                // Invalid symbols give null, and nothing is cached for them.
                null
            }
        }
    }
}
