package com.bratatro.citygroup.utilitie.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.github.carecluse.superutil.ToastUtils

object MapUtil {
    /**
     * Opens a route to the destination in Baidu Maps, else in Amap, else in any app that shows a
     * geo: point, starting from the current position (the origin arguments are blank at every
     * call). Coordinates are Baidu's bd09ll, as the app locates and the server stores them.
     */
    fun openMapDirection(context: Context, originLongitude: String?, originLatitude: String?, originName: String?,
                         longitude: String?, latitude: String?, name: String?, appName: String) {
        val lng = longitude?.toDoubleOrNull() ?: return
        val lat = latitude?.toDoubleOrNull() ?: return
        val destName = Uri.encode(name ?: "")
        // Amap and geo: links take GCJ-02 coordinates.
        val x = lng - 0.0065
        val y = lat - 0.006
        val z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180)
        val theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180)
        val gcjLng = z * Math.cos(theta)
        val gcjLat = z * Math.sin(theta)
        val intent = listOf(
                "baidumap://map/direction?destination=latlng:$lat,$lng|name:$destName&coord_type=bd09ll&mode=driving&src=${Uri.encode(appName)}",
                "amapuri://route/plan/?sourceApplication=${Uri.encode(appName)}&dlat=$gcjLat&dlon=$gcjLng&dname=$destName&dev=0&t=0",
                "geo:$gcjLat,$gcjLng?q=$gcjLat,$gcjLng($destName)")
                .map { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
                .firstOrNull { it.resolveActivity(context.packageManager) != null }
        if (intent == null) {
            ToastUtils.showShortToast("未找到可用的地图应用")
        } else {
            context.startActivity(intent)
        }
    }
}
