// Stand-in for the framework's TL schema classes: only the types and fields that the app's code reads and writes.
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {
    public static final int MESSAGE_FLAG_HAS_FROM_ID = 0x00000100;
    public static final int MESSAGE_FLAG_HAS_MEDIA = 0x00000200;

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class TL_boolTrue extends TLObject {
    }

    // files and locations: the kinds that the app keeps across runs can be written to and read from a SerializedData

    public static class InputFile extends TLObject {
        public long id;
        public int parts;
        public String name;
        public String md5_checksum;

        /**
         * The wire layout of the stored kinds here is the stub's own. Each writer puts its
         * constructor first and then one fixed field list shared by every subclass, so this reader
         * matches only what the serializeToStream here wrote, not bytes written by the library's
         * classes.
         */
        public static InputFile TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            InputFile result = constructor == TL_inputFile.constructor ? new TL_inputFile() : null;
            if (result == null) {
                return unknown(constructor, exception);
            }
            result.id = stream.readInt64(exception);
            result.parts = stream.readInt32(exception);
            result.name = stream.readString(exception);
            result.md5_checksum = stream.readString(exception);
            return result;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructorOf(this));
            stream.writeInt64(id);
            stream.writeInt32(parts);
            stream.writeString(name);
            stream.writeString(md5_checksum);
        }
    }

    public static class TL_inputFile extends InputFile {
        public static final int constructor = 0x1f0e0001;
    }

    public static class FileLocation extends TLObject {
        public int dc_id;
        public long volume_id;
        public int local_id;

        public static FileLocation TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            FileLocation result;
            if (constructor == TL_fileLocationToBeDeprecated.constructor) {
                result = new TL_fileLocationToBeDeprecated();
            } else if (constructor == TL_fileLocationUnavailable.constructor) {
                result = new TL_fileLocationUnavailable();
            } else {
                return unknown(constructor, exception);
            }
            result.dc_id = stream.readInt32(exception);
            result.volume_id = stream.readInt64(exception);
            result.local_id = stream.readInt32(exception);
            return result;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructorOf(this));
            stream.writeInt32(dc_id);
            stream.writeInt64(volume_id);
            stream.writeInt32(local_id);
        }
    }

    public static class TL_fileLocationToBeDeprecated extends FileLocation {
        public static final int constructor = 0x1f0e0002;
    }

    public static class TL_fileLocationUnavailable extends FileLocation {
        public static final int constructor = 0x1f0e0003;
    }

    public static class PhotoSize extends TLObject {
        public String type;
        public int w;
        public int h;
        public int size;
        public FileLocation location;

        public static PhotoSize TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            if (constructor != TL_photoSize.constructor) {
                return unknown(constructor, exception);
            }
            PhotoSize result = new TL_photoSize();
            result.type = stream.readString(exception);
            result.w = stream.readInt32(exception);
            result.h = stream.readInt32(exception);
            result.size = stream.readInt32(exception);
            // The stub marks the optional location with a leading bool, while the library's
            // current photoSize carries only type, w, h and size, with no location.
            if (stream.readBool(exception)) {
                result.location = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            }
            return result;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructorOf(this));
            stream.writeString(type);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeInt32(size);
            stream.writeBool(location != null);
            if (location != null) {
                location.serializeToStream(stream);
            }
        }
    }

    public static class TL_photoSize extends PhotoSize {
        public static final int constructor = 0x1f0e0004;
    }

    public static class VideoSize extends TLObject {
    }

    public static class InputStickerSet extends TLObject {
    }

    public static class TL_inputStickerSetEmpty extends InputStickerSet {
    }

    public static class DocumentAttribute extends TLObject {
        public int w;
        public int h;
        public double duration;
        public boolean supports_streaming;
        public boolean round_message;
        public boolean voice;
        public String file_name;
        public String alt;
        public InputStickerSet stickerset;

        public static DocumentAttribute TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            DocumentAttribute result;
            if (constructor == TL_documentAttributeFilename.constructor) {
                result = new TL_documentAttributeFilename();
            } else if (constructor == TL_documentAttributeImageSize.constructor) {
                result = new TL_documentAttributeImageSize();
            } else if (constructor == TL_documentAttributeVideo.constructor) {
                result = new TL_documentAttributeVideo();
            } else if (constructor == TL_documentAttributeAnimated.constructor) {
                result = new TL_documentAttributeAnimated();
            } else if (constructor == TL_documentAttributeAudio.constructor) {
                result = new TL_documentAttributeAudio();
            } else if (constructor == TL_documentAttributeSticker.constructor) {
                result = new TL_documentAttributeSticker();
            } else {
                return unknown(constructor, exception);
            }
            // Every attribute kind reads the same full field list here, whereas in the library
            // each kind carries only its own fields; the filename kind, for example, carries only
            // file_name. round_message is never written or read here, so it always comes back
            // false.
            result.w = stream.readInt32(exception);
            result.h = stream.readInt32(exception);
            result.duration = stream.readDouble(exception);
            result.supports_streaming = stream.readBool(exception);
            result.voice = stream.readBool(exception);
            result.file_name = stream.readString(exception);
            result.alt = stream.readString(exception);
            // Only whether a sticker set was present survives. It is rebuilt as
            // TL_inputStickerSetEmpty whatever set was written, where the library serializes the
            // set object itself.
            if (stream.readBool(exception)) {
                result.stickerset = new TL_inputStickerSetEmpty();
            }
            return result;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructorOf(this));
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeDouble(duration);
            stream.writeBool(supports_streaming);
            stream.writeBool(voice);
            stream.writeString(file_name);
            stream.writeString(alt);
            stream.writeBool(stickerset != null);
        }
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
        public static final int constructor = 0x1f0e0010;
    }

    public static class TL_documentAttributeImageSize extends DocumentAttribute {
        public static final int constructor = 0x1f0e0011;
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
        public static final int constructor = 0x1f0e0012;
    }

    public static class TL_documentAttributeAnimated extends DocumentAttribute {
        public static final int constructor = 0x1f0e0013;
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
        public static final int constructor = 0x1f0e0014;
    }

    public static class TL_documentAttributeSticker extends DocumentAttribute {
        public static final int constructor = 0x1f0e0015;
    }

    public static class Document extends TLObject {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int date;
        public String mime_type;
        public long size;
        public int dc_id;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();

        public static Document TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            if (constructor != TL_document.constructor) {
                return unknown(constructor, exception);
            }
            Document result = new TL_document();
            result.id = stream.readInt64(exception);
            result.access_hash = stream.readInt64(exception);
            result.file_reference = stream.readByteArray(exception);
            result.date = stream.readInt32(exception);
            result.mime_type = stream.readString(exception);
            result.size = stream.readInt64(exception);
            result.dc_id = stream.readInt32(exception);
            // The count is a bare int32. The library's vectors put a vector constructor ahead of
            // the count, so a list written by one side cannot be read by the other.
            int count = stream.readInt32(exception);
            for (int i = 0; i < count; i++) {
                DocumentAttribute attribute = DocumentAttribute.TLdeserialize(stream, stream.readInt32(exception), exception);
                if (attribute == null) {
                    return null;
                }
                result.attributes.add(attribute);
            }
            count = stream.readInt32(exception);
            for (int i = 0; i < count; i++) {
                PhotoSize thumb = PhotoSize.TLdeserialize(stream, stream.readInt32(exception), exception);
                if (thumb == null) {
                    return null;
                }
                result.thumbs.add(thumb);
            }
            return result;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructorOf(this));
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeByteArray(file_reference == null ? new byte[0] : file_reference);
            stream.writeInt32(date);
            stream.writeString(mime_type);
            stream.writeInt64(size);
            stream.writeInt32(dc_id);
            stream.writeInt32(attributes.size());
            for (DocumentAttribute attribute : attributes) {
                attribute.serializeToStream(stream);
            }
            stream.writeInt32(thumbs.size());
            for (PhotoSize thumb : thumbs) {
                thumb.serializeToStream(stream);
            }
        }
    }

    public static class TL_document extends Document {
        public static final int constructor = 0x1f0e0020;
    }

    public static class Photo extends TLObject {
        public long id;
        public byte[] file_reference;
        public int date;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
    }

    public static class TL_photo extends Photo {
    }

    public static class TL_photoEmpty extends Photo {
    }

    // users

    public static class UserStatus extends TLObject {
        public int expires;
    }

    public static class TL_userStatusOnline extends UserStatus {
    }

    public static class TL_userStatusOffline extends UserStatus {
    }

    public static class UserProfilePhoto extends TLObject {
        public long photo_id;
        public int dc_id;
        public byte[] stripped_thumb;
        public FileLocation photo_small;
        public FileLocation photo_big;
    }

    public static class TL_userProfilePhoto extends UserProfilePhoto {
    }

    public static class User extends TLObject {
        public long id;
        public int flags;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
        public boolean bot;
        public boolean deleted;
        public boolean min;
        public boolean contact;
        public boolean mutual_contact;
        public UserProfilePhoto photo;
        public UserStatus status;
        public PeerColor color;
    }

    public static class PeerColor extends TLObject {
        public int color;
    }

    public static class TL_user extends User {
    }

    public static class TL_userEmpty extends User {
    }

    public static class UserFull extends TLObject {
        public long id;
        public Photo profile_photo;
    }

    // peers

    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static class InputPeer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    public static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUser extends InputUser {
    }

    public static class InputChannel extends TLObject {
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    public static class DialogPeer extends TLObject {
        public Peer peer;
    }

    public static class TL_dialogPeer extends DialogPeer {
    }

    public static class InputDialogPeer extends TLObject {
        public InputPeer peer;
    }

    public static class TL_inputDialogPeer extends InputDialogPeer {
    }

    // chats

    public static class TL_chatBannedRights extends TLObject {
        public int flags;
        public boolean send_messages;
        public boolean send_media;
        public boolean send_plain;
        public int until_date;
    }

    public static class ChatPhoto extends TLObject {
        public long photo_id;
        public FileLocation photo_small;
        public FileLocation photo_big;
    }

    public static class TL_chatPhotoEmpty extends ChatPhoto {
    }

    public static class Chat extends TLObject {
        public long id;
        public int flags;
        public long access_hash;
        public String title;
        public boolean creator;
        public boolean left;
        public boolean kicked;
        public boolean deactivated;
        public boolean megagroup;
        public boolean min;
        public int participants_count;
        public ChatPhoto photo;
        public TL_chatAdminRights admin_rights;
        public TL_chatBannedRights default_banned_rights;
        public TL_chatBannedRights banned_rights;
    }

    public static class TL_chatAdminRights extends TLObject {
        public boolean delete_messages;
        public boolean pin_messages;
        public boolean ban_users;
    }

    public static class TL_chat extends Chat {
    }

    public static class TL_chatEmpty extends Chat {
    }

    public static class TL_chatForbidden extends Chat {
    }

    public static class TL_channel extends Chat {
    }

    public static class TL_channelForbidden extends Chat {
    }

    public static class ChatParticipant extends TLObject {
        public long user_id;
    }

    public static class TL_chatParticipantCreator extends ChatParticipant {
    }

    public static class TL_chatParticipantAdmin extends ChatParticipant {
    }

    public static class ChatParticipants extends TLObject {
        public ArrayList<ChatParticipant> participants = new ArrayList<>();
    }

    public static class ChatFull extends TLObject {
        public long id;
        public ChatParticipants participants;
    }

    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_chatOnlines extends TLObject {
        public int onlines;
    }

    // dialogs

    public static class PeerNotifySettings extends TLObject {
        public int flags;
        public int mute_until;
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
    }

    public static class Dialog extends TLObject {
        public long id;
        public Peer peer;
        public int top_message;
        public int unread_count;
        public int read_outbox_max_id;
        public boolean unread_mark;
        public PeerNotifySettings notify_settings;
    }

    // messages

    public static class MessageMedia extends TLObject {
        public int flags;
        public Photo photo;
        public Document document;
        public int ttl_seconds;
        public boolean spoiler;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class MessageAction extends TLObject {
        public long user_id;
        public ArrayList<Long> users = new ArrayList<>();
    }

    public static class TL_messageActionChatAddUser extends MessageAction {
    }

    public static class TL_messageActionHistoryClear extends MessageAction {
    }

    public static class MessageEntity extends TLObject {
        public int offset;
        public int length;
        public String url;
    }

    public static class TL_messageEntityTextUrl extends MessageEntity {
    }

    public static class TL_messageEntityFormattedDate extends MessageEntity {
    }

    public static class MessageReplyHeader extends TLObject {
        public int flags;
        public int reply_to_msg_id;
        public String quote_text;
        public boolean quote;
    }

    public static class TL_messageReplyHeader extends MessageReplyHeader {
    }

    public static class MessageFwdHeader extends TLObject {
    }

    public static class Message extends TLObject {
        public int id;
        public int local_id;
        public int flags;
        public int date;
        public long dialog_id;
        public long random_id;
        public String message;
        public Peer from_id;
        public Peer peer_id;
        public boolean out;
        public boolean unread;
        public boolean media_unread;
        public boolean noforwards;
        public int send_state;
        public int ttl;
        public String attachPath;
        public MessageMedia media;
        public MessageAction action;
        public MessageReplyHeader reply_to;
        public MessageFwdHeader fwd_from;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public String voiceTranscription;
        public boolean voiceTranscriptionOpen;
        public boolean voiceTranscriptionFinal;
        public long voiceTranscriptionId;
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageEmpty extends Message {
    }

    // updates

    public static class Update extends TLObject {
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
        public int pts;
        public int pts_count;
    }

    public static class TL_updateNewChannelMessage extends Update {
        public Message message;
        public int pts;
        public int pts_count;
    }

    public static class TL_updateMessageID extends Update {
        public int id;
        public long random_id;
    }

    public static class TL_updateUserName extends Update {
        public long user_id;
        public String first_name;
        public String last_name;
    }

    public static class TL_updateUserPhoto extends Update {
        public long user_id;
    }

    public static class TL_updateUser extends Update {
        public long user_id;
    }

    public static class TL_updateChannelAvailableMessages extends Update {
        public long channel_id;
        public int available_min_id;
    }

    public static class TL_updateDialogUnreadMark extends Update {
        public DialogPeer peer;
        public boolean unread;
    }

    /** Every kind of updates reply; the short kinds fill the single fields instead of the lists. */
    public static class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public Update update;
        public int id;
        public boolean out;
        public long from_id;
        public long chat_id;
        public String message;
        public int date;
        public int pts;
        public int pts_count;
    }

    public static class TL_updates extends Updates {
    }

    public static class TL_updateShort extends Updates {
    }

    public static class TL_updateShortSentMessage extends Updates {
    }

    public static class TL_updateShortChatMessage extends Updates {
    }

    // replies

    public static class TL_contact extends TLObject {
        public long user_id;
    }

    public static class TL_contacts_contacts extends TLObject {
        public ArrayList<TL_contact> contacts = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class TL_messages_messagesSlice extends messages_Messages {
    }

    public static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    public static class TL_messages_dialogsNotModified extends messages_Dialogs {
    }

    public static class TL_messages_peerDialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class messages_Chats extends TLObject {
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static class TL_messages_affectedHistory extends TLObject {
        public int pts;
        public int pts_count;
        public int offset;
    }

    public static class TL_messages_affectedMessages extends TLObject {
        public int pts;
        public int pts_count;
    }

    public static class TL_messages_transcribedAudio extends TLObject {
        public boolean pending;
        public long transcription_id;
        public String text;
    }

    public static class TL_photos_photo extends TLObject {
        public Photo photo;
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_authorization extends TLObject {
        public int flags;
        public boolean current;
        public long hash;
        public String device_model;
        public String platform;
        public String system_version;
        public String ip;
        public String country;
        public String region;
        public int date_active;
    }

    // requests

    public static class InputReplyTo extends TLObject {
    }

    public static class TL_inputReplyToMessage extends InputReplyTo {
        public int flags;
        public int reply_to_msg_id;
        public String quote_text;
        public int quote_offset;
    }

    public static class InputMedia extends TLObject {
    }

    public static class TL_inputMediaUploadedDocument extends InputMedia {
        public InputFile file;
        public String mime_type;
        public boolean nosound_video;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_messages_sendMessage extends TLObject {
        public int flags;
        public InputPeer peer;
        public InputReplyTo reply_to;
        public String message;
        public long random_id;
        public boolean silent;
        public boolean no_webpage;
        public boolean clear_draft;
    }

    public static class TL_messages_forwardMessages extends TLObject {
        public int flags;
        public InputPeer from_peer;
        public InputPeer to_peer;
        public boolean silent;
        public boolean drop_author;
        public int schedule_date;
        public int schedule_repeat_period;
        public ArrayList<Integer> id = new ArrayList<>();
        public ArrayList<Long> random_id = new ArrayList<>();
    }

    public static class TL_messages_deleteMessages extends TLObject {
        public boolean revoke;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_deleteHistory extends TLObject {
        public InputPeer peer;
        public int max_id;
        public boolean just_clear;
        public boolean revoke;
    }

    public static class TL_channels_deleteHistory extends TLObject {
        public InputChannel channel;
        public int max_id;
        public boolean for_everyone;
    }

    public static class TL_channels_deleteMessages extends TLObject {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_channels_readHistory extends TLObject {
        public InputChannel channel;
        public int max_id;
    }

    public static class TL_messages_readHistory extends TLObject {
        public InputPeer peer;
        public int max_id;
    }

    public static class TL_messages_getHistory extends TLObject {
        public InputPeer peer;
        public int offset_id;
        public int offset_date;
        public int limit;
        public int max_id;
    }

    public static class TL_messages_getMessages extends TLObject {
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_channels_getMessages extends TLObject {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_getDialogs extends TLObject {
        public int flags;
        public boolean exclude_pinned;
        public int offset_date;
        public int offset_id;
        public InputPeer offset_peer;
        public int limit;
    }

    public static class TL_messages_getPinnedDialogs extends TLObject {
    }

    public static class TL_messages_markDialogUnread extends TLObject {
        public boolean unread;
        public InputDialogPeer peer;
    }

    public static class TL_messages_getChats extends TLObject {
        public ArrayList<Long> id = new ArrayList<>();
    }

    public static class TL_channels_getChannels extends TLObject {
        public ArrayList<InputChannel> id = new ArrayList<>();
    }

    public static class TL_messages_getFullChat extends TLObject {
        public long chat_id;
    }

    public static class TL_channels_getFullChannel extends TLObject {
        public InputChannel channel;
    }

    public static class TL_messages_updatePinnedMessage extends TLObject {
        public InputPeer peer;
        public int id;
        public boolean unpin;
        public boolean silent;
        public boolean pm_oneside;
    }

    public static class InputChatPhoto extends TLObject {
    }

    public static class TL_inputChatUploadedPhoto extends InputChatPhoto {
        public InputFile file;
        public InputFile video;
        public double video_start_ts;
        public VideoSize video_emoji_markup;
    }

    public static class TL_messages_editChatPhoto extends TLObject {
        public long chat_id;
        public InputChatPhoto photo;
    }

    public static class TL_channels_editPhoto extends TLObject {
        public InputChannel channel;
        public InputChatPhoto photo;
    }

    public static class TL_messages_getOnlines extends TLObject {
        public InputPeer peer;
    }

    public static class TL_messages_transcribeAudio extends TLObject {
        public InputPeer peer;
        public int msg_id;
    }

    public static class TL_messages_uploadMedia extends TLObject {
        public InputPeer peer;
        public InputMedia media;
    }

    public static class TL_photos_uploadProfilePhoto extends TLObject {
        public int flags;
        public InputFile file;
        public InputFile video;
        public double video_start_ts;
        public VideoSize video_emoji_markup;
    }

    public static class TL_contacts_getContacts extends TLObject {
        public long hash;
    }

    public static class TL_upload_saveFilePart extends TLObject {
        public long file_id;
        public int file_part;
        public byte[] bytes;
    }

    public static class TL_users_getUsers extends TLObject {
        public ArrayList<InputUser> id = new ArrayList<>();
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
        public boolean force_document;
        public boolean silent;
        public int schedule_date;
    }

    /**
     * Reads the static constructor field by reflection from the object's runtime class, where each
     * of the library's classes writes its own constant. A class that declares no such field, such
     * as the base InputFile, fails here with IllegalStateException.
     */
    private static int constructorOf(TLObject object) {
        try {
            return object.getClass().getField("constructor").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no wire form for " + object.getClass().getSimpleName(), e);
        }
    }

    private static <T> T unknown(int constructor, boolean exception) {
        if (exception) {
            throw new RuntimeException(String.format("can't parse magic %x", constructor));
        }
        return null;
    }
}
