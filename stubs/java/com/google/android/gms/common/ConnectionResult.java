// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (sign-in service,
// not served): the type a failed connection reports. The stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
