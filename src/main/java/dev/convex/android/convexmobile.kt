/*
 * Binds Kotlin to the native convexmobile library through JNA: UniffiLib declares the exported
 * functions, and converter objects lower Kotlin values into RustBuffers and lift results back,
 * freeing each buffer they read. Synchronous calls fill a UniffiRustCallStatus that uniffiRustCall
 * checks afterwards, turning a nonzero code into an exception. Method calls instead return a
 * future handle that uniffiRustCallAsync polls, suspending on a continuation kept in a handle map
 * until the native side resumes it, then completing and freeing the future. Kotlin callback
 * objects cross as Long handles into per-type maps, and the native side reaches them through
 * vtables registered when the library is first loaded.
 */
package dev.convex.android

import com.sun.jna.*
import kotlinx.coroutines.*
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

/**
 * Mirrors the native buffer layout field for field: capacity and len are byte counts and data
 * points at native memory, so the field order must stay as declared.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /**
     * The Structure.ByValue marker makes JNA pass the struct itself rather than a pointer to it,
     * which every UniffiLib function taking or returning RustBuffer.ByValue relies on.
     */
    class ByValue : RustBuffer(), Structure.ByValue

    /**
     * A null data pointer reads as an empty buffer; otherwise the view is over native memory, so
     * it must not be used after the buffer is freed.
     */
    internal fun asByteBuffer() = (data?.getByteBuffer(0, len) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)

    internal companion object {
        // Both run through uniffiRustCall without an error handler, so any nonzero status surfaces
        // as an InternalException.
        fun alloc(size: Long) = uniffiRustCall { UniffiLib.INSTANCE.ffi_convexmobile_rustbuffer_alloc(size, it) }
        fun free(buf: ByValue) = uniffiRustCall { UniffiLib.INSTANCE.ffi_convexmobile_rustbuffer_free(buf, it) }
    }
}

/**
 * Code 0 means success, and error_buf holds the message the native side wrote on failure;
 * uniffiRustCall reads both only after the call returns.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue) = ByValue().also { it.code = code; it.error_buf = errorBuf }
    }
}

class InternalException(message: String) : kotlin.Exception(message)

interface UniffiRustCallStatusErrorHandler {
    fun lift(error_buf: RustBuffer.ByValue): kotlin.Exception
}

// Status code 1 is the call's own error, which errorHandler lifts; 2 is an unexpected failure with a message.
internal fun <U> uniffiRustCall(errorHandler: UniffiRustCallStatusErrorHandler? = null, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    // The callback's value is computed first and returned only when the status is still 0; code 1
    // with no handler falls through to the second check, where its error buffer is read as a plain
    // message.
    return callback(status).also {
        if (status.code == 1.toByte() && errorHandler != null) throw errorHandler.lift(status.error_buf)
        if (status.code != 0.toByte()) throw InternalException(FfiConverterString.lift(status.error_buf))
    }
}

/**
 * Runs a Kotlin callback for the native side: on success writeReturn stores the result and the
 * status keeps the code it was given. Any Exception becomes code 2 with e.toString() as the
 * message, e.g. IllegalStateException("offline") yields "java.lang.IllegalStateException:
 * offline".
 */
internal fun <T> uniffiTraitInterfaceCall(callStatus: UniffiRustCallStatus, makeCall: () -> T, writeReturn: (T) -> Unit) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = 2
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Hands out Long handles for Kotlin objects that native code holds. Handles start at 0 and rise by
 * one per insert, so inserting the same object twice yields two handles. get throws
 * NoSuchElementException for an unknown handle, and remove throws NullPointerException once a
 * handle is gone, so each handle can be removed only once.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong()

    fun insert(obj: T) = counter.getAndIncrement().also { map[it] = obj }
    fun get(handle: Long) = map.getValue(handle)
    fun remove(handle: Long) = map.remove(handle)!!
}

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Shared by every async call; each poll inserts a fresh continuation and gets a new handle.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    // The native side passes back as data the handle it received as callbackData; removing it
    // before resuming leaves the map holding only continuations still waiting.
    override fun callback(data: Long, pollResult: Byte) = uniffiContinuationHandleMap.remove(data).resume(pollResult)
}

