/*
 * Exercises the client end to end. The test class itself serves as query subscriber, WebSocket
 * state subscriber and token provider, and each callback appends a string to seen, so the tests
 * assert on the order of events. The client helper opens a client with no state subscriber inside
 * runBlocking and closes it when the block ends, even on failure.
 */
package dev.convex.android

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

// Runs against the stand-in in stubs/, whose tables all clients share: each test has its own.
class MobileConvexClientTest : QuerySubscriber, WebSocketStateSubscriber, AuthTokenProvider {
    private val seen = mutableListOf<String>()
    private val none = emptyMap<String, String>()
    /**
     * Returns "tok-" plus the flag, so fetchToken(false) gives "tok-false"; individual tests
     * replace it to make fetching fail.
     */
    private var token: (Boolean) -> String = { "tok-$it" }

    override fun onUpdate(value: String) { seen += value }
    override fun onError(message: String, value: String?) { seen += "$message $value" }
    override fun onStateChange(state: WebSocketState) { seen += "$state" }
    override suspend fun fetchToken(forceRefresh: Boolean) = token(forceRefresh)

    private fun client(block: suspend (MobileConvexClient) -> Unit) = runBlocking {
        MobileConvexClient("https://app.example", "test", null).use { block(it) }
    }

    @Test fun connectReportsTheWebSocketState() {
        // Both states are expected to be recorded by the time close returns.
        MobileConvexClient("http://localhost", "test", this).close()
        assertEquals(listOf("CONNECTING", "CONNECTED"), seen)
    }

    @Test fun mutationReturnsTheDocument() = client {
        assertEquals("""{"author":"ann","body":"héllo"}""", it.mutation("mutated:send", mapOf("author" to "\"ann\"", "body" to "\"héllo\"")))
    }

    @Test fun queryListsDocumentsOldestFirst() = client {
        assertEquals("[]", it.query("queried:list", none))
        it.mutation("queried:send", mapOf("n" to "1"))
        it.mutation("queried:send", mapOf("n" to "2"))
        assertEquals("""[{"n":1},{"n":2}]""", it.query("queried:list", none))
    }

    @Test fun actionSeesNoIdentity() = client {
        assertEquals("""{"identity":null,"args":{"n":3}}""", it.action("files:upload", mapOf("n" to "3")))
    }

    @Test fun subscriptionUpdatesUntilClosed() = client {
        // The subscription first reports "[]", then one update after the first mutation; the
        // second mutation happens after close and must not appear in seen.
        val handle = it.subscribe("live:list", none, this)
        it.mutation("live:send", mapOf("n" to "1"))
        handle.close()
        it.mutation("live:send", mapOf("n" to "2"))
        assertEquals(listOf("[]", """[{"n":1}]"""), seen)
    }

    @Test fun setAuthSetsAndClearsTheIdentity() = client {
        it.setAuth("tok-1")
        assertEquals("""{"identity":"tok-1","args":{}}""", it.action("files:upload", none))
        it.setAuth(null)
        assertEquals("""{"identity":null,"args":{}}""", it.action("files:upload", none))
    }

    @Test fun setAuthCallbackKeepsTheFetchedToken() = client {
        it.setAuthCallback(this)
        assertEquals("""{"identity":"tok-false","args":{}}""", it.action("files:upload", none))
    }

    @Test fun unknownFunctionIsAServerError() = client { c ->
        assertEquals("Could not find function for 'list'", assertFailsWith<ClientException.ServerException> { c.query("list", none) }.msg)
        // An unknown function reaches the subscriber through onError with a null value, recorded
        // as the message followed by "null".
        c.subscribe("list", none, this).close()
        assertEquals(listOf("Could not find function for 'list' null"), seen)
    }

    // client() closes it once more.
    @Test fun closedClientRefusesCalls() = client {
        it.destroy()
        // Calls on a destroyed client are expected to throw IllegalStateException.
        assertFailsWith<IllegalStateException> { it.query("t:list", none) }
    }

    @Test fun fakeClientNeedsNoNativeObject() = runBlocking {
        // Overriding query keeps the call from needing native code, since a NoPointer client has
        // no native object.
        object : MobileConvexClient(NoPointer) {
            override suspend fun query(name: String, args: Map<String, String>) = "[]"
        }.use { assertEquals("[]", it.query("t:list", none)) }
    }

    @Test fun failuresReachTheCaller() = client {
        // Expects the top-level InternalException, which only uniffiRustCall throws, for a status
        // not lifted as a ClientError.
        assertEquals("invalid deployment URL: ", assertFailsWith<InternalException> { MobileConvexClient("", "test", null) }.message)
        token = { throw ClientException.InternalException("no session") }
        // A ClientException thrown by the provider is expected to reach the caller as the same
        // subclass with the same message.
        assertEquals("no session", assertFailsWith<ClientException.InternalException> { it.setAuthCallback(this) }.msg)
        token = { throw IllegalStateException("offline") }
        // Any other exception arrives as the top-level InternalException, its message being the
        // original's toString() as uniffiTraitInterfaceCall formats it.
        assertEquals("java.lang.IllegalStateException: offline", assertFailsWith<InternalException> { it.setAuthCallback(this) }.message)
    }
}
