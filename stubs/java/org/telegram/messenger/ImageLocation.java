// Stand-in for the framework's image location: the file location, photo size or document whose stored file holds an image.
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class ImageLocation {
    public static final int TYPE_SMALL = 1;

    public TLRPC.FileLocation location;
    public TLRPC.PhotoSize photoSize;
    public TLRPC.Document document;

    private static ImageLocation of(TLRPC.FileLocation location, TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        if (location == null && document == null) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.location = location;
        imageLocation.photoSize = photoSize;
        imageLocation.document = document;
        return imageLocation;
    }

    public static ImageLocation getForLocal(TLRPC.FileLocation location) {
        return of(location, null, null);
    }

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        return photoSize == null || photo == null ? null : of(photoSize.location, photoSize, null);
    }

    public static ImageLocation getForDocument(TLRPC.Document document) {
        return of(null, null, document);
    }

    /** A thumb of the document. */
    public static ImageLocation getForDocument(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        // Unlike the real class, stripped and path thumbs get no special case here and go through
        // their location like any other size.
        return photoSize == null || document == null ? null : of(photoSize.location, photoSize, null);
    }

    public static ImageLocation getForUserOrChat(TLObject object, int type) {
        if (object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) object;
            return user.photo == null ? null : of(type == TYPE_SMALL ? user.photo.photo_small : user.photo.photo_big, null, null);
        }
        return object instanceof TLRPC.Chat ? getForChat((TLRPC.Chat) object, type) : null;
    }

    public static ImageLocation getForChat(TLRPC.Chat chat, int type) {
        return chat == null || chat.photo == null ? null : of(type == TYPE_SMALL ? chat.photo.photo_small : chat.photo.photo_big, null, null);
    }
}
