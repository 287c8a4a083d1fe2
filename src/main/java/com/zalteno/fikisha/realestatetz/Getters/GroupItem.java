package com.zalteno.fikisha.realestatetz.Getters;

/**
 * One group as listed by ManageGroupsActivity: its id, its name and how many contacts it holds.
 */
public class GroupItem {

    public String id;
    public String groupName;
    public int contactCount;

    public GroupItem(String id, String groupName, int contactCount) {
        this.id = id;
        this.groupName = groupName;
        this.contactCount = contactCount;
    }
}
