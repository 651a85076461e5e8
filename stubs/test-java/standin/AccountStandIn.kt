// Stand-in for the sign-in service's accounts and tokens (AccountManager); see the class comment.
package standin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for the sign-in service (its accounts, not its screens): a signed-in account of type
 * com.xiaomi held by Robolectric's AccountManager, whose auth token for any sid the code asks for
 * is issued on request, and issued anew after the app invalidates it, as an account
 * authenticator would. Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(AccountManager::class)
class AccountStandIn : ShadowAccountManager() {

    companion object {
        const val TYPE = "com.xiaomi"
        private var issued = 0

        /** Signs [name] in: adds the account of type com.xiaomi. */
        @JvmStatic
        fun signIn(context: Context, name: String = System.getProperty("account", "10001")): Account {
            val account = Account(name, TYPE)
            val manager = AccountManager.get(context)
            if (account !in manager.getAccountsByType(TYPE)) Shadow.extract<ShadowAccountManager>(manager).addAccount(account)
            return account
        }
    }

    @Implementation
    override fun blockingGetAuthToken(account: Account, authTokenType: String, notifyAuthFailure: Boolean): String? =
        super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure)
            ?: if (account.type == TYPE && getAccountsByType(TYPE).contains(account)) {
                // "authToken,security", the form the cloud SDK parses
                "token-$authTokenType-${++issued},security-$issued".also { setAuthToken(account, authTokenType, it) }
            } else null
}
