/*
 * Builds one shared Retrofit implementation of ContactsApiService. It combines an OkHttp client
 * that logs requests at the basic level and has 15-second connect, read and write timeouts with a
 * Gson instance that converts Date fields through DateTypeAdapter. The base URL comes from the
 * contacts.api.url system property, with the default host used when that property is not set.
 */
package com.ak.contacts.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

object ApiClient {
    // 服务器地址可由系统属性 contacts.api.url 指定
    private val BASE_URL = System.getProperty("contacts.api.url", "https://contacts.example")
    
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }
    
    /**
     * This one client, with its logger and timeouts, serves every call made through apiService.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTypeAdapter())
        .create()
    
    val apiService: ContactsApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ContactsApiService::class.java)
}
