/*
 * Blob handle returned by upload and passed back to download or delete.
 */
package lv.zenvavex.pikavesti.net

data class BlobId(val blobId: String)
