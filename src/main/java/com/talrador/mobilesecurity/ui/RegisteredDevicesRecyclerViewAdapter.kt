/*
 * Shows each RegisteredDevice as its name and an "os version" line, and draws the tapped row from
 * a separate selected layout. checkedPosition drives getItemViewType, which picks the layout in
 * onCreateViewHolder. A tap stores the position and calls notifyDataSetChanged, so every row is
 * rebound with its new view type. It then reports the item to the listener.
 */
package com.talrador.mobilesecurity.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.register.model.RegisteredDevice

class RegisteredDevicesRecyclerViewAdapter (
	private val mValues: List<RegisteredDevice>,
	private val mListener: RegisteredDevicesFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<RegisteredDevicesRecyclerViewAdapter.ViewHolder>() {
	
	/**
	 * -1 selects no row, so every row starts unselected; only one position matches at a time.
	 */
	private var checkedPosition = -1
	private val UNSELECTED_DEVICETYPE = 1
	private val SELECTED_DEVICETYPE = 2
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = if (viewType == UNSELECTED_DEVICETYPE)
			LayoutInflater.from(parent.context)
				.inflate(R.layout.registered_device_item, parent, false)
		else
			LayoutInflater.from(parent.context)
			.inflate(R.layout.registered_device_item_selected, parent, false)
		return ViewHolder(view)
	}
	
	override fun getItemViewType(position: Int): Int {
		return if (checkedPosition == position) SELECTED_DEVICETYPE else UNSELECTED_DEVICETYPE
	}
	
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = mValues[position]
		// e.g. os "Android" and version "14" display as "Android 14".
		holder.mOSVersionTextView.text = "${item.operatingSystem} ${item.version}"
		holder.mDeviceNameTextView.text = item.label
		
		with(holder.mView) {
			setOnClickListener {
				checkedPosition = position
				// Rebinding all rows moves the selected layout from the old row to the new one.
				notifyDataSetChanged()
				
				mListener?.onListFragmentInteraction(item)
			}
		}
	}
	
	override fun getItemCount(): Int = mValues.size
	
	inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
		val mDeviceNameTextView: TextView = mView.findViewById(R.id.registeredDeviceNameTextView)
		val mOSVersionTextView: TextView = mView.findViewById(R.id.registeredDeviceOSVersionTextView)
		
		override fun toString(): String {
			return super.toString() + " '" + mOSVersionTextView.text + "'"
		}
	}
}
