package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.Check.CheckResult
import com.miberen.mapapp.Check.CheckStatus
import java.io.File

/**
 * Checks that the GDAL libraries load and GDAL has been set up with its definitions directory,
 * which the rendered local maps need.
 */
class GDALSystemCheck(ctx: Context) : BaseSystemCheck(ctx, CheckResult("GDAL")) {

    override fun internalRunCheck(ctx: FragmentActivity, cacheRootDir: File): CheckStatus {
        return try {
            // Loads the native libraries and sets GDAL's environment; throws when the definitions
            // directory was never stored.
            AGDL(ctx)
            CheckStatus.Ok
        } catch (e: LinkageError) {
            detailsMsg = CheckResult(e.message ?: e.toString())
            CheckStatus.Error
        }
    }
}
