/*
 * Holds one Retrofit instance, built on the first getClient call and aimed at BASE_URL. Gson turns
 * the JSON answers into model classes, and the custom executor delivers each callback on the main
 * looper.
 */
package dw.design.ModernArchitectureIdeas.retrofit

import android.os.Handler
import android.os.Looper
import dw.design.ModernArchitectureIdeas.BASE_URL
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks touch views, so they run on the main thread.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    fun getClient(): Retrofit = retrofit
}
