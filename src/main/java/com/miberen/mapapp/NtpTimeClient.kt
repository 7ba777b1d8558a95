package com.miberen.mapapp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A small SNTP client (RFC 4330) that asks a time server for the current time.
 */
class NtpTimeClient {

    /**
     * The server's transmit time in ms since 1970 at index 0 and the round trip in ms at index 1.
     *
     * @throws IOException when the server cannot be reached or does not answer in time.
     */
    @Throws(IOException::class)
    fun requestTime(host: String, connectTimeout: Int, readTimeout: Int): LongArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = readTimeout
            val address = InetAddress.getByName(host)
            socket.connect(InetSocketAddress(address, NTP_PORT))
            val buffer = ByteArray(48)
            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 0x1B
            val sent = System.currentTimeMillis()
            socket.send(DatagramPacket(buffer, buffer.size))
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val roundTrip = System.currentTimeMillis() - sent
            return longArrayOf(readTimestamp(buffer, TRANSMIT_OFFSET), roundTrip)
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUInt32(buffer, offset)
        val fraction = readUInt32(buffer, offset + 4)
        return (seconds - SECONDS_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L
    }

    private fun readUInt32(buffer: ByteArray, offset: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = (v shl 8) or (buffer[offset + i].toLong() and 0xFF)
        return v
    }

    companion object {
        private const val NTP_PORT = 123
        private const val TRANSMIT_OFFSET = 40
        private const val SECONDS_1900_TO_1970 = 2208988800L
    }
}
