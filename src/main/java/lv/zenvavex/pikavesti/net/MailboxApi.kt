/*
 * Declares each mailbox server call as a Retrofit suspend function, so callers must run them from
 * a coroutine. The action query value in api.php chooses the endpoint. Every GET passes its inputs
 * as query parameters, and every POST sends one request object as its body. Signed reads pass
 * user, ts and sig side by side.
 */
package lv.zenvavex.pikavesti.net

import lv.zenvavex.pikavesti.crypto.UploadBundle
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Retrofit interface for the `api.php?action=…` endpoints. */
interface MailboxApi {
    @GET("api.php?action=bundle")
    suspend fun fetchBundle(@Query("user") user: String): RemoteBundle

    /**
     * Returns Unit, so any response body is dropped, and failed calls surface as exceptions thrown
     * by Retrofit.
     */
    @POST("api.php?action=register")
    suspend fun register(@Body body: UploadBundle)

    @POST("api.php?action=addprekeys")
    suspend fun addPreKeys(@Body body: AddPreKeysRequest)

    @POST("api.php?action=send")
    suspend fun send(@Body body: SendRequest)

    /**
     * Signed with the same user, ts and sig query triple that the admin GET calls also take.
     */
    @GET("api.php?action=poll")
    suspend fun poll(
        @Query("user") user: String,
        @Query("ts") ts: Long,
        @Query("sig") sig: String,
    ): List<Incoming>

    @POST("api.php?action=ack")
    suspend fun ack(@Body body: AckRequest)

    @GET("api.php?action=admin_users")
    suspend fun adminUsers(@Query("user") user: String, @Query("ts") ts: Long, @Query("sig") sig: String): AdminUsersResponse

    @GET("api.php?action=admin_mailbox_stats")
    suspend fun adminMailboxStats(@Query("user") user: String, @Query("ts") ts: Long, @Query("sig") sig: String): AdminMailboxStats

    @POST("api.php?action=admin_delete_user")
    suspend fun adminDeleteUser(@Body body: AdminDeleteUserRequest)

    @GET("api.php?action=admin_blocks")
    suspend fun adminBlocks(@Query("user") user: String, @Query("ts") ts: Long, @Query("sig") sig: String): AdminBlocksResponse

    @POST("api.php?action=admin_delete_block")
    suspend fun adminDeleteBlock(@Body body: AdminDeleteBlockRequest)

    @POST("api.php?action=token")
    suspend fun registerToken(@Body body: TokenRequest)

    /**
     * blockUser and unblockUser send the same BlockRequest type and differ only in the action
     * value.
     */
    @POST("api.php?action=block")
    suspend fun blockUser(@Body body: BlockRequest)

    @POST("api.php?action=unblock")
    suspend fun unblockUser(@Body body: BlockRequest)

    /**
     * Like fetchBundle, this call takes only user, with no ts or sig.
     */
    @GET("api.php?action=poolinfo")
    suspend fun poolInfo(@Query("user") user: String): PoolInfo

    /**
     * deleteBlob takes the returned BlobId as its body, and downloadBlob takes its blobId string
     * in the blob query.
     */
    @POST("api.php?action=blobupload")
    suspend fun uploadBlob(@Body body: BlobUpload): BlobId

    @GET("api.php?action=blobdownload")
    suspend fun downloadBlob(@Query("blob") id: String): BlobData

    @POST("api.php?action=blobdelete")
    suspend fun deleteBlob(@Body body: BlobId)
}
