/*
 * Lets native code call a Kotlin auth token provider asynchronously. A native handle is resolved
 * to the registered provider object, its suspending fetchToken runs in a coroutine, and the
 * outcome is reported back through the supplied completion callback. The launched job is stored in
 * a second handle map and returned to the caller as a foreign future, together with a free
 * function. uniffiFree drops the provider from the handle map, and register passes the vtable
 * holding both callbacks to the native library.
 */
package dev.convex.android

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Callback Interface
internal object uniffiCallbackInterfaceAuthTokenProvider {
    internal object fetchToken :
        UniffiCallbackInterfaceAuthTokenProviderMethod0 {
        @Suppress("NO_VALUE_FOR_PARAMETER")
        override fun callback(
            `uniffiHandle`: Long,
            `forceRefresh`: Byte,
            `uniffiFutureCallback`: UniffiForeignFutureCompleteRustBuffer,
            `uniffiCallbackData`: Long,
            `uniffiOutReturn`: UniffiForeignFuture,
        ) {
            val uniffiObj = FfiConverterTypeAuthTokenProvider.handleMap.get(uniffiHandle)
            // The Byte flag is lifted to a Boolean inside the suspend lambda, so both the
            // conversion and the provider call run on the coroutine rather than the calling
            // thread.
            val makeCall = suspend { ->
                uniffiObj.`fetchToken`(
                    FfiConverterBoolean.lift(`forceRefresh`),
                )
            }
        
            // On success the optional token is lowered into a RustBuffer with a default call
            // status. write() then copies the struct fields to native memory before the callback
            // reads them.
            val uniffiHandleSuccess = { returnValue: String? ->
                val uniffiResult = UniffiForeignFutureStructRustBuffer.UniffiByValue(
                    FfiConverterOptionalString.lower(returnValue),
                    UniffiRustCallStatus.ByValue(),
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }
        
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                val errorResult = UniffiForeignFutureStructRustBuffer.UniffiByValue(
                    RustBuffer.ByValue(),
                    callStatus,
                )
                uniffiFutureCallback.callback(uniffiCallbackData, errorResult)
            }
        
            val job = GlobalScope.launch {
                try {
                    uniffiHandleSuccess(makeCall())
                } catch (e: kotlin.Exception) {
                    // A ClientException is reported as status code 1 with the lowered error. Any
                    // other exception becomes code 2 carrying its toString() text. In both cases
                    // the value buffer is left empty.
                    when (e) {
                        is ClientException  -> uniffiHandleError(UniffiRustCallStatus.create(1, FfiConverterTypeClientError.lower(e)))
                        else -> uniffiHandleError(UniffiRustCallStatus.create(2, FfiConverterString.lower(e.toString())))
                    }
                }
            }
        
            val handle = uniffiForeignFutureHandleMap.insert(job)
            // callback returns before the job finishes, so the caller gets only the future handle
            // here, and the result arrives later through uniffiFutureCallback.
            uniffiOutReturn.uniffiSetValue(
                UniffiForeignFuture(handle = handle, free = uniffiForeignFutureFreeImpl)
            )
        }


    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeAuthTokenProvider.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceAuthTokenProvider.UniffiByValue(
        `fetchToken`,
        `uniffiFree`,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        lib.`uniffi_convexmobile_fn_init_callback_vtable_authtokenprovider`(vtable)
    }
}
