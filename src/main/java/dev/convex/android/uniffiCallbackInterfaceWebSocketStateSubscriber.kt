/*
 * Exposes WebSocketStateSubscriber to the native side. onStateChange finds the Kotlin subscriber
 * by handle, lifts the state and calls it, with exceptions recorded in the call status. uniffiFree
 * drops the handle once native code lets go, and register installs both entries, which
 * UniffiLib.INSTANCE does on first load.
 */
package dev.convex.android

import com.sun.jna.Pointer

// Callback Interface
internal object uniffiCallbackInterfaceWebSocketStateSubscriber {
    internal object onStateChange :
        UniffiCallbackInterfaceWebSocketStateSubscriberMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `state`: RustBuffer.ByValue,
            `uniffiOutReturn`: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // get throws for a handle already freed, before any call is attempted.
            val uniffiObj = FfiConverterTypeWebSocketStateSubscriber.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.`onStateChange`(
                    FfiConverterTypeWebSocketState.lift(`state`),
                )
            }
            // onStateChange returns Unit, so there is nothing to write back through
            // uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }


    }

    /**
     * Removing the handle drops the map's reference, letting the subscriber object be garbage
     * collected.
     */
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeWebSocketStateSubscriber.handleMap.remove(handle)
        }
    }

    /**
     * Arguments are positional and must follow the vtable's field order, onStateChange then
     * uniffiFree.
     */
    internal var vtable = UniffiVTableCallbackInterfaceWebSocketStateSubscriber.UniffiByValue(
        `onStateChange`,
        `uniffiFree`,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        lib.`uniffi_convexmobile_fn_init_callback_vtable_websocketstatesubscriber`(vtable)
    }
}
