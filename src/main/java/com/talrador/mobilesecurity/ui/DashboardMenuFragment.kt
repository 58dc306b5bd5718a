/*
 * Builds the dashboard menu screen: it inflates the menu layout, applies brand colours and icons,
 * and wires each row to open a browser, a data-monitoring web page, an information screen or a
 * logout sequence. Rows that a layout may lack are looked up by name and skipped when absent. Data
 * monitoring starts either from a tagged URL or from a config map, taken from the application
 * cache or fetched through a GetConfigPresenter that reports back to this fragment. Logout chains
 * three presenter steps (fetch config, deregister, optionally subscribe) through separate callback
 * objects that share the configData field. Between onResume and onPause a preference listener
 * keeps a notification bell in step with a stored count.
 */
package com.talrador.mobilesecurity.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.TalraDor.common.PartnerServices
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.dms.HermesRepo
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.register.DeRegistrationContract
import com.talrador.mobilesecurity.register.SubscribeContract
import com.talrador.mobilesecurity.register.presenter.DeRegistrationPresenter
import com.talrador.mobilesecurity.register.presenter.SubscribePresenter

/**
 * Acts as the GetConfigContract.View for the data-monitoring path only; logout uses
 * logoutConfigView instead, so these overrides never see logout traffic.
 */
class DashboardMenuFragment : Fragment(), GetConfigContract.View {
    /**
     * Config map from the latest logout config fetch, written in logoutConfigView.onConfigReceived
     * and read in deregisterView.onDeRegistrationSuccess; null until a logout has fetched config.
     */
    private var configData : HashMap<String,String>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dashboard_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A pending "DataMonitoring" notification type (any letter case) opens data monitoring on
        // arrival, then is cleared to "" so a later onViewCreated does not open it again.
        if(PrefManager.getInstance(requireContext()).notificationType.equals("DataMonitoring",true)) {
            launchDMS()
            PrefManager.getInstance(requireContext()).notificationType = ""
        }
        // Branding is applied only when the repo lookup returns non-null; with null, the layout's
        // default colours and icons stay.
        AppConfig.getInstance().getDynamicBrandingResourceRepo(context!!)?.let {
            requireView().findViewById<RelativeLayout>(R.id.secureBrowser).setBackgroundColor(ContextCompat.getColor(context!!,it.dashboardMenuBGColorResId))
            requireView().findViewById<RelativeLayout>(R.id.info).setBackgroundColor(ContextCompat.getColor(context!!,it.dashboardMenuBGColorResId))

            if(PrefManager.getInstance(requireContext()).dynamicBrandId.equals("ca_demo_fr",true)){
                val resources = requireContext().resources
                // Icons are resolved by resource name at runtime; each of the three brand checks
                // compares the same stored brand id, so at most one of them matches.
                requireView().findViewById<ImageView>(R.id.secureBrowserIcon).setImageResource(resources.getIdentifier("securebrowser_icon_ca_demo_fr", "mipmap", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.secureKeyboardIcon).setImageResource(resources.getIdentifier("securekeyboard_icon_ca_demo_fr", "mipmap", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.dataMonitoringIcon).setImageResource(resources.getIdentifier("onlinedatamonitoring_icon_ca_demo_fr", "mipmap", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.infoIcon).setImageResource(resources.getIdentifier("menu_list_info_icon_ca_demo_fr", "mipmap", "com.aol.aoldatamask"))
            }

            if(PrefManager.getInstance(requireContext()).dynamicBrandId.equals("ca_generic_pt",true)){
                val resources = requireContext().resources
                requireView().findViewById<ImageView>(R.id.secureBrowserIcon).setImageResource(resources.getIdentifier("securebrowser_icon_ca_generic_pt", "mipmap", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.secureKeyboardIcon).setImageResource(resources.getIdentifier("securekeyboard_icon_ca_generic_pt", "mipmap", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.dataMonitoringIcon).setImageResource(resources.getIdentifier("onlinedatamonitoring_icon_ca_generic_pt", "mipmap", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.infoIcon).setImageResource(resources.getIdentifier("menu_list_info_icon_ca_generic_pt", "mipmap", "com.aol.aoldatamask"))
            }
            if(PrefManager.getInstance(requireContext()).dynamicBrandId.equals("ea_cattolica_it",true)){
                val resources = requireContext().resources
                // Resolves one named colour and tints every row icon, arrow and title with it; the
                // logout icon is looked up inside the logout row.
                val color = resources.getColor(resources.getIdentifier("dashboard_menu_title_color_ea_cattolica_it", "color", "com.aol.aoldatamask"))
                requireView().findViewById<ImageView>(R.id.secureBrowserIcon).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.secureKeyboardIcon).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.dataMonitoringIcon).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.infoIcon).setColorFilter(color)
                requireView().findViewById<RelativeLayout>(R.id.logout).findViewById<ImageView>(R.id.logoutIcon).setColorFilter(color)

                requireView().findViewById<ImageView>(R.id.secureBrowserArrow).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.secureKeyboardArrow).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.dataMonitoringIconChevron).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.infoArrow).setColorFilter(color)
                requireView().findViewById<ImageView>(R.id.logoutArrow).setColorFilter(color)

                requireView().findViewById<TextView>(R.id.secureBrowserText).setTextColor(color)
                requireView().findViewById<TextView>(R.id.secureKeyboardText).setTextColor(color)
                requireView().findViewById<TextView>(R.id.dataMonitoringText).setTextColor(color)
                requireView().findViewById<TextView>(R.id.infoText).setTextColor(color)
                requireView().findViewById<TextView>(R.id.logoutText).setTextColor(color)
            }


        }

