package com.TalraDor.brandconfiguration

/**
 * Resource ids of a brand's art and colours, looked up at run time; 0 where the brand has none.
 */
interface IDynamicBrandIngResourceRepo {
    val dashboardLogoResId: Int
    val dashboardHeaderBorderResId: Int
    val dashboardHeaderBackgroundResId: Int
    val dashboardMenuDefinitionResId: Int
    val keyBoardSetupVideoResId: Int
    val keyBoardSetupImageResId: Int
    val securedBrowserFavIconResId: Int
    val bottomBarLogoResId: Int
    val dashboardMenuBGColorResId: Int
    val bottomBarBGResId: Int
}
