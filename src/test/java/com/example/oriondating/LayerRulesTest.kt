/*
 * Tests single layers without going through the screens: FeedRepository's status flows, decoding
 * of a missing field, chunked upload, the message queue's retries, date parsing, keeping the emoji
 * cache when a download fails, and the call state machine. Some tests point the app at a local
 * HttpServer or at a closed port by swapping the "oriondating.server" system property, then put
 * the old value back. Others read StandIn.url first, so StandIn's init has started the server
 * before the app's service is built.
 */
package com.example.oriondating

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.feed.data.RequestStatus
import com.example.oriondating.components.feed.repositories.FeedRepository
import com.example.oriondating.components.feed.services.FeedService
import com.example.oriondating.components.messaging.data.MessageStatus
import com.example.oriondating.components.messaging.data.room.MessageDatabase
import com.example.oriondating.components.messaging.repositories.MessageRepository
import com.example.oriondating.components.messaging.sdk.call.CallEvent
import com.example.oriondating.components.messaging.sdk.call.CallState
import com.example.oriondating.components.messaging.sdk.call.CallStateMachine
import com.example.oriondating.components.messaging.services.MessageQueueService
import com.example.oriondating.components.messaging.services.MessageService
import com.example.oriondating.components.messaging.utils.MessageUploadRequest
import com.example.oriondating.components.messaging.utils.fileUpload.MessageUploadConfig
import com.example.oriondating.components.messaging.utils.fileUpload.MessageUploadManager
import com.example.oriondating.components.messaging.utils.DateSerializer
import com.example.oriondating.components.messaging.utils.EmojiCache
import com.example.oriondating.components.messaging.utils.EmojiCategory
import com.example.oriondating.components.messaging.utils.updateEmojisIfNecessary
import com.example.oriondating.components.reusables.DateFormatter
import com.example.oriondating.libs.SslRetrofitGenerator
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Rules of the feed, messaging and call layers that their jobs rest on. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LayerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun feedRepositoryTurnsAnHttpErrorIntoFailureAfterLoading() = runBlocking {
        // Reading StandIn.url runs StandIn's init, which starts the server when nothing listens on
        // its port.
        StandIn.url
        val service = SslRetrofitGenerator.generateService(context).create(FeedService::class.java)
        // The server rejects the unknown token, so the flow emits Loading, then one Failure, and
        // then ends.
        val statuses = FeedRepository(service).getNotifications("not-a-session", null).toList()
        assertEquals(RequestStatus.Loading, statuses[0])
        assertTrue((statuses[1] as RequestStatus.Failure).error is HttpException)
        assertEquals(2, statuses.size)
    }

    @Test
    fun answerWithoutAFieldDecodesToItsDefault() = runBlocking {
        // A server whose match-requests page leaves out "data", as MatchRequestsData allows.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/feed/match-requests") { exchange ->
                val body = """{"nextCursor":null,"total":0}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                // The exact body length goes in the headers, so the client reads the whole body.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // setProperty returns the previous value, which the finally block puts back so later tests
        // reach StandIn again; port 0 let the system pick a free port.
        val setting = System.setProperty("oriondating.server", "http://127.0.0.1:${server.address.port}")
        try {
            val service = SslRetrofitGenerator.generateService(context).create(FeedService::class.java)
            // last() skips the Loading status and takes the final one.
            val page = FeedRepository(service).getMatchRequests("token", null).toList().last()
            // The missing "data" decodes to an empty list.
            assertEquals(emptyList<Any>(), (page as RequestStatus.Success).data.data)
        } finally {
            System.setProperty("oriondating.server", setting)
            server.stop(0)
        }
    }

    @Test
    fun uploadAnnouncesAsManyChunksAsItSends() = runBlocking {
        StandIn.url
        // 2048 bytes at a chunk size of 1024 makes two chunks.
        val file = File(context.cacheDir, "two-chunks.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val (me, partnerId) = StandIn.matchedPair()
        val manager = MessageUploadManager(context, me, MessageUploadConfig(chunkSize = 1024))
        val result = manager.enqueueMessage(MessageUploadRequest(text = "hi", files = listOf(Uri.fromFile(file)), recipientId = partnerId))
        // The exception's text is the failure message, so a failed upload reports its cause.
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
    }

    @Test
    fun queuedMessageIsRetriedWhileRetryableThenFails() {
        // Runs Room work on the calling thread, so each DAO call has finished when it returns, in
        // step with the test scheduler.
        val direct = Executor { it.run() }
        val dao = Room.inMemoryDatabaseBuilder(context, MessageDatabase::class.java).allowMainThreadQueries()
            .setQueryExecutor(direct).setTransactionExecutor(direct).build().messageQueueDao()
        // No server listens on port 1: every send fails with a ConnectException, a retryable error.
        val service = Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(Json.asConverterFactory("application/json".toMediaType()))
            .build().create(MessageService::class.java)
        runTest {
            // The queue's loops run in backgroundScope, which runTest cancels when the test ends.
            val queue = MessageQueueService(dao, MessageRepository(context, service), backgroundScope, "token")
            val id = queue.enqueueMessage("me", "you", "hello").id
            // Runs pending coroutines 100 times with 10 ms real sleeps, about a second, so the
            // real connection failures can come back between rounds.
            fun settle() = repeat(100) { runCurrent(); Thread.sleep(10) }
            suspend fun withStatus(status: MessageStatus) = dao.getMessagesForRetry(status, Long.MAX_VALUE)
            for (attempt in 1..4) {
                settle()
                // After each failed attempt, exactly one row waits as RETRY_SCHEDULED.
                val row = withStatus(MessageStatus.RETRY_SCHEDULED).single()
                // retryCount counts the attempts: 1 after the first failure, up to 4.
                assertEquals(attempt, row.retryCount)
                assertTrue(row.nextRetryTime!! > System.currentTimeMillis())
                // Time passes: the retry is due, and the retry processor's next round sends it again.
                dao.updateMessage(row.copy(nextRetryTime = 0))
                // advanceTimeBy moves only the test scheduler, not the wall clock that
                // nextRetryTime is compared with, which is why the row was made due by hand before
                // the processor's next round.
                advanceTimeBy(10_001)
            }
            // After four scheduled retries the next failure is final: the row turns FAILED and its
            // retry time is cleared.
            settle()
            val failed = withStatus(MessageStatus.FAILED).single()
            assertEquals(id, failed.id)
            assertEquals(null, failed.nextRetryTime)
        }
    }

    @Test
    fun datesReadAsTheDayAndInstantWritten() {
        // The default zone is saved so the finally block can restore it for the other tests.
        val zone = java.util.TimeZone.getDefault()
        // West of UTC, where a date read as UTC midnight shows the day before.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
        try {
            val us = java.util.Locale.US
            // A date alone, read in New York, still shows its own day.
            assertEquals("May 20, 1990", DateFormatter.formatDateString("1990-05-20", DateFormatter.FormatStyle.MEDIUM, us))
            // Day first: no month 25 rolled into the next year.
            assertEquals("Dec 25, 1990", DateFormatter.formatDateString("25/12/1990", DateFormatter.FormatStyle.MEDIUM, us))
            assertEquals("Dec 25, 1990", DateFormatter.formatDateString("25-12-1990", DateFormatter.FormatStyle.MEDIUM, us))
            // A year alone is no timestamp: it comes back as it is.
            assertEquals("1995", DateFormatter.formatDateString("1995", DateFormatter.FormatStyle.MEDIUM, us))
        } finally {
            java.util.TimeZone.setDefault(zone)
        }

        // Wraps the text in quotes as a JSON string and returns the decoded date's epoch
        // milliseconds.
        fun read(text: String) = Json.decodeFromString(DateSerializer, "\"$text\"").time
        fun instant(text: String) = java.time.Instant.parse(text).toEpochMilli()
        // A day-first date with no offset is read as UTC.
        assertEquals(instant("2024-03-14T10:30:00Z"), read("14/03/2024 10:30:00"))
        // 10:30 at +05:00 is 05:30 UTC, and the .123 fraction is kept as 123 ms.
        assertEquals(instant("2024-03-14T05:30:00.123Z"), read("2024-03-14 10:30:00.123+05:00"))
        // The fraction is a part of a second, whatever its digits, and the offset counts with or without a fraction.
        assertEquals(instant("2024-03-14T10:30:00.123Z"), read("2024-03-14 10:30:00.123456+00:00"))
        // .5 is half a second, 500 ms, and "+05" is an offset in hours only.
        assertEquals(instant("2024-03-14T05:30:00.500Z"), read("2024-03-14 10:30:00.5+05"))
        // +05:30 takes off five and a half hours: 10:30 becomes 05:00 UTC.
        assertEquals(instant("2024-03-14T05:00:00Z"), read("2024-03-14 10:30:00+05:30"))
        // Read by many threads at once, through the one serializer, each date comes out as written.
        val days = (1..28).map { "2024-02-%02dT12:00:00.000Z".format(it) }
        // Counts wrong results, exceptions included, since runCatching turns those into null.
        val wrong = java.util.concurrent.atomic.AtomicInteger()
        (1..4).map { Thread { repeat(50) { days.forEach { if (runCatching { read(it) }.getOrNull() != instant(it)) wrong.incrementAndGet() } } }.apply { start() } }.forEach { it.join() }
        // 4 threads × 50 rounds × 28 dates is 5 600 reads, and none may be wrong.
        assertEquals(0, wrong.get())
    }

    @Test
    fun failedEmojiDownloadKeepsTheCachedList() = runBlocking {
        // Seeds the cache with one category and the version "old".
        EmojiCache.saveEmojiData(context, listOf(EmojiCategory("Smileys", "\uD83D\uDE00", listOf("\uD83D\uDE00"))), "old")
        // No server listens on port 1: the version and the list both fail to download.
        val setting = System.setProperty("oriondating.server", "http://127.0.0.1:1")
        try {
            updateEmojisIfNecessary(context)
        } finally {
            System.setProperty("oriondating.server", setting)
        }
        // Both the version and the list survive the failed update.
        assertEquals("old", EmojiCache.getSavedVersion(context))
        assertEquals(listOf("\uD83D\uDE00"), EmojiCache.getEmojiData(context)!!.single().emojis)
    }

    @Test
    fun callStateMachineMovesOnlyAlongItsTransitions() {
        // A new machine starts in Idle.
        val machine = CallStateMachine.createDefault()
        // EndCall has no transition from Idle, so process throws and the state stays Idle.
        assertThrows(IllegalStateException::class.java) { machine.process(CallEvent.EndCall) }
        assertEquals(CallState.Idle, machine.currentState.value)
        assertEquals(CallState.Requested, machine.process(CallEvent.InitiateCall))
        assertEquals(CallState.Connected, machine.process(CallEvent.CallAccepted))
        // IncomingCall has no transition from Connected either.
        assertThrows(IllegalStateException::class.java) { machine.process(CallEvent.IncomingCall) }
        assertEquals(CallState.Ended, machine.process(CallEvent.EndCall))
        // NullEvent takes Ended back to Idle.
        assertEquals(CallState.Idle, machine.process(CallEvent.NullEvent))
    }
}
