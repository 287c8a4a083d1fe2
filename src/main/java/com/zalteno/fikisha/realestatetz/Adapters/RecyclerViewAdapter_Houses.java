package com.zalteno.fikisha.realestatetz.Adapters;

/**
 * The type of an unused field in ManageContactsActivity. The groups list there is never given
 * an adapter of this type, so the class has no members.
 */
public class RecyclerViewAdapter_Houses {
}
