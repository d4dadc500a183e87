// Stand-in for the Facebook SDK's AccessToken (the SDK is a sign-in service that can't be had here):
// only the members the app reads.
package com.facebook

class AccessToken(val token: String, val userId: String)
