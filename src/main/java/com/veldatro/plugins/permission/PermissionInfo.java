package com.veldatro.plugins.permission;

import android.content.Context;

import com.veldatro.plugins.utilities.Util;

/**
 * Details of a single permission. Only the asked-already flag is kept across launches, in
 * SharedPreferences; the other fields exist only in memory.
 */
public class PermissionInfo {

    private static final String FILE_SHARED_PREF = "rg_permission_values_native";
    private String displayableName;
    private String name; // Machine Name
    private String educationMessage;
    private boolean hasAskedAlready;
    private boolean isRequired;
    private boolean canShowRationalDialog;

    /**
     * Constructor
     * @param name Permission Name
     */
    public PermissionInfo(String name) {
        this.name = name;
    }

    /**
     * Create a Permission
     * @param name Permission Name
     * @param educationMessage Education Message
     */
    public PermissionInfo(String name, String educationMessage) {
        this(name);
        this.educationMessage = educationMessage;
    }

    /**
     * Create Permission with all details
     * @param name Permission Name
     * @param displayableName Display name of Permission
     * @param educationMessage Education Message
     * @param isRequired If Permission is required or Not
     */
    public PermissionInfo(String name, String displayableName, String educationMessage, boolean isRequired) {
        // Chains through the shorter constructors, so name and educationMessage are set the same
        // way in every form.
        this(name, educationMessage);
        this.isRequired = isRequired;
        this.displayableName = displayableName;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    public String getEducationMessage() {
        return educationMessage;
    }

    public String getName() {
        return name;
    }

    public boolean isCanShowRationalDialog() {
        return canShowRationalDialog;
    }

    /**
     * Check if we've asked the user already for permission.
     */
    public boolean isHasAskedAlready(Context context) {
        // Stored as 1 or 0 under the permission's name; 0 is the default, so a name never stored
        // counts as not asked.
        return Util.getIntFromPrefrences(context, FILE_SHARED_PREF, getName(), 0) == 1;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setCanShowRationalDialog(boolean canShowRationalDialog) {
        this.canShowRationalDialog = canShowRationalDialog;
    }

    public void setHasAskedAlready(Context context, boolean askedAlready) {
        // Persists immediately under getName(), so two objects with the same name share this flag.
        Util.putIntInPrefrences(context, FILE_SHARED_PREF, getName(), askedAlready ? 1 : 0);
        hasAskedAlready = askedAlready;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    @Override
    public String toString() {
        return "PermissionInfo{" +
                "displayableName='" + displayableName + '\'' +
                ", name='" + name + '\'' +
                ", educationMessage='" + educationMessage + '\'' +
                ", hasAskedAlready=" + hasAskedAlready +
                ", isRequired=" + isRequired +
                ", canShowRationalDialog=" + canShowRationalDialog +
                '}';
    }
}
