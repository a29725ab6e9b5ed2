/*
 * Request body for blobupload, with the blob sent as one string.
 */
package lv.zenvavex.pikavesti.net

data class BlobUpload(val blob: String)
