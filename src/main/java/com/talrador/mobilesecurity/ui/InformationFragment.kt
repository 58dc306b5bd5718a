/*
 * Fills the about screen inflated from fragment_info with the app version, an optional membership
 * id and an optional privacy-policy link, and hides one bullet row for some brands. onCreateView
 * only inflates the layout, and all content is applied in onViewCreated. That method reads the
 * PrefManager settings and the AppConfig flags each time the view is created. Values are appended
 * to the labels already in the layout as ": value", not put in their place.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.talrador.mobilesecurity.BuildConfig
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.ConfigValues

class InformationFragment : Fragment() {
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_info, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Appends rather than sets, so the layout's label is kept, e.g. "Version" becomes
		// "Version: 1.2".
		requireView().findViewById<TextView>(R.id.appinfo_version_text).append(": " + BuildConfig.VERSION_NAME)
		val currentContext = requireContext()
		val settings = PrefManager.getInstance(currentContext)
		// The stored brand id is compared, ignoring case, against a fixed list of ids; any match
		// removes the about_bullet3 row from the layout, and otherwise the row keeps its layout
		// visibility.
		if (settings.dynamicBrandId.equals("eausa", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_horizon_dev_c1_eu", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_horizon_prd_c1_eu", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_horizon_dev_e1_us", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_horizon_stg_e1_us", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_ea_dev_c1_eu", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_ea_dev_e1_us", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_ea_prd_c1_eu", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_ea_stg_e1_us", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_generali_dev_c1_eu", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_generali_dev_e1_us", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_generali_prd_c1_eu", ignoreCase = true) ||
				settings.dynamicBrandId.equals("iris_generali_stg_e1_us", ignoreCase = true) ||
				settings.dynamicBrandId.equals("ea_generic_gl", ignoreCase = true)) {
			requireView().findViewById<RelativeLayout>(R.id.about_bullet3).visibility = View.GONE
		}
		
		// The id is resolved by name at runtime in the package that owns fragment_info, so the
		// layout must contain a view named membership_id_text; if it does not, findViewById yields
		// null, which this non-null type rejects.
		val membershipIdTextView: TextView =
			view.findViewById(this.resources.getIdentifier(
					"membership_id_text",
					"id",
					resources.getResourcePackageName(R.layout.fragment_info)))
		
		// With showMemberShipId the stored memberId is shown, otherwise localMemberId; in either
		// branch a null or empty id leaves the view with its layout visibility.
		if(AppConfig.getInstance().showMemberShipId) {
			val memberId = settings.memberId
			if (!memberId.isNullOrEmpty()) {
				membershipIdTextView.visibility = View.VISIBLE
				membershipIdTextView.append(": $memberId")
			}
		} else {
			val localMemId = settings.localMemberId
			if(!localMemId.isNullOrEmpty()) {
				membershipIdTextView.visibility = View.VISIBLE
				membershipIdTextView.append(": ${settings.localMemberId}")
			}
		}
		
		val privacyPolicyURL = ConfigValues.PRIVACY_POLICY_URL;
		
		
		// The link row appears only for a non-empty URL; a tap opens it in UnSecureWebViewAC,
		// passed as the "url" extra.
		if (privacyPolicyURL != "") {
            requireView().findViewById<TextView>(R.id.textPrivacyPolicy)
                .setVisibility(View.VISIBLE);
            
			
			requireView().findViewById<TextView>(R.id.textPrivacyPolicy)
				.setOnClickListener(View.OnClickListener {
					val intent: Intent = Intent(context, UnSecureWebViewAC::class.java);
					intent.putExtra("url", privacyPolicyURL);
					startActivity(intent);
				});
		}
		
		
	}
}
