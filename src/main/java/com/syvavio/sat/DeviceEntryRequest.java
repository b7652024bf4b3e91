/*
 * Plain mutable holder for a device entry's name, URL parts and internal address, with defaults.
 */
package com.syvavio.sat;

public class DeviceEntryRequest {
    public String device_name = "DEFAULT";
    public String url_prefix = "http://";
    public int    port = 0;
    public String url_path = "/";
    public String internal_ip = "";
    public int internal_port = 0;
}
