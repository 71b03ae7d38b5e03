// Stand-in for the framework's forum topics screen: only its selection revision is read.
package org.telegram.ui;

import org.telegram.ui.ActionBar.BaseFragment;

public class TopicsFragment extends BaseFragment {
    public long gatForwardSelectionRevision;
}
