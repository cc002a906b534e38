/*
 * Keeps one address-book contact: id, name, favorite flag, label and a list of ContactModel phone
 * numbers. Equality and hashing look only at the phone numbers, compared as sets through HashSet,
 * so order and repeats don't matter and both depend on ContactModel's own equals and hashCode.
 * sumHashes backs hashCode and sameNumbers backs equals in the same set terms, which keeps the two
 * consistent. isSameContact is a separate check on name and favorite.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactEntry implements Serializable {
    private static final String TAG = "b";
    private String contactId = null;
    private String name = null;
    private int favorite = 0;
    private boolean pending = false;
    private ArrayList<ContactModel> phoneNumbers = null;
    private String label = null;

    /**
     * Adds up the hash of each distinct number. The HashSet copy drops repeats first, so [a, a, b]
     * sums to hash(a) + hash(b), the same as [b, a], and int overflow simply wraps.
     */
    private int sumHashes(List<ContactModel> lTelephoneNumbers) {
        int result = 0;
        HashSet<ContactModel> hashSet = new HashSet<ContactModel>(lTelephoneNumbers);

        Iterator<ContactModel> iterator = hashSet.iterator();
        while (iterator.hasNext()) {
            ContactModel telephoneNumber = iterator.next();
            result += telephoneNumber.hashCode();
        }

        return result;
    }

    /**
     * Two-way set difference: the lists hold the same numbers when left minus right and right
     * minus left are both empty, e.g. [a, b] and [b, a, a] match. Neither list may be null, since
     * the HashSet copy would throw.
     */
    private boolean sameNumbers(ArrayList<ContactModel> leftNumbers, ArrayList<ContactModel> rightNumbers) {
        HashSet<ContactModel> left = new HashSet<ContactModel>(leftNumbers);
        HashSet<ContactModel> right = new HashSet<ContactModel>(rightNumbers);

        left.removeAll(right);

        if (!left.isEmpty()) {
            return false;
        }

        // left was emptied by removeAll above, so a fresh set is built from leftNumbers.
        right.removeAll(new HashSet<ContactModel>(leftNumbers));
        return right.isEmpty();
    }

    public String getContactId() {
        return this.contactId;
    }

    public void setContactId(String id) {
        this.contactId = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFavorite() {
        return this.favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<ContactModel> getPhoneNumbers() {
        return this.phoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<ContactModel> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matches on name and favorite only: both names must be non-null and equal, and the phone
     * numbers and contactId are ignored.
     */
    public boolean isSameContact(Object other) {
        if (other == null) return false;
        if (ContactEntry.class != other.getClass()) return false;
        ContactEntry otherContact = (ContactEntry) other;
        String oName = otherContact.getName();
        int oFavorite = otherContact.getFavorite();
        if (name != null && oName != null && this.name.equals(oName) && this
                .favorite == oFavorite) {
            return true;
        } else return false;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (ContactEntry.class != other.getClass()) return false;
        ContactEntry otherContact = (ContactEntry) other;
        // A null phone list counts as empty, matching hashCode, because sameNumbers copies each
        // list into a HashSet.
        ArrayList<ContactModel> empty = new ArrayList<ContactModel>();
        ArrayList<ContactModel> otherNumbers = otherContact.getPhoneNumbers();
        return sameNumbers(otherNumbers == null ? empty : otherNumbers,
                this.phoneNumbers == null ? empty : this.phoneNumbers);
    }

    @Override
    public int hashCode() {
        // Starts from 31, so a null list and an empty list both hash to 31, just as equals treats
        // them alike.
        int result = 31;
        result += this.phoneNumbers == null ? 0 : sumHashes(this.phoneNumbers);
        return result;
    }

    @Override
    public String toString() {
        // Prints the count of numbers rather than the numbers themselves.
        StringBuilder info = new StringBuilder(TAG);
        info.append(" : ");
        info.append("ContactId: " + contactId + ",");
        info.append("Name: " + name + ",");
        info.append("Favorite: " + favorite + ";");
        if (phoneNumbers != null) {
            info.append("Number Size: " + phoneNumbers.size());
        } else {
            info.append("Number Size: " + "null");
        }
        info.append(";");
        return info.toString();
    }
}
