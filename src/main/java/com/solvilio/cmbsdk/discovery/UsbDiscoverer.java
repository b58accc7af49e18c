/*
 * Narrows the Android USB host device list and accessory list to supported hardware. Devices must
 * match a vendor id and a product id known to DeviceModel; accessories must match an exact
 * manufacturer string. Both methods keep no state, ask UsbManager again on each call and return
 * new collections.
 */
package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class UsbDiscoverer
{
    /**
     * Holds every model, so the contains check below only asks whether fromProductId found a
     * model; EnumSet.contains returns false for the null an unknown id yields.
     */
    private static final EnumSet dataManModels = EnumSet.allOf(DeviceModel.class);
    private static String manufacturer = "Solvilio";

    public static HashMap<String, UsbDevice> getDataManDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        HashMap<String, UsbDevice> dataManDevices = new HashMap<String, UsbDevice>();

        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            if (entry.getValue().getVendorId() == 0x1447 && UsbDiscoverer.dataManModels.contains(DeviceModel.fromProductId(entry.getValue().getProductId()))) {
                // Keys are kept as UsbManager supplies them, the device names.
                dataManDevices.put(entry.getKey(), entry.getValue());
            }
        }
        return dataManDevices;
    }

    public static UsbAccessory[] getDataManAccessories(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager.getAccessoryList();
        ArrayList<UsbAccessory> matchedAccessories = new ArrayList<UsbAccessory>();

        // getAccessoryList returns null when no accessory is attached, and an empty array is
        // returned then.
        if(accessories != null) {
            for(UsbAccessory accessory : accessories) {
                // Calling equals on the constant keeps a null manufacturer from throwing.
                if (UsbDiscoverer.manufacturer.equals(accessory.getManufacturer())) {
                    matchedAccessories.add(accessory);
                }
            }
        }
        return matchedAccessories.toArray(new UsbAccessory[matchedAccessories.size()]);
    }
}
