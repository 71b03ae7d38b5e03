// Stand-in for the framework's per-account accessor.
package org.telegram.messenger;

/**
 * Holds only the account number, while the framework's class also hands out each account's
 * controllers.
 */
public class AccountInstance {
    private static final AccountInstance[] instances = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static synchronized AccountInstance getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new AccountInstance(account);
        }
        return instances[account];
    }

    private AccountInstance(int account) {
        currentAccount = account;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }
}
