/*
 * Turns a user-supplied name into a folder name that can be created on external storage. Empty
 * input becomes "Eversnap". A name that canCreateDirectory accepts is kept as it is. Any other
 * name first has accented letters folded and listed symbols replaced, then loses its spaces, and
 * if it still fails the test it is stripped to letters, digits and underscores. Any exception also
 * returns "Eversnap".
 */
package com.elnorel.android.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.regex.Pattern;

public class FolderNameGenerator {

    public static String sanitizeFolderName(String aFolderName) {
        try {
            String folderName;
            if(TextUtils.isEmpty(aFolderName)) {
                folderName = "Eversnap";
            } else if(FolderNameGenerator.canCreateDirectory(aFolderName)) {
                folderName = aFolderName;
            } else {
                folderName = new String(aFolderName);

                // Each group separated by '|' holds characters, a ':', the plain replacement
                // letter and sometimes more characters. For example, in the first group both 'é'
                // and 'É' map to 'e'.
                String specialCharactersPatterns = "èéêëēėę:eÉÈÊË|ÿ:y|îïíīįì:iÍÌÎÏ|ôöòóœøōõ°:oÓÒÔÖ|àáâäæãåā:aÁÀÂÄ|ßśš§:s|ł:l|žźż:z|çćč:c|ñÑń:n|ûüùúūÚÙÛÜ:u";
                for(int i = 0; i < folderName.length(); i++){
                    char charAt = folderName.charAt(i);
                    int yPos = specialCharactersPatterns.indexOf(charAt);
                    // The replacement letter sits right after ':', so it is left alone. This keeps
                    // a plain 'e' from being looked up and replaced again.
                    if(yPos <= 0 || specialCharactersPatterns.charAt(yPos - 1) != ':') { //the letter right after ':' is a replacement and is left as it is
                        if(charAt == ':') {
                            yPos = -1; // ':' is a separator of the pattern, not a character to replace
                        }

                        if(yPos > -1 ) {
                            //replace with the letter after ':' in the character's group
                            int groupStart = specialCharactersPatterns.lastIndexOf('|', yPos) + 1; // pattern separator

                            // replace() changes every occurrence of the character at once. For
                            // example, "Café Noël" becomes "Cafe Noel".
                            folderName = folderName.replace(charAt, specialCharactersPatterns.charAt(specialCharactersPatterns.indexOf(':', groupStart) + 1));
                            // Resetting i to 0 means that, after the loop's increment, scanning
                            // resumes at the second character of the rewritten string.
                            i = 0;
                        } else if("|\\?*<\":>+[]/'~$%".indexOf(charAt) > -1) {
                            //check forbidden
                            folderName = folderName.replace(charAt, '_');
                            i = 0;
                        }
                    }
                }

                folderName = folderName.replace(" ", "");

                // This is the last pass. Every character that does not match the class is removed,
                // and if nothing is left the name falls back to "Eversnap".
                if(!FolderNameGenerator.canCreateDirectory(folderName)) { //check again if folder can be created or not
                    String patternString = "[a-z|A-Z|0-9|_]";
                    Pattern pattern = Pattern.compile(patternString);
                    for(int i = 0; i < folderName.length(); i++) {
                        String str = String.valueOf(folderName.charAt(i));
                        if(!pattern.matcher(str).matches()) {
                            folderName = folderName.replace(str, "");
                            i = 0;
                        }
                    }
                    if(folderName.length() == 0) {
                        folderName = "Eversnap";
                    }
                }
            }

            return folderName;
        } catch (Exception e) {
            e.printStackTrace();
            return "Eversnap";
        }
    }

    public static boolean canCreateDirectory(String aFolderName) {
        try {
            // The test is a real side effect: it creates the folder under the external storage
            // root and checks that the result is a directory.
            String dir = Environment.getExternalStorageDirectory().getPath() + "/" + aFolderName;
            File file = new File(dir);
            file.mkdirs();
            boolean canCreateDir = (file.isDirectory());
            // delete() removes only an empty directory, so a folder that already held files
            // survives the test.
            file.delete();
            return canCreateDir;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
