// Stand-in for the framework's stickers and media data controller.
package org.telegram.messenger;

public class MediaDataController {
    private static final MediaDataController[] instances = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    public static synchronized MediaDataController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MediaDataController();
        }
        return instances[account];
    }

    public void loadStickersByEmojiOrName(String name, boolean isEmoji, boolean cache) {
        // the server stand-in serves no sticker sets
    }
}
