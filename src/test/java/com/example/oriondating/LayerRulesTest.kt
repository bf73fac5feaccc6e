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
        StandIn.url
        val service = SslRetrofitGenerator.generateService(context).create(FeedService::class.java)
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
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val setting = System.setProperty("oriondating.server", "http://127.0.0.1:${server.address.port}")
        try {
            val service = SslRetrofitGenerator.generateService(context).create(FeedService::class.java)
            val page = FeedRepository(service).getMatchRequests("token", null).toList().last()
            assertEquals(emptyList<Any>(), (page as RequestStatus.Success).data.data)
        } finally {
            System.setProperty("oriondating.server", setting)
            server.stop(0)
        }
    }

    @Test
    fun uploadAnnouncesAsManyChunksAsItSends() = runBlocking {
        StandIn.url
        val file = File(context.cacheDir, "two-chunks.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val (me, partnerId) = StandIn.matchedPair()
        val manager = MessageUploadManager(context, me, MessageUploadConfig(chunkSize = 1024))
        val result = manager.enqueueMessage(MessageUploadRequest(text = "hi", files = listOf(Uri.fromFile(file)), recipientId = partnerId))
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
    }

    @Test
    fun queuedMessageIsRetriedWhileRetryableThenFails() {
        val direct = Executor { it.run() }
        val dao = Room.inMemoryDatabaseBuilder(context, MessageDatabase::class.java).allowMainThreadQueries()
            .setQueryExecutor(direct).setTransactionExecutor(direct).build().messageQueueDao()
        // No server listens on port 1: every send fails with a ConnectException, a retryable error.
        val service = Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(Json.asConverterFactory("application/json".toMediaType()))
            .build().create(MessageService::class.java)
        runTest {
            val queue = MessageQueueService(dao, MessageRepository(context, service), backgroundScope, "token")
            val id = queue.enqueueMessage("me", "you", "hello").id
            fun settle() = repeat(100) { runCurrent(); Thread.sleep(10) }
            suspend fun withStatus(status: MessageStatus) = dao.getMessagesForRetry(status, Long.MAX_VALUE)
            for (attempt in 1..4) {
                settle()
                val row = withStatus(MessageStatus.RETRY_SCHEDULED).single()
                assertEquals(attempt, row.retryCount)
                assertTrue(row.nextRetryTime!! > System.currentTimeMillis())
                // Time passes: the retry is due, and the retry processor's next round sends it again.
                dao.updateMessage(row.copy(nextRetryTime = 0))
                advanceTimeBy(10_001)
            }
            settle()
            val failed = withStatus(MessageStatus.FAILED).single()
            assertEquals(id, failed.id)
            assertEquals(null, failed.nextRetryTime)
        }
    }

    @Test
    fun callStateMachineMovesOnlyAlongItsTransitions() {
        val machine = CallStateMachine.createDefault()
        assertThrows(IllegalStateException::class.java) { machine.process(CallEvent.EndCall) }
        assertEquals(CallState.Idle, machine.currentState.value)
        assertEquals(CallState.Requested, machine.process(CallEvent.InitiateCall))
        assertEquals(CallState.Connected, machine.process(CallEvent.CallAccepted))
        assertThrows(IllegalStateException::class.java) { machine.process(CallEvent.IncomingCall) }
        assertEquals(CallState.Ended, machine.process(CallEvent.EndCall))
        assertEquals(CallState.Idle, machine.process(CallEvent.NullEvent))
    }
}
