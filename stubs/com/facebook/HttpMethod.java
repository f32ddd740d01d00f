// Stand-in for the Facebook SDK's HttpMethod (a sign-in service, not rebuilt here).
package com.facebook;

/**
 * The SDK also has POST and DELETE.
 */
public enum HttpMethod {
	GET
}
