/*
 * Fetches an encrypted JSON config over HTTPS and applies it on the device. saveToInternalStorage
 * reads the response through getJSONObject, which joins the lines and decrypts them before
 * parsing. It then stores the start URL and user-agent suffix in PrefManager. For a clientCerts
 * list it empties the app's files directory with cleanDirectory and, for each host, stores the
 * passphrase in preferences and writes the still-encrypted certificate to <hostName>.pfx through
 * saveEncryptedCert.
 */
package com.talrador.mobilesecurity.framework

import android.content.Context
import android.content.ContextWrapper

import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.utils.DecryptUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Download and Save Config file
fun URL.saveToInternalStorage(context: Context) : Boolean {
    var isSaved = false
    try {
        SBTrustManager(context, "mobileCert")
        val conn = openConnection() as HttpsURLConnection
        val inputStream: InputStream = conn.inputStream

        // A null result skips every preference update and reports the download as failed.
        val jObj: JSONObject? = getJSONObject(inputStream)
        if(jObj != null) {
            val prefManager = PrefManager.getInstance(context)
            if (jObj.has("startUrl"))
                prefManager.acUrl = jObj.getString("startUrl")
            if (jObj.has("userAgentSuffix"))
                prefManager.acUserAgent = jObj.getString("userAgentSuffix")

            if(jObj.has("clientCerts")) {
                val jArr: JSONArray? = jObj.getJSONArray("clientCerts")
                if(jArr != null) {
                    // The certificates of an earlier config are deleted once, before this list's
                    // are written.
                    cleanDirectory(context.filesDir.absolutePath)
                    for(i in 0 until jArr.length()) {
                        val jRow = jArr.getJSONObject(i)
                        val hostNameLocal = jRow.getString("hostName")
                        // Save passPhrase
                        val passPhrase = jRow.getString("passPhrase")
                        prefManager.savePassPhrase(hostNameLocal, passPhrase)

                        // Save Certificate
                        val encryptedCertData = jRow.getString("certificate")
                        saveEncryptedCert(context, hostNameLocal, encryptedCertData)
                    }
                }
            }
        }

        conn.inputStream.close()
        // True whenever the body decrypted and parsed, even if it held none of the known keys. Any
        // exception before this point, such as a row missing hostName, gives false but leaves the
        // preferences and files already written in place.
        isSaved = jObj != null
    } catch (e: Exception) {
        isSaved = false
    }

    return isSaved
}

// Read, decrypt and parse the JSONObject
fun getJSONObject(inputStream: InputStream): JSONObject? {
    var jObj: JSONObject? = null
    try {
        val reader = BufferedReader(
            InputStreamReader(
                inputStream, "UTF-8"
            )
        )
        val sb = StringBuilder()
        var line: String? = null
        // readLine drops line terminators, so the text passed to decryption is the lines joined
        // with no separator.
        while (reader.readLine().also { line = it } != null) {
            sb.append(line)
        }
        val resp: String = DecryptUtils.decryptedString(sb.toString())

        jObj = JSONObject(resp)
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    // Null after read or JSON errors; exceptions of other types, including any from
    // decryptedString, reach the caller.
    return jObj
}

// Save Encrypted cert
@Throws(IOException::class)
fun saveEncryptedCert(
    context: Context,
    hostName: String,
    encryptedCertData: String
) {
    val contextWrapper = ContextWrapper(context)
    val f = File(contextWrapper.filesDir, "$hostName.pfx")
    val basePath = contextWrapper.filesDir.canonicalPath + File.separator
    // Comparing canonical paths keeps the file inside filesDir: a hostName of "../x" resolves to a
    // sibling of filesDir, fails the prefix test and throws.
    if (!f.canonicalPath.startsWith(basePath)) {
        throw IOException("Invalid certificate host name: $hostName")
    }
    FileOutputStream(f, false).use { outputStream -> outputStream.write(encryptedCertData.toByteArray(Charsets.UTF_8)) }
}

// Clean Directory
fun cleanDirectory(directoryName: String) {
    val dir = File(directoryName)
    // Deletes every entry of the directory, not only certificates. A non-empty subdirectory stays
    // because File.delete fails on it. If list() returns null the loop throws, which
    // saveToInternalStorage turns into false.
    for (file in dir.list()) File(dir, file).delete()
}
