/*
 * Defines payload variants in which each subclass overrides only the base property it fills.
 * TextPayload and StringPayload return their kind string, MapPayload and MapDataPayload return
 * their map, and every other base property stays null.
 */
package app.payload

sealed class DataPayload(private val label:String? = null, open val kind:String? = null, open val data:Map<String, Any?>? = null) {
    class TextPayload(private val payloadKind:String):DataPayload(){
        override val kind:String?
            get() = payloadKind
    }
    class StringPayload(private val payloadKind:String):DataPayload(){
        override val kind:String?
            get() = payloadKind
    }

    class EmptyPayload:DataPayload()

    class MapPayload(private val payloadData:Map<String, Any?>):DataPayload(){
        override val data:Map<String, Any?>?
            get() = payloadData
    }



    class MapDataPayload( private val payloadData:Map<String, Any?>):DataPayload(){
        override val data:Map<String, Any?>?
            get() = payloadData
    }

}
