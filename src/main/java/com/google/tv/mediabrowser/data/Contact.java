package com.google.tv.mediabrowser.data;

/**
 * Represents a single user. Represents only metadata and no actual content,
 * e.g. you can filter for 'Joe' but not for all his photos.
 * 
 * Do not confuse this interface with Android contacts.
 */
public interface Contact extends PhotoFolder {

}
