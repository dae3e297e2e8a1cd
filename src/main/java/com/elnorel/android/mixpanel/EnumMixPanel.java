/*
 * Values for analytics event properties. Each enum lists the choices for one property, and most
 * provide getLabel() as the text that is sent. Labels come from name(), so renaming a constant
 * changes the value recorded in events.
 */
package com.elnorel.android.mixpanel;

/**
 * The values that the analytics events of {@link EverSnapMixPanel} carry. A label is the constant's name with
 * its underscores as spaces.
 */
public class EnumMixPanel {

    /**
     * Underscores become spaces, so Suggested_Albums_Create gives "Suggested Albums Create".
     * Constants without underscores, such as Menu, are sent unchanged.
     */
    public enum CreatedAlbumMethod { AlbumList, Menu, PhotoList, Suggested_Albums, Suggested_Albums_Create, Unknown;
        public String getLabel() { return name().replace('_', ' '); } }

    public enum FriendLocation { MemberList, NewsCard, Profile;
        public String getLabel() { return name(); } }

    public enum JoinAlbumLocation { SlidingPanel;
        public String getLabel() { return name(); } }

    public enum JoinMethod { AlbumCode, Browsing, InviteLink, ModerationClicked;
        public String getLabel() { return name(); } }

    public enum OrderPrintProductsLocation { PopupMenu;
        public String getLabel() { return name(); } }

    public enum PermissionChoose { Allow, Deny, DenyForever;
        public String getLabel() { return name(); } }

    public enum PermissionLocation { AddPhotosBottomBar, CameraButton, CameraPhotoUpload, CameraVideoUpload, CreateAlbum,
        Download, EditButton, InviteActivity, ProfilePicture, SharePhotoView, SuggestedAlbumFragment, Unknown;
        public String getLabel() { return name(); } }

    public enum PermissionType { Camera, Contacts, Location, Storage, Unknown;
        public String getLabel() { return name(); } }

    /**
     * Unlike most of the enums here, this one defines no getLabel.
     */
    public enum PhotoLocation { Album }

    /**
     * An enum with no constants; it only carries the static labelForType. For example, type 3
     * gives "3".
     */
    public enum PushNotificationType { ;
        /** The push type travels as its number. */
        public static String labelForType(int type) { return String.valueOf(type); } }

    /**
     * Auto_open gives "Auto open" and Bottom_Menu gives "Bottom Menu".
     */
    public enum SharedAlbumLocation { Auto_open, Bottom_Menu, Invite;
        public String getLabel() { return name().replace('_', ' '); } }

    public enum SharedAlbumMethod { Facebook, FacebookMessenger, Gmail, GooglePlus, Instagram, Other, SMS, Twitter;
        public String getLabel() { return name(); } }

    /**
     * Like PhotoLocation, this enum defines no getLabel.
     */
    public enum SharedReferralCodeMethod { Email, Messenger, Sms, Text }

    public enum UserRole { Member, Other, Owner;
        public String getLabel() { return name(); } }
}
