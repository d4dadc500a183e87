// Stand-in for the Facebook SDK's AuthenticationToken (the OpenID token of a login), as LoginResult holds it.
package com.facebook

class AuthenticationToken(val token: String)