        requireView().findViewById<RelativeLayout>(R.id.secureBrowser).setOnClickListener {
            // Opens whatever activity class AppConfig names as the secure browser.
            val intent = Intent(context, AppConfig.getInstance().secureBrowserClass)
            startActivity(intent)
        }

        // getResourceId returns 0 when the layout has no view with that name, so each optional row
        // below is configured only if present.
        var resId = getResourceId("secureKeyboard")
        if (resId != 0) {
            // This local shadows the view parameter inside the block, so it refers to the row, not
            // the root view.
            var view = view.findViewById<RelativeLayout>(resId)
            AppConfig.getInstance().getDynamicBrandingResourceRepo(view.context)?.let {
                view.setBackgroundColor(ContextCompat.getColor(view.context,it.dashboardMenuBGColorResId))
            }
            // The click listener receives both the row and this fragment.
            view.setOnClickListener(SecureKeyboardClickListener(view,this))
        }

        resId = getResourceId("dataMonitoring")
        // Data monitoring is hidden for these brands
        if (!PrefManager.getInstance(requireContext()).dynamicBrandId.equals("eausa",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_horizon_dev_c1_eu",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_horizon_prd_c1_eu",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_horizon_dev_e1_us",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_horizon_stg_e1_us",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("ea_generic_gl",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_generali_dev_c1_eu",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_generali_dev_e1_us",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_generali_prd_c1_eu",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_generali_stg_e1_us",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_ea_dev_c1_eu",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_ea_dev_e1_us",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_ea_prd_c1_eu",true) && !PrefManager.getInstance(requireContext()).dynamicBrandId.equals("iris_ea_stg_e1_us",true)) {
            if (resId != 0) {
                var view = view.findViewById<RelativeLayout>(resId)
                AppConfig.getInstance().getDynamicBrandingResourceRepo(view.context)?.let {
                    view.setBackgroundColor(ContextCompat.getColor(view.context,it.dashboardMenuBGColorResId))
                }
                view.setOnClickListener {
                    // A row with no tag goes through launchDMS and the config map; a tagged row
                    // treats its tag as the URL and opens it directly, skipping config entirely.
                    if(it.tag == null)
                        launchDMS()
                    else{
                        val url = it.tag as String
                        startDMS(url)
                    }
                }
            }
        }else{
            // Hidden brands get the row removed from layout; its click handler is never set.
            requireView().findViewById<RelativeLayout>(R.id.dataMonitoring).visibility = View.GONE
        }
        resId = getResourceId("eVault")
        if (resId != 0) {
            var view = view.findViewById<RelativeLayout>(resId)
            // Like the keyboard row, the eVault listener gets the row and the fragment, but this
            // row gets no brand background.
            view.setOnClickListener(EVaultClickListener(view,this))
        }

        resId = getResourceId("myBenefits")
        if (resId != 0) {
            var view = view.findViewById<RelativeLayout>(resId)
            view.setOnClickListener {
                val intent = Intent(view.context, AppConfig.getInstance().secureBrowserClass)
                // The row's tag is cast to String and stored in the shared MobileSecurityAppConfig
                // before the browser activity is started.
                MobileSecurityAppConfig.getInstance().specificHomePageUrl = view.tag as String
                startActivity(intent)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.info).setOnClickListener {
            val intent = Intent(context, InformationAC::class.java)
            startActivity(intent)
        }
        // The logout row is shown only when the stored showLogout flag is true; otherwise it keeps
        // the layout's own visibility.
        if (PrefManager.getInstance(requireContext()).showLogout) {
            val logoutLayout = requireView().findViewById<RelativeLayout>(R.id.logout)
            logoutLayout.visibility= View.VISIBLE
            AppConfig.getInstance().getDynamicBrandingResourceRepo(logoutLayout.context)?.let {
                logoutLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        logoutLayout.context,
                        it.dashboardMenuBGColorResId
                    )
                )
            }
            logoutLayout.setOnClickListener {
                // The progress dialog opened here is closed by whichever callback ends the logout
                // chain, success or failure.
                Alerts.showProgress(requireActivity(), "Please Wait...")
                getConfig(logoutConfigView)
            }
        }//if logout is shown in Dashboard
    }

