package com.alsavan.app

// Result of an image fetch: raw bytes and their MIME type.
class FetchedImage(val bytes: ByteArray, val mime: String)
