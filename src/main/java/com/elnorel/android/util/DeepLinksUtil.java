/*
 * Reads ids and flags out of deep-link URIs by matching their path segments, without looking at
 * the scheme or host. Each id getter returns -1 when the segment count or keyword does not match
 * or the id is not a number, and the boolean checks test only the first segment. Links carrying an
 * authToken query parameter go through parseAuthParams, which builds a four-slot array checked by
 * hasMissingParams. getAlbumId handles album links without that parameter, and stripPortSuffix
 * separately cuts a server string at its first colon.
 */
package com.elnorel.android.util;

import android.net.Uri;

import java.util.List;

public class DeepLinksUtil {

    /**
     * Expects the four-slot layout built by parseAuthParams: slot 0 authToken, 1 album id, 2
     * invitec and 3 code; any null slot counts as missing.
     */
    public static boolean hasMissingParams(String[] authParams) {
        return authParams[0] == null || authParams[2] == null
                || authParams[1] == null || authParams[3] == null;
    }

    /**
     * Needs exactly three segments, with a number in the middle and add_photo last; the first
     * segment is not checked, so /x/7/add_photo gives 7. A non-numeric middle segment is caught
     * and gives -1.
     */
    public static long getAddPhotoId(Uri intentData) {
        long addPhotoId = -1;
        List<String> segments = intentData.getPathSegments();
        if (segments.size() == 3) {
            try {
                long parsedId = Long.parseLong(segments.get(1));
                if (segments.get(2).equals("add_photo")) {
                    addPhotoId = parsedId;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return addPhotoId;
    }

    public static boolean isNewAlbumLink(Uri intentData) {
        List<String> segments = intentData.getPathSegments();
        // An empty path gives false.
        if (!segments.isEmpty() && segments.get(0).equals("new_album")) {
            return true;
        }
        return false;
    }

    /**
     * True when the first path segment is account_settings; further segments are allowed.
     */
    public static boolean isAccountSettingsLink(Uri intentData) {
        List<String> segments = intentData.getPathSegments();
        String logMessage = "DEEP LINKS: "+ intentData+" :size " + segments.size();
        return !segments.isEmpty() && segments.get(0).equals("account_settings");
    }

    /**
     * Accepts only links without an authToken parameter, so it and parseAuthParams never both
     * accept the same link. /album/42 gives 42, while /album/0 or a negative id gives -1 because
     * of the > 0 check.
     */
    public static long getAlbumId(Uri intentData) {
        List<String> segments = intentData.getPathSegments();
        String logMessage = "DEEPLINKS: size " + segments.size()+"  uri "+ intentData;
        String token;
        try {
            token = intentData.getQueryParameter("authToken");
        } catch (NullPointerException ex) {
            token = null;
            ex.printStackTrace();
        }
        long albumId = -1;
        if (segments.size() == 2 && segments.get(0).equals("album") && token == null) {
            try {
                if (Long.parseLong(segments.get(1)) > 0) {
                    albumId = Long.parseLong(segments.get(1));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return albumId;
    }

    /**
     * Same three-segment shape as getAddPhotoId, with settings as the last segment; /x/15/settings
     * gives 15.
     */
    public static long getSettingsId(Uri intentData) {
        long albumId = -1;
        List<String> segements = intentData.getPathSegments();
        if (segements.size() == 3) {
            try {
                long parsedId = Long.parseLong(segements.get(1));
                if (segements.get(2).equals("settings")) {
                    albumId = parsedId;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return albumId;
    }

    /**
     * Requires two path segments and an authToken parameter. Slot 1 is filled only for /album/
     * with a positive id, so any other path leaves it null and the result is null. For example,
     * /album/42?authToken=a&code=b&invitec=c yields {a, 42, c, b}. Long.parseLong here is outside
     * any try, so a non-numeric album segment throws NumberFormatException to the caller.
     */
    public static String[] parseAuthParams(Uri intentData) {
        String[] authTokens = new String[4];
        List<String> segments = intentData.getPathSegments();
        String token;
        try {
            token = intentData.getQueryParameter("authToken");
        } catch (NullPointerException ex) {
            token = null;
            ex.printStackTrace();
        }
        String logMessage = "Segments size " + intentData.toString() + ":  " + segments.size();
        if (segments.size() == 2 && token != null) {
            if (segments.get(0).equals("album")) {
                if (Long.parseLong(segments.get(1)) > 0) {
                    authTokens[1] = segments.get(1);
                }
            }
            authTokens[0] = intentData.getQueryParameter("authToken");
            authTokens[3] = intentData.getQueryParameter("code");
            authTokens[2] = intentData.getQueryParameter("invitec");
            return hasMissingParams(authTokens) ? null : authTokens;
        }
        return null;

    }

    /**
     * Two segments with photo or picture first; a non-numeric id gives -1, and unlike getAlbumId,
     * zero and negative ids are returned as parsed.
     */
    public static long getPhotoId(Uri intentData) {
        long photo_id = -1;
        List<String> segments = intentData.getPathSegments();
        if (segments.size() == 2) {
            try {
                if (segments.get(0).equals("photo") || segments.get(0).equals("picture")) {
                    photo_id = Long.valueOf(Long.parseLong(segments.get(1)));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return photo_id;
    }

    /**
     * Same rule as getPhotoId, with profile as the first segment.
     */
    public static long getProfileId(Uri intentData) {
        long profile_id = -1;
        List<String> segments = intentData.getPathSegments();
        if (segments.size() == 2) {
            try {
                if (segments.get(0).equals("profile")) {
                    profile_id = Long.valueOf(Long.parseLong(segments.get(1)));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return profile_id;
    }

    /**
     * Same rule as getPhotoId, with video as the first segment.
     */
    public static long getVideoId(Uri intentData) {
        long video_id = -1;
        List<String> segments = intentData.getPathSegments();
        if (segments.size() == 2) {
            try {
                if (segments.get(0).equals("video")) {
                    video_id = Long.valueOf(Long.parseLong(segments.get(1)));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return video_id;
    }

    /**
     * True when the first path segment is suggested_albums; an empty path gives false.
     */
    public static boolean isSuggestedAlbumsLink(Uri intentData) {
        List<String> segments = intentData.getPathSegments();
        if (!segments.isEmpty() && segments.get(0).equals("suggested_albums")) {
            return true;
        }
        return false;
    }

    /**
     * Needs three segments ending in invite_member; /x/9/invite_member gives 9.
     */
    public static long getInviteMemberId(Uri intentData) {
        long photoId = -1;
        List<String> segments = intentData.getPathSegments();
        if (segments.size() == 3) {
            try {
                long parsedId = Long.parseLong(segments.get(1));
                if (segments.get(2).equals("invite_member")) {
                    photoId = parsedId;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return photoId;
    }

    /**
     * Keeps the text before the first colon: host:8080 gives host, and a string without a colon
     * comes back whole.
     */
    public static String stripPortSuffix(String serverString) {
        if (serverString == null) {
            return null;
        }
        String[] parts = serverString.split(":");
        return parts[0];
    }

}
