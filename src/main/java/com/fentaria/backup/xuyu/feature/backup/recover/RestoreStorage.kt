/*
 * Resolves where restored files are written on shared external storage: a folder named after the
 * app, with a cloud subfolder as the restore root. Each getter creates its directory when missing
 * and does not check whether mkdirs succeeded. outputFile maps a folder path and file name under a
 * root and rejects any result whose canonical form leaves that root.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

import android.content.Context
import android.os.Environment

import com.fentaria.backup.xuyu.R

import java.io.File

object RestoreStorage {

    fun restoreRoot(context: Context): File {
        val dir = File(appExternalRoot(context), "cloud")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun appExternalRoot(context: Context): File {
        val dir = File(Environment.getExternalStorageDirectory(), sanitizedAppFolderName(context))
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun outputFile(root: File, folderPath: String, fileName: String): File {
        // The trims are given no characters and change nothing; only slashes become the platform
        // separator.
        val relative = folderPath.trimStart(*charArrayOf()).trimEnd(*charArrayOf()).replace("/", File.separator)
        val parent = if (relative.isEmpty()) {
            root
        } else {
            File(root, relative)
        }
        val target = File(parent, fileName)
        val base = root.canonicalFile
        // Canonical paths resolve "..", so a folderPath of "../x" fails here with
        // IllegalArgumentException before any directory is made.
        require(isWithin(base, parent.canonicalFile) && isWithin(base, target.canonicalFile)) {
            "Restore path is outside of the restore root: $folderPath/$fileName"
        }
        if (!parent.exists()) {
            parent.mkdirs()
        }
        return target
    }

    private fun isWithin(base: File, candidate: File): Boolean {
        val basePath = base.path
        val candidatePath = candidate.path
        // The added separator keeps a sibling such as cloud2 from counting as inside cloud.
        return candidatePath == basePath ||
            candidatePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    fun sanitizedAppFolderName(context: Context): String {
        val raw = context.getString(R.string.app_name).trim()
        // Characters that file names forbid become underscores, and a blank name falls back to the
        // fixed default.
        val safe = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return safe.ifEmpty { "MicrChat" }
    }
}
