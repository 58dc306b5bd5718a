/*
 * Decides whether the device looks rooted or hooked by running independent probes: files at known
 * binary locations, the build tags, installed packages from three lists, an exec failure whose
 * stack trace names the Xposed package, and system properties read from getprop. isDeviceTampered
 * combines the probes into one boolean, and checkDeviceTampered passes that result to a listener
 * on the caller's thread. The probes keep no state, so they can run in any order and be repeated.
 */
package com.talrador.mobilesecurity.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

class MSRootCheckHelper {

    companion object {
        private val TAG = MSRootCheckHelper::class.java.simpleName


        /**
         * The listener is called exactly once, before this method returns, with the same value
         * that isDeviceTampered gives.
         */
        @JvmStatic
        fun checkDeviceTampered(activity: Activity, tamperedListener: DeviceTamperedListener) {
            if (isDeviceTampered(activity)) {
                tamperedListener.onDeviceTamperedDetectionComplete(true)
            } else {
                tamperedListener.onDeviceTamperedDetectionComplete(false)
            }
        }

        /**
         * Kotlin's || short-circuits, so later probes, including the getprop process launch, run
         * only when every earlier probe found nothing; an IOException from starting getprop is not
         * caught here and leaves this method as an exception.
         */
        @JvmStatic
        fun isDeviceTampered(context: Context): Boolean =
            isSUBinaryExist() ||
                    canExecuteCDCmd() ||
                    isTestKeysExist() ||
                    hasRootManagementApps(context) ||
                    hasPotentiallyDangerousApps(context) ||
                    hasRootCloakingApps(context) ||
                    isBusyboxExist() ||
                    isMagiskExist() ||
                    hasDangerousProps()

        private fun isSUBinaryExist(): Boolean {
            return isBinaryExist("su")
        }

        private fun isBusyboxExist(): Boolean {
            return isBinaryExist("busybox")
        }

        private fun isMagiskExist(): Boolean {
            return isBinaryExist("magisk")
        }

        /**
         * Each KNOWN_SU_PATH entry is joined to the name by plain concatenation, so an entry must
         * end with a separator: a prefix "/a/" with "su" checks "/a/su". The loop returns true at
         * the first file that exists.
         */
        private fun isBinaryExist(binaryName: String): Boolean {
            for (path in KNOWN_SU_PATH) {
                val f = File(path + binaryName)
                if (f.exists()) {
                    return true
                }
            }
            return false
        }

        private fun isTestKeysExist(): Boolean {
            return Build.TAGS.contains("test-keys")
        }


        // An Xposed hook shows up in the stack trace of a failed exec
        private fun canExecuteCDCmd(): Boolean {
            // Stays false when exec succeeds; only an IOException whose printed trace contains the
            // Xposed package name sets it.
            var canExecEc = false
            try {
                val execResult = Runtime.getRuntime().exec("cd ")
                val isExecResult = execResult.inputStream
                java.util.Scanner(isExecResult).useDelimiter("\\A")
                execResult.destroy()
            } catch (e: IOException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                canExecEc = sw.toString().contains("de.robv.android.xposed")
            }

            return canExecEc
        }

        private fun hasRootManagementApps(context: Context): Boolean {
            return isPackagesInstalled(context, KNOWN_ROOTAPPS_PACKAGES)
        }

        private fun hasPotentiallyDangerousApps(context: Context): Boolean {
            return isPackagesInstalled(context, KNOWN_DANGEROUSAPPS_PACKAGES)
        }

        private fun hasRootCloakingApps(context: Context): Boolean {
            return isPackagesInstalled(context, KNOWN_ROOTCLOAKING_PACKAGES)
        }

        /**
         * getPackageInfo throws NameNotFoundException for an absent package, and on Android 11 and
         * later also for one hidden by package visibility rules, so both count as not installed;
         * an empty array gives false.
         */
        private fun isPackagesInstalled(context: Context, packages: Array<String>): Boolean {
            val pm = context.getPackageManager()
            for (packageName in packages) {
                try {
                    val packageInfo = pm.getPackageInfo(packageName, 0)
                    if (packageInfo != null) {
                        return true
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // Package not installed, check the next one
                }
            }

            return false
        }

        private fun hasDangerousProps(): Boolean {
            val dangerousProps = HashMap<String, String>()
            dangerousProps["ro.debuggable"] = "1"
            dangerousProps["ro.secure"] = "0"

            val process = Runtime.getRuntime().exec("getprop")
            val inputStream = process.inputStream
            var lines = ""
            if (inputStream != null) {
                lines = java.util.Scanner(inputStream).useDelimiter("\\A").next()
            }
            // The output is read whole, so the process and its streams are released here.
            process.destroy()
            // getprop prints lines such as "[ro.secure]: [0]"; a line matches when it contains a
            // key and that key's bracketed value anywhere, so that example returns true while
            // "[ro.secure]: [1]" does not.
            val proplist = lines.split("\n")
            for (aProp in proplist) {
                for (key in dangerousProps.keys) {
                    if (aProp.contains(key) && aProp.contains("[" + dangerousProps[key].toString() + "]")) {
                        return true
                    }
                }
            }
            return false
        }

    }


}
