package lv.zenvavex.pikavesti.crypto

/** Šifrēta ziņa: libsignal ziņas tips un Base64 ķermenis. */
data class Envelope(val type: Int, val body: String)
