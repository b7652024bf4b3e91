// Stand-in for Google Play services' com.google.android.gms.common.api.Api (sign-in service, not
// served): names an API a GoogleApiClient is built with, typed by that API's options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
