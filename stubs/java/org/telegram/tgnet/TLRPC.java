// Stand-in for the framework's TL schema classes: only the types and fields that the app's code reads and writes.
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {
    public static final int MESSAGE_FLAG_HAS_MEDIA = 0x00000200;

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
    }

    public static class TL_user extends User {
    }

    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_chatBannedRights extends TLObject {
        public int flags;
        public boolean send_messages;
        public boolean send_media;
        public boolean send_plain;
        public int until_date;
    }

    public static class Chat extends TLObject {
        public long id;
        public int flags;
        public String title;
        public boolean left;
        public boolean kicked;
        public boolean deactivated;
        public TL_chatBannedRights default_banned_rights;
        public TL_chatBannedRights banned_rights;
    }

    public static class PeerNotifySettings extends TLObject {
        public int flags;
        public int mute_until;
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
    }

    public static class Dialog extends TLObject {
        public long id;
        public int unread_count;
        public PeerNotifySettings notify_settings;
    }

    public static class Photo extends TLObject {
        public long id;
    }

    public static class TL_photoEmpty extends Photo {
    }

    public static class MessageMedia extends TLObject {
        public Photo photo;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class Message extends TLObject {
        public int id;
        public int flags;
        public int date;
        public String message;
        public Peer from_id;
        public Peer peer_id;
        public boolean out;
        public MessageMedia media;
    }

    public static class TL_message extends Message {
    }

    public static class TL_auth_signIn extends TLObject {
        public int flags;
        public String phone_number;
        public String phone_code_hash;
        public String phone_code;
    }

    public static class TL_auth_signUpByPassword extends TLObject {
        public String phone_number;
        public String phone_code;
        public String first_name;
        public String password;
        public String invite_code;
    }

    public static class TL_auth_resetPasswordByCode extends TLObject {
        public String phone_number;
        public String phone_code;
        public String new_password;
    }

    public static class TL_auth_authorization extends TLObject {
        public User user;
        public byte[] future_auth_token;
    }

    public static class TL_auth_authorizationSignUpRequired extends TLObject {
    }

    public static class TL_bizDataRaw extends TLObject {
        public byte[] data;
    }

    public static class TL_biz_invokeBizDataRaw extends TLObject {
        public TL_bizDataRaw biz_data;
    }

    public static class TL_messages_sendMedia extends TLObject {
        public long dialog_id;
        public String path;
        public boolean silent;
        public int schedule_date;
    }
}
