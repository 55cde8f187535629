/*
 * Declares the single endpoint, GET post with post_id and package_name query parameters, answered
 * as a PostResponse.
 */
package dw.design.ModernArchitectureIdeas.retrofit

import dw.design.ModernArchitectureIdeas.model.PostResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("post")
    fun getPost(@Query("post_id") post_id: Int, @Query("package_name") packageName: String): Call<PostResponse>
}
