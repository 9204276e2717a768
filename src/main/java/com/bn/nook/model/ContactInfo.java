/*
 * Holds a contact's picture URL and whether it has several emails, built only through the nested
 * Builder because the constructor is private.
 */
package com.bn.nook.model;

public class ContactInfo {
    private static final String LOG_TAG = ContactInfo.class.getSimpleName();
    String pictureUrl;
    boolean hasMultipleEmail;

    private ContactInfo() {
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean hasMultipleEmail() {
        return hasMultipleEmail;
    }

    public static class Builder {
        private ContactInfo contact = null;

        public Builder() {
            contact = new ContactInfo();
        }

        public Builder pictureUrl(String url) {
            contact.pictureUrl = url;
            return this;
        }

        public Builder setDropDown(boolean hasMultiple) {
            contact.hasMultipleEmail = hasMultiple;
            return this;
        }

        /**
         * Returns the builder's own instance, so setter calls made after this still change it.
         */
        public ContactInfo create() {
            return contact;
        }
    }
}
