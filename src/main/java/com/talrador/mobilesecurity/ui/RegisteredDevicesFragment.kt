/*
 * Lets the user pick one already registered device to replace when the device limit is reached,
 * and hands the choice back to the host activity as a result. onViewCreated parses the
 * "device_list_string" argument as XML into RegisteredDevice items, gives them to the adapter with
 * the listener, and shows the limit warning. A list tap stores the item and enables Replace.
 * Replace asks for confirmation, and a positive answer puts the chosen device into the result
 * intent with RESULT_OK. Cancel finishes with RESULT_CANCELED.
 */
package com.talrador.mobilesecurity.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.DialogNegativeClickListener
import com.talrador.mobilesecurity.android.DialogPositiveClickListener
import com.talrador.mobilesecurity.register.model.RegisteredDevice

import java.io.StringReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class RegisteredDevicesFragment : Fragment(), DialogPositiveClickListener,
	DialogNegativeClickListener {
	
	/**
	 * Assigned only in the list listener, which is also where the Replace button is enabled;
	 * reading it before any tap throws.
	 */
	private lateinit var registeredDevice: RegisteredDevice
	private var columnCount = 1
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_registered_devices_list, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Set the adapter
		
		val deviceListString = arguments?. getString("device_list_string")
		// The argument must be present, or the !! throws here; malformed XML does not throw but
		// yields a shorter or empty list.
		val devices = parseRegisterXML(deviceListString!!)
		
		val registeredDevicesListView = requireView().findViewById<RecyclerView>(R.id.registeredDevicesListView)
		
		with(registeredDevicesListView) {
			layoutManager = LinearLayoutManager(context)
			adapter = RegisteredDevicesRecyclerViewAdapter(devices, listener)
		}
		
		requireView().findViewById<Button>(R.id.buttonReplace).setOnClickListener {
			confirmReplace()
		}
		
		requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
			activity?. setResult(Activity.RESULT_CANCELED)
			activity?. finish()
		}
		
		Alerts.showAlert(requireActivity(), getString(R.string._DeviceLimitReachedWarning_))
	}
	
	/**
	 * Nullable so that onDetach can drop the reference.
	 */
	private var listener: OnListFragmentInteractionListener? = object : OnListFragmentInteractionListener {
		override fun onListFragmentInteraction(item: RegisteredDevice) {
			registeredDevice = item
			
			val replaceButton = requireView().findViewById<Button>(R.id.buttonReplace)
			replaceButton.isEnabled = true
		}
	}
		
	/**
	 * The fragment is passed as both the positive and the negative click listener, so confirming
	 * reaches onPositiveClick and then replaceDevice.
	 */
	private fun confirmReplace() {
		Alerts.showAlert(requireActivity(),
			getString(R.string._ReplaceDeviceConfirm_),
			null,
			resources.getString(R.string._ReplaceButton_),
			null,
			resources.getString(R.string._CancelText_), this, null, this)
	}
	
	/**
	 * The extra keys do not match the field names: "device_id" carries internalId and
	 * "device_hwid" carries deviceId.
	 */
	private fun replaceDevice() {
		val intent = Intent()
		
		intent.putExtra("device_id", registeredDevice.internalId)
		intent.putExtra("device_label", registeredDevice.label)
		intent.putExtra("device_hwid", registeredDevice.deviceId)
		intent.putExtra("device_brand", registeredDevice.brand)
		
		activity?. setResult(Activity.RESULT_OK, intent)
		activity?. finish()
	}
	
	override fun onDetach() {
		super.onDetach()
		listener = null
	}
	
	interface OnListFragmentInteractionListener {
		fun onListFragmentInteraction(item: RegisteredDevice)
	}
	
	/**
	 * Each <phone> start tag captures its label, os, version, hwid and brand attributes and resets
	 * text, and </phone> adds a device only when label and text are non-null. Example: <phone
	 * label="A" os="Android" version="14" hwid="h1" brand="b">X</phone> gives one device with text
	 * "X". A missing os, version, hwid or brand throws at the !!. Any exception ends parsing, and
	 * the devices collected so far are returned.
	 */
	private fun parseRegisterXML(registerXmlStr: String): ArrayList<RegisteredDevice> {
		var text: String? = null
		var label: String? = null
		var operatingSystem: String? = null
		var version: String? = null
		var hwid: String? = null
		var brand: String? = null
		
		val devices = ArrayList<RegisteredDevice>()
		
		try {
			val factory = XmlPullParserFactory.newInstance()
			val xmlPullParser: XmlPullParser = factory.newPullParser()
			
			xmlPullParser.setInput(StringReader(registerXmlStr))
			
			var eventType = xmlPullParser.eventType
			//looping until we reach end of the document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				when (eventType) {
					XmlPullParser.START_TAG -> {
						if (xmlPullParser.name == "phone") {
							label = xmlPullParser.getAttributeValue(null, "label")
							operatingSystem = xmlPullParser.getAttributeValue(null, "os")
							version = xmlPullParser.getAttributeValue(null, "version")
							hwid = xmlPullParser.getAttributeValue(null, "hwid")
							brand = xmlPullParser.getAttributeValue(null, "brand")
							text = null
						}
					}
					// Every text event overwrites text, so if a phone has child elements, the last
					// text before </phone> is used.
					XmlPullParser.TEXT -> text = xmlPullParser.text
					XmlPullParser.END_TAG -> {
						if (xmlPullParser.name == "phone" && label != null && text != null) {
							devices.add(
								RegisteredDevice(
									label, operatingSystem!!,
									version!!,
									text, hwid!!,
									brand!!
								)
							)
						}
					}
				}
				eventType = xmlPullParser.next()
			}
			
		} catch (ex: Exception) {
		
		}
		
		return devices
	}
	
	/**
	 * Confirmation from the replace dialog.
	 */
	override fun onPositiveClick() {
		replaceDevice()
	}
	
	override fun onNegativeClick() {
		// Do Nothing
	}
}
