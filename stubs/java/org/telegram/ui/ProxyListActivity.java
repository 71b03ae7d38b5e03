// Stand-in for the framework's proxy settings screen: a saved list of host:port proxies; add one, tap one to remove it.
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps host:port entries in a string set in the "proxies" preferences and removes an entry when
 * its row is tapped; this class extends Activity directly, while the public ProxyListActivity is a
 * BaseFragment.
 */
public class ProxyListActivity extends Activity {
    private LinearLayout list;

    private SharedPreferences preferences() {
        return getSharedPreferences("proxies", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        EditText address = new EditText(this);
        address.setHint("host:port");
        Button add = new Button(this);
        add.setText("Add proxy");
        add.setOnClickListener(v -> {
            String value = address.getText().toString().trim();
            if (value.matches("[^:\\s]+:\\d{1,5}")) {
                Set<String> proxies = new LinkedHashSet<>(preferences().getStringSet("list", new LinkedHashSet<>()));
                proxies.add(value);
                preferences().edit().putStringSet("list", proxies).apply();
                address.setText("");
                showList();
            } else {
                address.setError("host:port");
            }
        });
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(address);
        root.addView(add);
        root.addView(list);
        setContentView(root);
        showList();
    }

    private void showList() {
        list.removeAllViews();
        for (String proxy : preferences().getStringSet("list", new LinkedHashSet<>())) {
            TextView row = new TextView(this);
            row.setText(proxy);
            row.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
            row.setOnClickListener(v -> {
                Set<String> proxies = new LinkedHashSet<>(preferences().getStringSet("list", new LinkedHashSet<>()));
                proxies.remove(proxy);
                preferences().edit().putStringSet("list", proxies).apply();
                showList();
            });
            list.addView(row);
        }
    }
}
