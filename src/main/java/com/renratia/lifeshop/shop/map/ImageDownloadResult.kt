package com.renratia.lifeshop.shop.map

/** Outcome of preloadImages for one url. */
sealed class ImageDownloadResult

/**
 * Only a successful load carries a size; a failure carries just the message.
 */
class SuccessfulDownload(val url: String, val size: ImageSize) : ImageDownloadResult()

class FailedDownload(val url: String, val errorMessage: String) : ImageDownloadResult()
