// Stand-in for the framework's contacts controller.
package org.telegram.messenger;

public class ContactsController {
    private static final ContactsController[] instances = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    public static synchronized ContactsController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ContactsController();
        }
        return instances[account];
    }

    public void checkAppAccount() {
        // the system account list has no entry for the app here
    }
}
