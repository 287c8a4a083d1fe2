package com.zalteno.fikisha.realestatetz.Getters;

/**
 * One member number of a group, with its contact id on the server.
 */
public class GroupContactItem {

    public String id;
    public String phone;

    public GroupContactItem(String id, String phone) {
        this.id = id;
        this.phone = phone;
    }
}
