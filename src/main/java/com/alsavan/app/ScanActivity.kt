/*
 * Exposes the barcode library's capture screen unchanged under an app-owned class.
 */
package com.alsavan.app

import com.journeyapps.barcodescanner.CaptureActivity

class ScanActivity : CaptureActivity()
