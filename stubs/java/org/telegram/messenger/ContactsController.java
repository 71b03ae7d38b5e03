// Stand-in for the framework's contacts controller: the contact list loaded from the server stand-in, and name formatting.
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class ContactsController {
    private static final ContactsController[] instances = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    public ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>();
    private boolean loadingContacts;

    public static synchronized ContactsController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ContactsController(account);
        }
        return instances[account];
    }

    private ContactsController(int account) {
        currentAccount = account;
    }

    public static String formatName(String firstName, String lastName) {
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        if (first.isEmpty() || last.isEmpty()) {
            return first.isEmpty() ? last : first;
        }
        return first + " " + last;
    }

    public void checkAppAccount() {
        // the system account list has no entry for the app here
    }

    /** Asks the server for the contact list and keeps it, with its users. */
    public void loadContacts(boolean fromCache, long hash) {
        if (loadingContacts) {
            return;
        }
        loadingContacts = true;
        TLRPC.TL_contacts_getContacts req = new TLRPC.TL_contacts_getContacts();
        req.hash = hash;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingContacts = false;
            if (!(response instanceof TLRPC.TL_contacts_contacts)) {
                return;
            }
            TLRPC.TL_contacts_contacts result = (TLRPC.TL_contacts_contacts) response;
            MessagesController.getInstance(currentAccount).putUsers(result.users, false);
            contacts = new ArrayList<>(result.contacts);
        }));
    }
}
