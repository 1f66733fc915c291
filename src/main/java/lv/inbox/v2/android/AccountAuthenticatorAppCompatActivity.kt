package lv.inbox.v2.android

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The AppCompat form of AccountAuthenticatorActivity: when the screen finishes, the result set with
 * setAccountAuthenticatorResult goes to the AccountAuthenticatorResponse the intent carries; without
 * a result the request counts as cancelled.
 */
open class AccountAuthenticatorAppCompatActivity : AppCompatActivity() {
    private var response: AccountAuthenticatorResponse? = null
    private var result: Bundle? = null

    fun setAccountAuthenticatorResult(result: Bundle?) {
        this.result = result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        response = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        response?.onRequestContinued()
    }

    override fun finish() {
        response?.let {
            val result = result
            if (result != null) it.onResult(result) else it.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
        }
        response = null
        super.finish()
    }
}
