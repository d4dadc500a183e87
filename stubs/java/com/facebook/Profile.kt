// Stand-in for the Facebook SDK's Profile: the signed-in Facebook user's profile, kept process-wide
// as the SDK keeps it after a login.
package com.facebook

class Profile(val id: String?, val name: String?) {
    companion object {
        @JvmStatic
        var currentProfile: Profile? = null
    }
}
