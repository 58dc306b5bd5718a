/*
 * Signs each outgoing request: the interceptor writes the current time into the claims map, builds
 * an HMAC-signed compact JWT from all its entries with a key returned by native code, and sends
 * the token as the bare Authorization header value.
 */
package com.talrador.mobilesecurity.dms

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val dataMap: HashMap<String, String>) : Interceptor {
    external fun getHermerJwtKey(): String

    init {
        System.loadLibrary("sentrykeys")
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Keys.hmacShaKeyFor rejects keys shorter than 256 bits, and signWith picks HS256, HS384
        // or HS512 from the key length.
        val key = Keys.hmacShaKeyFor(getHermerJwtKey().toByteArray())
        val sdfDate = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ",
            Locale.US
        )
        val currTime: String = sdfDate.format(Date())
        // This writes into the map given to the constructor, so every request reuses and
        // overwrites that one map.
        dataMap["timestamp"] = currTime

        val compactJws: String =
            Jwts.builder().addClaims(dataMap).signWith(key)
                .compact()

        val newRequest = chain.request().newBuilder()
        newRequest.addHeader("Authorization", compactJws)
        return chain.proceed(newRequest.build())
    }
}
