package com.quaberio.android.model;

/**
 * An invitation of a guest, by email, to a tree and everything below it.
 */
public class GuestInvitation {

    /**
     * Only getters are exposed; nothing in this class assigns the fields, so they are read-only
     * here.
     */
    private String invitationId;
    private String treeId;
    private String recipientName;
    private String recipientEmail;

    public String getInvitationId() {
        return invitationId;
    }

    public String getTreeId() {
        return treeId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getRecipientEmail() {
        return recipientEmail;
    }
}
