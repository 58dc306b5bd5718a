/*
 * Resolves the Android resource ids used for dynamic branding by looking them up by name at run
 * time. Each overridden property recomputes its id on every read through a type-specific helper,
 * which passes its resource type to getResourceId. Each name is first tried with the current
 * dynamic brand id appended, then without it, so a brand can override only some resources and fall
 * back to the plain ones for the rest.
 */
package com.talrador.mobilesecurity.config

import android.content.Context
import com.TalraDor.brandconfiguration.IDynamicBrandIngResourceRepo
import com.talrador.mobilesecurity.android.PrefManager

class GGABrandingResourceRepo(private val context: Context) : IDynamicBrandIngResourceRepo {

    override val dashboardLogoResId: Int
        get() = getDrawableResourceId("dashboard_banner")

    override val dashboardHeaderBorderResId: Int
        get() = getDrawableResourceId("border")

    override val dashboardHeaderBackgroundResId: Int
        get() = getColourResourceId("ms_dashboard_header_background_color")

    override val dashboardMenuDefinitionResId: Int
        get () = getXMLResourceId("dashboard_menu_definition")

    override val keyBoardSetupVideoResId: Int
        get () = getRawResourceId("setup_welcome_video")

    override val keyBoardSetupImageResId: Int
        get () = getRawResourceId("setup_welcome_image")

    override val securedBrowserFavIconResId: Int
        get () = getDrawableResourceId("fav_32x32")

    override val bottomBarLogoResId: Int
        get () = getDrawableResourceId("footerimage")

    override val dashboardMenuBGColorResId: Int
        get () = getColourResourceId("ms_dashboard_menu_background_color")

    override val bottomBarBGResId: Int
        get () = getDrawableResourceId("footer_colour")


    // Looks up the brand-suffixed resource first, then falls back to the plain name
    private fun getResourceId(resType: String, resIdStr: String) : Int{

        // For "dashboard_banner" and a stored brand id b, this is "dashboard_banner_b".
        var resourceIdStr = getResourceIdStr(resIdStr)
        val res = context.resources
        // Searches the fixed package named here rather than the context's own package name;
        // getIdentifier returns 0 when no resource matches.
        var resourceId = res.getIdentifier(resourceIdStr,resType, "com.aol.aoldatamask")
        // If neither the suffixed nor the plain name exists, 0 is returned to the caller.
        if (resourceId == 0)
            resourceId = res.getIdentifier(resIdStr,resType, "com.aol.aoldatamask")
        return resourceId
    }

    private fun getDrawableResourceId(resIdStr: String) : Int{
        return getResourceId("drawable", resIdStr)
    }

    private fun getXMLResourceId(resIdStr: String) : Int{
        return getResourceId("xml", resIdStr)
    }

    private fun getRawResourceId(resIdStr: String) : Int{
        return getResourceId("raw", resIdStr)
    }

    private fun getStringResourceId(resIdStr: String) : Int{
        return getResourceId("string", resIdStr)
    }

    private fun getColourResourceId(resIdStr: String) : Int{
        return getResourceId("color", resIdStr)
    }

    /**
     * Reads the brand id from PrefManager on each call, so a changed id takes effect at the next
     * property read.
     */
    private fun getResourceIdStr(resIdStr: String) : String = resIdStr + "_" + PrefManager.getInstance(context).dynamicBrandId
}
