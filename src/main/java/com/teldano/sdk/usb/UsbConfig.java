/*
 * Process-wide vendor id filter for scanner discovery; null matches every device.
 */
package com.teldano.sdk.usb;

public enum UsbConfig {

    INSTANCE;

    private Integer vendor = 11734;

    public Integer getVendor() {
        return vendor;
    }

    public void setVendor(Integer vendor) {
        this.vendor = vendor;
    }
}
