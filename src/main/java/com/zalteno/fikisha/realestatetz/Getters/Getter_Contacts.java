package com.zalteno.fikisha.realestatetz.Getters;

/**
 * One saved phone number as listed by ManageContactsActivity: its id on the server, the number
 * and the name of the group (house) it belongs to.
 */
public class Getter_Contacts {

    private String id;
    private String phonenumber;
    private String houseName;

    public Getter_Contacts(String id, String phonenumber, String houseName) {
        this.id = id;
        this.phonenumber = phonenumber;
        this.houseName = houseName;
    }

    public String getId() {
        return id;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getHouseName() {
        return houseName;
    }
}
