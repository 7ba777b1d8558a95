/*
 * Extension functions that hand a waypoint's coordinates to another app through ACTION_VIEW,
 * either as a geo URI to show the spot or as a navigation URI to route there. Any failure, such as
 * no app handling the URI, is logged and shown as a toast.
 */
package app.geo

import model.Waypoint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun Waypoint.showInMaps(ctx: Context) {
    try {
        val gp = this.location
        val geo = "geo:${gp.latitude},${gp.longitude}"
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo)))
    } catch (e: Exception) {
        Logger.error(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

fun Waypoint.navigateTo(ctx: Context) {
    try {
        val gp = this.location
        val target = "${gp.latitude},${gp.longitude}"
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$target"))
        )
    } catch (e: Exception) {
        Logger.error(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
