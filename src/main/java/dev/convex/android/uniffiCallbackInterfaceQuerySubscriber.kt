/*
 * Routes native query-subscriber calls to the Kotlin subscriber registered under a handle. onError
 * and onUpdate each resolve the handle through the shared handle map, lift their RustBuffer
 * arguments to Kotlin strings, and run the call through uniffiTraitInterfaceCall with the caller's
 * status struct. Both run on the calling thread and return nothing. uniffiFree removes the
 * subscriber from the same map, and register hands the vtable to the native library.
 */
package dev.convex.android

import com.sun.jna.Pointer

// Callback Interface
internal object uniffiCallbackInterfaceQuerySubscriber {
    internal object onError :
        UniffiCallbackInterfaceQuerySubscriberMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `message`: RustBuffer.ByValue,
            `value`: RustBuffer.ByValue,
            `uniffiOutReturn`: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeQuerySubscriber.handleMap.get(uniffiHandle)
            // message is lifted as a required string, while value is lifted as an optional one, so
            // the subscriber may receive null for it.
            val makeCall = { 
                uniffiObj.`onError`(
                    FfiConverterString.lift(`message`),
                    FfiConverterOptionalString.lift(`value`),
                )
            }
            // Both methods return Unit, so the no-op writer leaves uniffiOutReturn untouched.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }


    }
    internal object onUpdate :
        UniffiCallbackInterfaceQuerySubscriberMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            `value`: RustBuffer.ByValue,
            `uniffiOutReturn`: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeQuerySubscriber.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.`onUpdate`(
                    FfiConverterString.lift(`value`),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }


    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeQuerySubscriber.handleMap.remove(handle)
        }
    }

    /**
     * The fields follow method order: onError fills the Method0 slot, onUpdate fills Method1, and
     * the free callback comes last.
     */
    internal var vtable = UniffiVTableCallbackInterfaceQuerySubscriber.UniffiByValue(
        `onError`,
        `onUpdate`,
        `uniffiFree`,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        lib.`uniffi_convexmobile_fn_init_callback_vtable_querysubscriber`(vtable)
    }
}
