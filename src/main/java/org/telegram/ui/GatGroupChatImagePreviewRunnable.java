/*
 * Defers an image preview page update. The activity, list, counts, image view, index and four text
 * views are captured at construction and passed to GatGroupChatActivity.updateImagePreviewPage
 * when run executes, on whatever thread runs it.
 */
package org.telegram.ui;

import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.ui.Components.BackupImageView;

/** Runs the image preview step of GatGroupChatActivity with the captured views. */
public final class GatGroupChatImagePreviewRunnable implements Runnable {
    public final GatGroupChatActivity activity;
    public final ArrayList list;
    public final int[] counts;
    public final BackupImageView imageView;
    public final int index;
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;

    public GatGroupChatImagePreviewRunnable(GatGroupChatActivity activity, ArrayList list,
                                           int[] counts, BackupImageView imageView, int index,
                                           TextView textView, TextView textView1, TextView textView2,
                                           TextView textView3) {
        this.activity = activity;
        this.list = list;
        this.counts = counts;
        this.imageView = imageView;
        this.index = index;
        // Parameter names are shifted by one: textView is stored in textView1 and so on up to
        // textView3 in textView4, keeping argument order.
        this.textView1 = textView;
        this.textView2 = textView1;
        this.textView3 = textView2;
        this.textView4 = textView3;
    }

    @Override
    public void run() {
        // The text views go in field order, one to four, which matches constructor order.
        activity.updateImagePreviewPage(list, counts, imageView, index,
                textView1, textView2, textView3, textView4);
    }
}
