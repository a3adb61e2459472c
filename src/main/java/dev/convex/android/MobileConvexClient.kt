/*
 * Wraps a native client handle so Kotlin code can run queries, mutations, actions, auth changes
 * and subscriptions on it through UniffiLib. The callCounter and wasDestroyed fields work together
 * so that the native handle is freed exactly once: at the last decrement after destroy, never
 * while a call is still starting. Each suspend method lowers its arguments with FfiConverter
 * objects and starts the native call inside callWithPointer. It then passes uniffiRustCallAsync
 * the poll, complete and free functions for the matching future kind, a lift function and
 * ClientException.ErrorHandler.
 */
package dev.convex.android

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class MobileConvexClient: Disposable, AutoCloseable, MobileConvexClientInterface

{
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The clean action captures only the pointer, so cleanable.clean later frees this exact
        // handle.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here pointer is null, so the registered clean action does nothing when run.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Delegates to the Pointer constructor with the handle returned by the native constructor;
    // webSocketStateSubscriber may be null and is lowered as an optional value.
    constructor(deploymentUrl: kotlin.String, clientId: kotlin.String, webSocketStateSubscriber: WebSocketStateSubscriber?) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_constructor_mobileconvexclient_new(
        FfiConverterString.lower(deploymentUrl),
        FfiConverterString.lower(clientId),
        FfiConverterOptionalTypeWebSocketStateSubscriber.lower(webSocketStateSubscriber),_status)
    })


    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each in-progress callWithPointer adds one;
    // reaching 0 means clean has been triggered. Example: 1, a call starts and it becomes 2,
    // destroy makes it 1, the call ends and it becomes 0, so the handle is freed then.
    private val callCounter = AtomicLong(1)

    // If a call is in flight, the decrement here does not reach zero, and freeing moves to that
    // call's finally block.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets the client be used with Kotlin's use block; repeated calls are no-ops through destroy's
    // compare-and-set.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means clean has run or is about to run, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a cloned pointer from uniffiClonePointer rather than the stored
            // one; the finally decrement runs even if the block throws.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Only reached here when destroy already ran while this call was in progress.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, from the NoPointer constructor, skips the native free call.
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_convexmobile_fn_free_mobileconvexclient(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        // The !! throws NullPointerException for an object built with NoPointer, so every method
        // on such an object fails here.
        return uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_convexmobile_fn_clone_mobileconvexclient(pointer!!, _status)
}
    }

    @Throws(ClientException::class) suspend override fun `action`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String {
        // callWithPointer returns as soon as the native call hands back its future, so the counter
        // covers starting the call but not the later await inside uniffiRustCallAsync.
        return uniffiRustCallAsync(
        callWithPointer {
    // Uses the rust_buffer future functions because the result is a string that is lifted from a
    // buffer; native errors surface as ClientException through ErrorHandler.
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_method_mobileconvexclient_action(
        it,
        FfiConverterString.lower(`name`),FfiConverterMapStringString.lower(`args`)
    )
    },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        ClientException.ErrorHandler,
    )
    }

    @Throws(ClientException::class) suspend override fun `mutation`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String {
        // Same flow as action, only with the mutation entry point; the result is a string lifted
        // from a buffer.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_method_mobileconvexclient_mutation(
        it,
        FfiConverterString.lower(`name`),FfiConverterMapStringString.lower(`args`)
    )
    },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        ClientException.ErrorHandler,
    )
    }

    @Throws(ClientException::class) suspend override fun `query`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>): kotlin.String {
        // Same flow as action, with the query entry point.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_method_mobileconvexclient_query(
        it,
        FfiConverterString.lower(`name`),FfiConverterMapStringString.lower(`args`)
    )
    },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        ClientException.ErrorHandler,
    )
    }

    @Throws(ClientException::class) suspend override fun `setAuth`(`token`: kotlin.String?) {
        // A null token is lowered as an absent optional value; the void future functions are used,
        // and the lift returns Unit.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_method_mobileconvexclient_set_auth(
        it,
        FfiConverterOptionalString.lower(`token`)
    )
    },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        ClientException.ErrorHandler,
    )
    }

    @Throws(ClientException::class) suspend override fun `setAuthCallback`(`provider`: AuthTokenProvider?) {
        // A null provider is lowered as an absent optional value, with the same void future
        // handling as setAuth.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_method_mobileconvexclient_set_auth_callback(
        it,
        FfiConverterOptionalTypeAuthTokenProvider.lower(`provider`)
    )
    },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        ClientException.ErrorHandler,
    )
    }

    @Throws(ClientException::class) suspend override fun `subscribe`(`name`: kotlin.String, `args`: Map<kotlin.String, kotlin.String>, `subscriber`: QuerySubscriber): SubscriptionHandle {
        // Uses the pointer future functions because the result is a native object handle, which
        // FfiConverterTypeSubscriptionHandle lifts into a SubscriptionHandle.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_convexmobile_fn_method_mobileconvexclient_subscribe(
        it,
        FfiConverterString.lower(`name`),FfiConverterMapStringString.lower(`args`),FfiConverterTypeQuerySubscriber.lower(`subscriber`)
    )
    },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_convexmobile_rust_future_free_pointer(future) },
        // lift function
        { FfiConverterTypeSubscriptionHandle.lift(it) },
        // Error FFI converter
        ClientException.ErrorHandler,
    )
    }



    companion object
    
}