/**
 * Drives one native future to its result. Each loop turn suspends the coroutine, lends its
 * continuation to pollFunc as a handle, and resumes with the poll result. Once that result is 0,
 * completeFunc collects the raw value and status, uniffiRustCall raises a code-1 error through
 * errorHandler, and liftFunc converts the raw value into T.
 */
internal suspend fun <T, F> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler,
): T {
    try {
        // Poll result 0 is ready; 1 (maybe ready) polls again.
        while (suspendCancellableCoroutine<Byte> {
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(it))
            } != 0.toByte()) continue
        return liftFunc(uniffiRustCall(errorHandler) { completeFunc(rustFuture, it) })
    } finally {
        // Runs on success, failure and cancellation alike, so every path frees the future once,
        // after any value has been taken.
        freeFunc(rustFuture)
    }
}

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(@JvmField var handle: Long = 0, @JvmField var free: UniffiCallbackInterfaceFree? = null) : Structure() {
    /**
     * Copies both fields into this instance, so a struct passed in from the native side can be
     * filled in place rather than replaced.
     */
    fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }
}

internal val uniffiForeignFutureHandleMap = UniffiHandleMap<Job>()

internal object uniffiForeignFutureFreeImpl : UniffiCallbackInterfaceFree {
    // Removing before cancelling drops the map's reference to the job; a handle freed twice throws
    // from remove.
    override fun callback(handle: Long) = uniffiForeignFutureHandleMap.remove(handle).cancel()
}

internal object UniffiForeignFutureStructRustBuffer {
    @Structure.FieldOrder("returnValue", "callStatus")
    class UniffiByValue(@JvmField var returnValue: RustBuffer.ByValue, @JvmField var callStatus: UniffiRustCallStatus.ByValue) : Structure(), Structure.ByValue
}

internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructRustBuffer.UniffiByValue)
}

internal interface UniffiCallbackInterfaceAuthTokenProviderMethod0 : Callback {
    fun callback(uniffiHandle: Long, forceRefresh: Byte, uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer, uniffiCallbackData: Long, uniffiOutReturn: UniffiForeignFuture)
}

