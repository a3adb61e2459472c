/*
 * Walks one client through each kind of call. It prints WebSocket state changes, sends a mutation,
 * subscribes, mutates again so the subscriber sees an update, queries, closes the subscription,
 * sets a token and runs an action. Argument values are JSON text, so strings carry their own
 * quotes.
 */
import dev.convex.android.*
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val client = MobileConvexClient("https://app.example", "example", object : WebSocketStateSubscriber {
        override fun onStateChange(state: WebSocketState) = println("state: $state")
    })
    println("mutation: " + client.mutation("messages:send", mapOf("author" to "\"ann\"", "body" to "\"hi\"")))
    val subscription = client.subscribe("messages:list", emptyMap(), object : QuerySubscriber {
        override fun onUpdate(value: String) = println("update: $value")
        override fun onError(message: String, value: String?) = println("error: $message")
    })
    println("mutation: " + client.mutation("messages:send", mapOf("author" to "\"bob\"", "body" to "\"hello\"")))
    println("query: " + client.query("messages:list", emptyMap()))
    subscription.close()
    client.setAuth("tok-1")
    println("action: " + client.action("files:upload", mapOf("n" to "3")))
    client.close()
}
