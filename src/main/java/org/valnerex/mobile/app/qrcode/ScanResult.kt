package org.valnerex.mobile.app.qrcode

/** The text a scanned QR code holds. */
class ScanResult(val content: String)
