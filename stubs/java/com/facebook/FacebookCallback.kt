// Stand-in for the Facebook SDK's FacebookCallback: how a login reports its outcome.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException)
}
