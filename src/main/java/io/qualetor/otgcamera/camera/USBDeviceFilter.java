/*
 * Parses every usb-device element of a device filter XML into an entry of five ints, then tests a
 * UsbDevice against those entries. matchesHostDevice first tries the device's own class, subclass
 * and protocol, then those of each interface, each time paired with the device's vendor and
 * product IDs. One matching entry is enough, and a missing attribute is stored as ANY.
 */
package io.qualetor.otgcamera.camera;

import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The usb-device entries of a device filter XML (vendor-id, product-id, class, subclass,
 * protocol). An absent attribute matches any value.
 */
public class USBDeviceFilter {

    /**
     * Marks a field that matches any value.
     */
    private static final int ANY = -1;

    /** vendor-id, product-id, class, subclass, protocol of each entry. */
    private final ArrayList<int[]> mEntries = new ArrayList<>();

    public USBDeviceFilter(XmlResourceParser parser) throws XmlPullParserException, IOException {
        String[] attributes = {"vendor-id", "product-id", "class", "subclass", "protocol"};
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                int[] entry = new int[attributes.length];
                for (int i = 0; i < attributes.length; ++i) {
                    String value = parser.getAttributeValue(null, attributes[i]);
                    // Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "0x046d"
                    // gives 1133; any other text throws NumberFormatException out of the
                    // constructor.
                    entry[i] = value == null ? ANY : Integer.decode(value);
                }
                mEntries.add(entry);
            }
        }
    }

    /** True when the device, or one of its interfaces, matches an entry. */
    public boolean matchesHostDevice(UsbDevice device) {
        // A device whose class is defined per interface reports it only on its interfaces, which
        // the loop below checks.
        if (matches(device, device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); ++i) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matches(device, usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(UsbDevice device, int deviceClass, int subclass, int protocol) {
        int[] values = {device.getVendorId(), device.getProductId(), deviceClass, subclass, protocol};
        for (int[] entry : mEntries) {
            boolean match = true;
            // The loop stops at the first field that does not match.
            for (int i = 0; i < values.length && match; ++i) {
                match = entry[i] == ANY || entry[i] == values[i];
            }
            if (match) {
                return true;
            }
        }
        // A filter with no entries matches no device.
        return false;
    }
}
