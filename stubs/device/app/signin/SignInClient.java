package app.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stands in for the sign-in service of the device's game platform: it signs in the device's
 * first account of type "com.google" from AccountManager and fails with error code 4 when there
 * is none.
 */
public class SignInClient {
    /** The error code of a sign-in with no account on the device. */
    public static final int NO_ACCOUNT = 4;

    private static final String TYPE = "com.google";

    private final AccountManager accounts;

    /** The outcome of one sign-in: the player on success, else the error code. */
    public static final class Result {
        public final String playerId;
        public final String playerName;
        public final int errorCode;

        Result(String playerId, String playerName, int errorCode) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.errorCode = errorCode;
        }
    }

    public SignInClient(Context context) {
        this.accounts = AccountManager.get(context);
    }

    /** Signs in the first account: id is its name, name the part before '@'. */
    public Result signIn() {
        Account[] found = accounts.getAccountsByType(TYPE);
        if (found.length == 0) {
            return new Result(null, null, NO_ACCOUNT);
        }
        String id = found[0].name;
        int at = id.indexOf('@');
        return new Result(id, at < 0 ? id : id.substring(0, at), 0);
    }

    /** True while the device still has the account with this id. */
    public boolean hasAccount(String id) {
        for (Account account : accounts.getAccountsByType(TYPE)) {
            if (account.name.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
