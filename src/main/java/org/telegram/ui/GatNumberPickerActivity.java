package org.telegram.ui;

import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment {
    static int zodiacResource(String label) {
        return GatAssistantDrawCard.zodiacIcon(label);
    }
}