    /**
     * Prefers the config map already held by the application, which avoids a network call; only
     * when that is null does it fetch, and the fetch's result comes back to this fragment's own
     * onConfigReceived or onCheckLicenseFailed.
     */
    private fun launchDMS(){
        val appConfigData = (activity?.application as MobileSecurityBaseApplication).configDataMap
        if(appConfigData != null){
            onConfigReceived(appConfigData)
            return
        }
        getConfig(this)
    }



    /**
     * Looks up a view id by name in the package that owns dashboard_menu, so it works for whatever
     * package the layout is built into; Resources.getIdentifier returns 0 when the name is
     * unknown.
     */
    private fun getResourceId(resIdStr: String): Int {
        return resources.getIdentifier(resIdStr, "id", resources.getResourcePackageName(R.layout.dashboard_menu))
    }


    /**
     * Second logout step: receives the deregistration result requested from
     * logoutConfigView.onConfigReceived.
     */
    private val deregisterView = object : DeRegistrationContract.View {
        override fun onCertificateInvalid() {
            Alerts.hideProgress()
            this@DashboardMenuFragment.onCertificateInvalid()
        }

        override fun onNetworkconnectionFailed() {
            Alerts.hideProgress()
            // Network failure is the only deregistration failure that shows a message; the other
            // failures just close the progress dialog.
            Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
        }

        override fun setPresenter(presenter: DeRegistrationContract.Presenter) {
            setPresenter(presenter)
        }
        override fun onDeRegistrationSuccess() {
            // When the notification feature is on, all of this app's notifications are cancelled
            // and the member is unsubscribed using the stored brand id, member id and device id;
            // the unsubscribe callback is left empty.
            if(AppConfig.getInstance().showDMSNotification){
                NotificationManagerCompat.from(requireContext()).cancelAll()
                HermesRepo.unSubscribe(requireContext(),PrefManager.getInstance(requireContext()).dynamicBrandId,PrefManager.getInstance(requireContext()).memberId!!,System.getInstance(requireContext()).newDeviceid){
                }
            }

            // Chooses the final step. With configData["activation_code"] = "A1" the device is
            // subscribed again and the restart waits for subscribeView. With a missing or empty
            // code it resets at once.
            if (configData != null && configData!!["activation_code"] != null && configData!!["activation_code"]!!.isNotEmpty()) {
                val presenter = SubscribePresenter(subscribeView, AppConfig.getInstance(), System.getInstance(requireContext()))
                // The same trust manager is passed both as the source of the socket factory and as
                // the trust manager itself, matching the other presenter calls here.
                val mobileCert = SBTrustManager(context!!, "mobileCert")
                presenter.start()
                presenter.subscribe(
                    configData!!,
                    mobileCert.sslSocketFactory!!,
                    mobileCert
                )

            } else {
                // Clears stored preferences, then restarts at MainActivity. NEW_TASK with
                // CLEAR_TASK drops the whole back stack, so Back cannot return to the dashboard.
                PrefManager.getInstance(requireContext()).reset()
                Alerts.hideProgress()
                if (activity != null)
                    activity!!.finish()
                val intent = Intent(requireActivity(), MainActivity::class.java)

                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

        }

        override fun onDeRegistrationFailed(errorCode: Int) {
            Alerts.hideProgress()
        }

        override fun onDeRegistrationFailed(errorCode: Int, data: String) {
            Alerts.hideProgress()
        }


    }

    /**
     * Third, optional logout step, reached only when the config carried an activation code.
     */
    private val subscribeView = object : SubscribeContract.View {
        override fun onCertificateInvalid() {
            Alerts.hideProgress()
            this@DashboardMenuFragment.onCertificateInvalid()
        }

        override fun onNetworkconnectionFailed() {
            Alerts.hideProgress()
            this@DashboardMenuFragment.onNetworkconnectionFailed()
        }

        // Success ends exactly like the no-activation-code branch of onDeRegistrationSuccess:
        // preferences reset and the app restarts at MainActivity on a fresh task.
        override fun onSubscribeSuccess() {
            PrefManager.getInstance(requireContext()).reset()
            Alerts.hideProgress()
            if (activity != null)
                activity!!.finish()
            val intent = Intent(requireActivity(), MainActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)

        }


        override fun setPresenter(presenter: SubscribeContract.Presenter) {
            setPresenter(presenter)
        }

        // Subscribe failures close the progress dialog with no message. By then deregistration has
        // already succeeded.
        override fun onSubscribeFailed(errorCode: Int) {
            Alerts.hideProgress()
        }

        override fun onSubscribeFailed(errorCode: Int, data: String) {
            Alerts.hideProgress()
        }
    }

    override fun onCertificateInvalid() {

    }


    /**
     * First step of logout. Only a network failure gives feedback. Every failure closes the
     * progress dialog, so the user stays logged in.
     */
    private val logoutConfigView = object : GetConfigContract.View {
        // Every callback here closes the progress dialog opened by the logout click, except
        // onConfigReceived, which passes the work on to deregistration.
        override fun onCertificateInvalid() {
            Alerts.hideProgress()
        }

        override fun onNetworkconnectionFailed() {
            Alerts.hideProgress()
            Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
        }

        override fun onCheckLicenseFailed() {
            Alerts.hideProgress()
        }

        override fun onConfigFailed(errorCode: Int) {
            Alerts.hideProgress()
        }

        override fun onConfigFailed(errorCode: Int, data: String) {
            Alerts.hideProgress()
        }

        override fun setPresenter(presenter: GetConfigContract.Presenter) {

        }

        // Stores the map before deregistering so onDeRegistrationSuccess can read the activation
        // code later.
        override fun onConfigReceived(configDataMap: HashMap<String, String>) {
            configData = configDataMap
            val presenter = DeRegistrationPresenter(deregisterView,AppConfig.getInstance(), System.getInstance(requireContext()))
            val mobileCert = SBTrustManager(context!!, "mobileCert")
            presenter.start()
            // The device id is put into the same map object that configData holds, so a later
            // subscribe call also carries "hwid".
            configDataMap["hwid"] = System.getInstance(requireContext()).newDeviceid
            presenter.logout(configDataMap,mobileCert.sslSocketFactory!!,mobileCert)
        }

    }

    /**
     * Builds a new presenter and trust manager on every call. The result goes to whichever view is
     * passed in: this fragment for data monitoring, logoutConfigView for logout. Needs an attached
     * context.
     */
    private fun getConfig(configView:GetConfigContract.View) {

        val presenter = GetConfigPresenter(configView, AppConfig.getInstance(), System.getInstance(context!!))
        val mobileCert = SBTrustManager(context!!, "mobileCert")
        presenter.start()
        presenter.getConfig(mobileCert.sslSocketFactory!!,mobileCert)
    }

    override fun onConfigFailed(errorCode: Int) {

    }

    override fun onConfigFailed(errorCode: Int, data: String) {

    }

    /**
     * Derives the data-monitoring URL from the config map and opens it in the web view.
     */
    override fun onConfigReceived(configDataMap: HashMap<String, String>) {
        val url = PartnerServices().dataMonitoringURLFromConfig(configDataMap)
        startDMS(url)
    }

    /**
     * A failed license check still opens data monitoring, using the URL derived from an empty
     * config map.
     */
    override fun onCheckLicenseFailed() {
        val url = PartnerServices().dataMonitoringURLFromConfig(HashMap<String, String?>())
        startDMS(url)
    }

    /**
     * Every data-monitoring path ends here: UnSecureWebViewAC with the address in the "url" extra.
     */
    private fun startDMS(url:String){
        val intent = Intent(context, UnSecureWebViewAC::class.java)
        intent.putExtra("url",url)
        startActivity(intent)

    }

    override fun setPresenter(presenter: GetConfigContract.Presenter) {

    }

    override fun onNetworkconnectionFailed() {
        // Unlike the logout path, nothing is hidden first, because the data-monitoring fetch opens
        // no progress dialog.
        Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
    }

    /**
     * Reacts only to the "Setting34" key. For it, the bell is shown when the stored count is above
     * 0 (a count of 2 shows it) and hidden at 0.
     */
    private val preferenceListener = object: SharedPreferences.OnSharedPreferenceChangeListener{
        override fun onSharedPreferenceChanged( preferences: SharedPreferences?, key: String?) {

            Log.d("Talrador.FCM","Preferences changed for " + key)

            when(key) {
                "Setting34" -> {

                    val resId = getResourceId("dataMonitoringNotificationCountIcon")
                    if (resId != 0) {

                        // view may already be gone when a change arrives, so the lookup and
                        // visibility changes use safe calls.
                        val notificationBell: ImageView? = view?.findViewById(resId)
                        if (PrefManager.getInstance(requireContext()).dmsNotificationCount > 0) {

                            notificationBell?.visibility = View.VISIBLE

                        } else {
                            notificationBell?.visibility = View.GONE


                        }
                    }

                }

            }

        }

    }

    override fun onResume() {
        super.onResume()
        if(AppConfig.getInstance().showDMSNotification) {
            // Registered here and unregistered in onPause, under the same showDMSNotification
            // check, so the listener only runs while the screen is in the foreground.
            PrefManager.getInstance(requireContext()).sharedPreferences?.registerOnSharedPreferenceChangeListener(
                preferenceListener
            )

            val resId = getResourceId("dataMonitoringNotificationCountIcon")
            val notificationBell: ImageView? = this.view?.findViewById<ImageView?>(resId)
            // Syncs the bell with the stored count on every resume. Only a stored count of 0
            // triggers a refresh from HermesRepo, so a positive count is shown without a fetch.
            if (PrefManager.getInstance(requireContext()).dmsNotificationCount > 0) {
                notificationBell?.visibility = View.VISIBLE
            } else {
                notificationBell?.visibility = View.GONE
                fetchNotificationCount()
            }
        }
    }

    /**
     * Skips the fetch when the fragment has no context. The callback only writes the count through
     * PrefManager and never touches the bell; any view update comes from preferenceListener.
     */
    private fun fetchNotificationCount() {
        if(this.context != null) {
            HermesRepo.getNotificationCount(this.context!!){notificationCount->
                val prefManager =PrefManager.getInstance(requireContext())
                Log.d("Talrador.FCM","Dashboard notification Count - " + notificationCount)
                prefManager.dmsNotificationCount = notificationCount
                Log.d("Talrador.FCM","Dashboard Pref Count after update  - " + prefManager.dmsNotificationCount)

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Checks the same flag as onResume, so registration and removal stay paired as long as the
        // flag does not change in between.
        if(AppConfig.getInstance().showDMSNotification) {
            PrefManager.getInstance(requireContext()).sharedPreferences?.unregisterOnSharedPreferenceChangeListener(
                preferenceListener
            )
        }
    }


}
