/*
 * Orders UploadPreKey values by ascending id, so id 3 sorts before id 7.
 */
package lv.zenvavex.pikavesti

import lv.zenvavex.pikavesti.crypto.UploadPreKey

/**
 * Sarindo UploadPreKey pēc id.
 */
internal class PreKeyIdComparator : Comparator<UploadPreKey> {
    override fun compare(a: UploadPreKey, b: UploadPreKey): Int = a.id.compareTo(b.id)
}
