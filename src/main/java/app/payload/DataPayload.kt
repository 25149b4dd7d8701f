package app.payload

/**
 * Subclasses call the base with no arguments, so label is always null and only the overridden kind
 * or data is set.
 */
sealed class DataPayload(private val label:String? = null, open val kind:String? = null, open val data:Map<String, Any?>? = null) {
    class TextPayload(private val kindValue:String):DataPayload(){
        override val kind:String?
            get() = kindValue
    }
    class StringPayload(private val kind2:String):DataPayload(){
        override val kind:String?
            get() = kind2
    }

    class EmptyPayload:DataPayload()

    class MapPayload(private val data2:Map<String, Any?>):DataPayload(){
        override val data:Map<String, Any?>?
            get() = data2
    }



    class MapDataPayload( private val data3:Map<String, Any?>):DataPayload(){
        override val data:Map<String, Any?>?
            get() = data3
    }

}
