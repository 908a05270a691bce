/*
 * Thin extension wrappers expose Okio conversions among files, streams, sources, sinks, buffering
 * and gzip. gzip and gunzip chain these to compress and decompress whole byte arrays in memory,
 * and each closes its outer stream when done.
 */
package cloudconfig.method

import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString
import okio.GzipSink
import okio.GzipSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

fun ByteString.byteStringSize(): Int = this.size

fun Sink.toBufferedSink(): BufferedSink {
    return this.buffer()
}

fun Source.toGzipSource(): GzipSource {
    return GzipSource(this)
}

fun File.fileToSink(): Sink {
    return this.sink()
}

fun OutputStream.outputStreamToSink(): Sink {
    return this.sink()
}

fun InputStream.inputStreamToSource(): Source {
    return this.source()
}

/**
 * Decompresses the entire gzip stream into one array; closing the buffered source also closes the
 * GzipSource and the byte stream below it.
 */
fun ByteArray.gunzip(): ByteArray{
    val source = ByteArrayInputStream(this).source()
    val bufferedSource = GzipSource(source).buffer()
    val bytes = bufferedSource.readByteArray()
    bufferedSource.close()
    return bytes
}

fun Source.toBufferedSource(): BufferedSource {
    return this.buffer()
}

fun Sink.toGzipSink(): GzipSink {
    return GzipSink(this)
}

fun File.fileToSource(): Source {
    return this.source()
}

/**
 * The output buffer starts at the input size, but it grows if the compressed result is larger.
 */
fun ByteArray.gzip(): ByteArray{
    val byteArrayOutputStream = ByteArrayOutputStream(this.size)
    try {
        val gzipSink = byteArrayOutputStream.outputStreamToSink().toGzipSink().toBufferedSink()
        try {
            gzipSink.write(this)
        } finally {
            // Closing the gzip sink flushes the compressed data and writes the gzip trailer, so
            // the bytes are complete only after this runs.
            gzipSink.close()
        }
        // The bytes are copied out only after the sink is closed, so they include the trailer.
        return byteArrayOutputStream.toByteArray()
    } finally {
        byteArrayOutputStream.close()
    }
}
