package attachment

/** Whether a sent file is a recorded voice note or a picked attachment. */
enum class AttachmentKind { VoiceNote, Attachment }
