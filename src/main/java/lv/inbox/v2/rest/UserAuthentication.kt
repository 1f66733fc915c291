package lv.inbox.v2.rest

import android.accounts.Account

/** An account with the access token its calls carry. */
class UserAuthentication(val account: Account, val authToken: String)