internal interface UniffiCallbackInterfaceQuerySubscriberMethod0 : Callback {
    fun callback(uniffiHandle: Long, message: RustBuffer.ByValue, value: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceQuerySubscriberMethod1 : Callback {
    fun callback(uniffiHandle: Long, value: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceWebSocketStateSubscriberMethod0 : Callback {
    fun callback(uniffiHandle: Long, state: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * Vtable field order is positional: QuerySubscriber lists onError before onUpdate even though its
 * interface declares onUpdate first, so each vtable must be built in the order given here.
 */
internal object UniffiVTableCallbackInterfaceAuthTokenProvider {
    @Structure.FieldOrder("fetchToken", "uniffiFree")
    class UniffiByValue(@JvmField var fetchToken: Callback, @JvmField var uniffiFree: Callback) : Structure(), Structure.ByValue
}

internal object UniffiVTableCallbackInterfaceQuerySubscriber {
    @Structure.FieldOrder("onError", "onUpdate", "uniffiFree")
    class UniffiByValue(@JvmField var onError: Callback, @JvmField var onUpdate: Callback, @JvmField var uniffiFree: Callback) : Structure(), Structure.ByValue
}

internal object UniffiVTableCallbackInterfaceWebSocketStateSubscriber {
    @Structure.FieldOrder("onStateChange", "uniffiFree")
    class UniffiByValue(@JvmField var onStateChange: Callback, @JvmField var uniffiFree: Callback) : Structure(), Structure.ByValue
}

internal interface UniffiLib : Library {
    companion object {
        // Loaded on first use, so that a NoPointer object never touches the native side.
        val INSTANCE: UniffiLib by lazy {
            Native.load("convexmobile", UniffiLib::class.java).also {
                uniffiCallbackInterfaceAuthTokenProvider.register(it)
                uniffiCallbackInterfaceQuerySubscriber.register(it)
                uniffiCallbackInterfaceWebSocketStateSubscriber.register(it)
            }
        }
        /**
         * One cleaner shared by all native-backed objects, such as SubscriptionHandle.
         */
        val CLEANER = UniffiCleaner()
    }

    fun ffi_convexmobile_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_convexmobile_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus)
    fun uniffi_convexmobile_fn_init_callback_vtable_authtokenprovider(vtable: Structure)
    fun uniffi_convexmobile_fn_init_callback_vtable_querysubscriber(vtable: Structure)
    fun uniffi_convexmobile_fn_init_callback_vtable_websocketstatesubscriber(vtable: Structure)
    fun uniffi_convexmobile_fn_constructor_mobileconvexclient_new(deploymentUrl: RustBuffer.ByValue, clientId: RustBuffer.ByValue, webSocketStateSubscriber: RustBuffer.ByValue, status: UniffiRustCallStatus): Pointer
    fun uniffi_convexmobile_fn_clone_mobileconvexclient(ptr: Pointer, status: UniffiRustCallStatus): Pointer
    fun uniffi_convexmobile_fn_free_mobileconvexclient(ptr: Pointer, status: UniffiRustCallStatus)
    /**
     * Method calls take no status argument and return a future handle, which uniffiRustCallAsync
     * drives with the poll, complete and free functions of the matching result kind.
     */
    fun uniffi_convexmobile_fn_method_mobileconvexclient_action(ptr: Pointer, name: RustBuffer.ByValue, args: RustBuffer.ByValue): Long
    fun uniffi_convexmobile_fn_method_mobileconvexclient_mutation(ptr: Pointer, name: RustBuffer.ByValue, args: RustBuffer.ByValue): Long
    fun uniffi_convexmobile_fn_method_mobileconvexclient_query(ptr: Pointer, name: RustBuffer.ByValue, args: RustBuffer.ByValue): Long
    fun uniffi_convexmobile_fn_method_mobileconvexclient_set_auth(ptr: Pointer, token: RustBuffer.ByValue): Long
    /**
     * The provider travels as a buffer, the shape FfiConverterOptionalTypeAuthTokenProvider
     * produces, while subscribe below takes its subscriber as a bare handle.
     */
    fun uniffi_convexmobile_fn_method_mobileconvexclient_set_auth_callback(ptr: Pointer, provider: RustBuffer.ByValue): Long
    fun uniffi_convexmobile_fn_method_mobileconvexclient_subscribe(ptr: Pointer, name: RustBuffer.ByValue, args: RustBuffer.ByValue, subscriber: Long): Long
    fun uniffi_convexmobile_fn_free_subscriptionhandle(ptr: Pointer, status: UniffiRustCallStatus)
    /**
     * Each result kind has its own poll, complete and free trio; one future must use functions of
     * a single kind.
     */
    fun ffi_convexmobile_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    fun ffi_convexmobile_rust_future_complete_rust_buffer(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_convexmobile_rust_future_free_rust_buffer(handle: Long)
    fun ffi_convexmobile_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    fun ffi_convexmobile_rust_future_complete_void(handle: Long, status: UniffiRustCallStatus)
    fun ffi_convexmobile_rust_future_free_void(handle: Long)
    fun ffi_convexmobile_rust_future_poll_pointer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    fun ffi_convexmobile_rust_future_complete_pointer(handle: Long, status: UniffiRustCallStatus): Pointer
    fun ffi_convexmobile_rust_future_free_pointer(handle: Long)
}

/**
 * Wraps java.lang.ref.Cleaner: cleanUpTask runs when clean() is called or, failing that, after
 * value becomes phantom reachable. The task must not reference value, or value never becomes
 * unreachable.
 */
class UniffiCleaner {
    fun interface Cleanable {
        fun clean()
    }

    /**
     * Cleaner.create starts a daemon thread for this instance's cleanup tasks.
     */
    private val cleaner = java.lang.ref.Cleaner.create()

    fun register(value: Any, cleanUpTask: Runnable) = Cleanable(cleaner.register(value, cleanUpTask)::clean)
}

// In a RustBuffer, numbers are big-endian, a string has an i32 length, an optional a 0 or 1 byte, and
// enums and errors an i32 variant index from 1.
internal fun <T> RustBuffer.ByValue.liftWith(read: (ByteBuffer) -> T): T = try { read(asByteBuffer()) } finally { RustBuffer.free(this) }

/**
 * Reads an i32 length and then that many bytes, e.g. 00 00 00 02 68 69 gives "hi".
 */
internal fun ByteBuffer.readString() = ByteArray(getInt()).also { get(it) }.toString(Charsets.UTF_8)

/**
 * The bytes are built on the JVM first so their size is known, then copied into a native buffer
 * allocated at exactly that size; DataOutputStream writes big-endian, matching the lift side.
 */
internal fun lowerWith(write: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray().let {
    RustBuffer.alloc(it.size.toLong()).apply { asByteBuffer().put(it) }
}

/**
 * The length is the UTF-8 byte count, not the character count: "héllo" has five characters but is
 * written with length 6.
 */
internal fun DataOutputStream.writeString(value: String) = value.toByteArray().let { writeInt(it.size); write(it) }

// A string alone is its UTF-8 bytes, with no length.
internal object FfiConverterString {
    /**
     * Decodes every remaining byte, since a top-level string has no length prefix.
     */
    fun lift(value: RustBuffer.ByValue) = value.liftWith { Charsets.UTF_8.decode(it).toString() }
    fun lower(value: String) = lowerWith { write(value.toByteArray()) }
}

internal object FfiConverterOptionalString {
    /**
     * Any flag byte other than 0 is taken as present.
     */
    fun lift(value: RustBuffer.ByValue) = value.liftWith { if (it.get() == 0.toByte()) null else it.readString() }
    fun lower(value: String?) = lowerWith { writeBoolean(value != null); value?.let(::writeString) }
}

internal object FfiConverterMapStringString {
    /**
     * mapOf("n" to "3") becomes a count of 1 followed by two length-prefixed strings: 4 + 5 + 5 =
     * 14 bytes.
     */
    fun lower(value: Map<String, String>) = lowerWith {
        writeInt(value.size)
        value.forEach { (k, v) -> writeString(k); writeString(v) }
    }
}

internal object FfiConverterBoolean {
    /**
     * Any nonzero byte is true.
     */
    fun lift(value: Byte) = value != 0.toByte()
}

// A foreign object crosses as a handle into its map; the core drops it through the vtable's uniffiFree.
internal open class FfiConverterCallbackInterface<T : Any> {
    /**
     * Each converter object owns its own map, so handles of different callback types can share a
     * number.
     */
    val handleMap = UniffiHandleMap<T>()
    fun lower(value: T) = handleMap.insert(value)
}

internal open class FfiConverterOptionalCallbackInterface<T : Any>(private val inner: FfiConverterCallbackInterface<T>) {
    /**
     * null is a single 0 byte; a present object is a 1 byte followed by its i64 handle, 9 bytes in
     * all.
     */
    fun lower(value: T?) = lowerWith { writeBoolean(value != null); value?.let { writeLong(inner.lower(it)) } }
}

internal object FfiConverterTypeAuthTokenProvider : FfiConverterCallbackInterface<AuthTokenProvider>()
internal object FfiConverterTypeQuerySubscriber : FfiConverterCallbackInterface<QuerySubscriber>()
internal object FfiConverterTypeWebSocketStateSubscriber : FfiConverterCallbackInterface<WebSocketStateSubscriber>()
internal object FfiConverterOptionalTypeAuthTokenProvider : FfiConverterOptionalCallbackInterface<AuthTokenProvider>(FfiConverterTypeAuthTokenProvider)
internal object FfiConverterOptionalTypeWebSocketStateSubscriber : FfiConverterOptionalCallbackInterface<WebSocketStateSubscriber>(FfiConverterTypeWebSocketStateSubscriber)

internal object FfiConverterTypeWebSocketState {
    /**
     * Index 1 gives CONNECTING and 2 gives CONNECTED; 0 or anything above 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    fun lift(value: RustBuffer.ByValue) = value.liftWith { WebSocketState.values()[it.getInt() - 1] }
}

internal object FfiConverterTypeClientError {
    fun lift(value: RustBuffer.ByValue) = value.liftWith {
        // Variant 1 is ServerException and any other index InternalException; both are followed by
        // a length-prefixed message.
        if (it.getInt() == 1) ClientException.ServerException(it.readString()) else ClientException.InternalException(it.readString())
    }
    /**
     * Writes the same shape lift reads, so a lowered error lifts back to the same subclass and
     * message.
     */
    fun lower(value: ClientException) = lowerWith { writeInt(if (value is ClientException.ServerException) 1 else 2); writeString(value.msg) }
}

internal object FfiConverterTypeSubscriptionHandle {
    /**
     * The new handle takes ownership of the pointer and frees it when closed or collected.
     */
    fun lift(value: Pointer) = SubscriptionHandle(value)
}

/**
 * Carries no data; the tests pass it to the MobileConvexClient constructor to build a client with
 * no native object behind it.
 */
object NoPointer

interface Disposable {
    fun destroy()
}

interface MobileConvexClientInterface {
    @Throws(ClientException::class) suspend fun action(name: String, args: Map<String, String>): String
    @Throws(ClientException::class) suspend fun mutation(name: String, args: Map<String, String>): String
    @Throws(ClientException::class) suspend fun query(name: String, args: Map<String, String>): String
    @Throws(ClientException::class) suspend fun setAuth(token: String?)
    @Throws(ClientException::class) suspend fun setAuthCallback(provider: AuthTokenProvider?)
    @Throws(ClientException::class) suspend fun subscribe(name: String, args: Map<String, String>, subscriber: QuerySubscriber): SubscriptionHandle
}

sealed class ClientException(val msg: String) : kotlin.Exception(msg) {
    // The deployment reported a failure.
    class ServerException(msg: String) : ClientException(msg)
    // The core itself failed.
    class InternalException(msg: String) : ClientException(msg)

    /**
     * Being the companion, ClientException itself can be passed as errorHandler, so a code-1
     * status becomes one of the two subclasses above.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler {
        override fun lift(error_buf: RustBuffer.ByValue) = FfiConverterTypeClientError.lift(error_buf)
    }
}

interface AuthTokenProvider {
    suspend fun fetchToken(forceRefresh: Boolean): String?
}

interface QuerySubscriber {
    fun onUpdate(value: String)
    fun onError(message: String, value: String?)
}

/**
 * Declaration order fixes the wire index (CONNECTING 1, CONNECTED 2), so reordering changes what
 * FfiConverterTypeWebSocketState decodes.
 */
enum class WebSocketState { CONNECTING, CONNECTED }

interface WebSocketStateSubscriber {
    fun onStateChange(state: WebSocketState)
}

// Freeing the handle ends the subscription; clean() runs once at most.
open class SubscriptionHandle(pointer: Pointer) : Disposable, AutoCloseable {
    /**
     * Registered on this object, so the native subscription is freed after the handle becomes
     * unreachable even if close is never called.
     */
    private val cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))

    /**
     * destroy and close both go through clean, so whichever comes second does nothing.
     */
    override fun destroy() = cleanable.clean()

    override fun close() = destroy()

    /**
     * A nested class, not inner, holding only the pointer; a reference back to the handle would
     * keep it reachable and the cleaner would never run.
     */
    private class UniffiCleanAction(private val pointer: Pointer) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.INSTANCE.uniffi_convexmobile_fn_free_subscriptionhandle(pointer, it) }
    }
}
