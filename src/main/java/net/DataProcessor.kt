package net

/** Turns a downloaded body into what the caller needs; DownloadTask calls it on success, before finishing. */
abstract class DataProcessor {
    abstract fun process(data: ByteArray)
}
