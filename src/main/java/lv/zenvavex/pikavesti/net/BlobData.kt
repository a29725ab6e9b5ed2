/*
 * Reply from blobdownload, carrying one blob as a single string.
 */
package lv.zenvavex.pikavesti.net

data class BlobData(val blob: String)
