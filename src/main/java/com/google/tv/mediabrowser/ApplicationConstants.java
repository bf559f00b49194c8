package com.google.tv.mediabrowser;

/**
 * Constants for any using generic library concepts like URI's or basic admin
 * tasks like authentication.
 */
public interface ApplicationConstants {
  /**
   * Root for events which logically come from outside of an application.
   */
  String ACTION_SERVICE_PREFIX = "com.google.tv.mediabrowser.service.";

  /**
   * Go to a MediaFolder or MediaElement
   *
   * URI points to the MediaFolder or MediaElement and can include an optional
   * parameter to indicate which MediaElement in the MediaFolder to open.
   */
  String ACTION_VIEW_FOLDER = "com.google.tv.mediabrowser.action.VIEW_FOLDER";

  /**
   * Go to a MediaFolder or MediaElement. Prompt the user to authenticate, if
   * needed.
   *
   * URI points to the MediaFolder or MediaElement and can include an optional
   * parameter to indicate which MediaElement in the MediaFolder to open.
   */
  String ACTION_AUTH_AND_VIEW = "com.google.tv.mediabrowser.action.AUTH_AND_VIEW_FOLDER";

  /**
   * Intent to drop into User Accounts screen of Settings.
   */
  String ACTION_SHOW_ACCOUNTS = "com.google.tv.mediabrowser.action.SHOW_ACCOUNTS";

  /**
   * Create a bookmark from a local file URI
   * @see Uri.fromFile()
   */
  String ACTION_NEW_BOOKMARK_FROM_URI =
      "com.google.tv.mediabrowser.action.NEW_BOOKMARK_FROM_URI";

  /**
   * Edit a bookmark
   */
  String ACTION_EDIT_BOOKMARK = "com.google.tv.mediabrowser.action.EDIT_BOOKMARK";

  /**
   * Manage the bookmark list
   */
  String ACTION_MANAGE_BOOKMARKS =
      "com.google.tv.mediabrowser.action.MANAGE_BOOKMARKS";

  /**
   * Activates MediaBrowser as a slideshow.
   */
  String ACTION_SLIDESHOW = "com.google.tv.mediabrowser.photos.action.SLIDESHOW";

  /**
   * Activates MediaBrowser as a slideshow using Leonardo.
   */
  String ACTION_SLIDESHOW_LEONARDO =
      "com.google.tv.mediabrowser.photos.action.SLIDESHOW_LEONARDO";

  /**
   * Go to element. (the element is already known)
   */
  String ACTION_GO_TO = "com.google.tv.mediabrowser.action.GO_TO";

  /**
   * Extra which can indicate an authentication token to bootstrap
   * something (like a service) from another process.
   */
  String EXTRA_AUTHENTICATION_TOKEN = "token";

  /**
   * Extra to indicate a {@link Uri} associated with an intent.
   */
  String EXTRA_URI = "uri";

  /**
   * Intent key associated with the {@link Uri} of a MediaFolder which is a
   * parent and should not be redirected.
   */
  String EXTRA_PARENT_URI = "parent_uri";

  /**
   * Intent key associated with the {@link Uri} a problem relates to.
   */
  String EXTRA_PROBLEM_URI = "problem_uri";

  /**
   * Intent key associated with a problem.
   */
  String EXTRA_PROBLEM = "problem";

  /**
   * Optional Intent boolean that indicates if play should immediately start
   * when data is loaded.
   */
  String EXTRA_PLAY = "play";

  /**
   * Optional {@link MediaElement} identifier from which to optionally start an
   * something. (ex: the first item in a slideshow)
   *
   * @see MediaElement.getId()
   */
  String EXTRA_START_ITEM = "start";

  /**
   * Order with which to sort a MediaFolder.
   *
   * @see SortOrder
   */
  String EXTRA_SORT_ORDER = "sort";

  /**
   * This event should be broadcast when an error or anomaly occurs.
   *
   * Events which fall into this class are status messages, validation
   * errors, or errors with reading or writing associated with accessing
   * a resource.
   */
  String BROADCAST_PROBLEM =
      "com.google.tv.mediabrowser.broadcast.PROBLEM";

  /**
   * Indicates MediaElement has been found.
   */
  String BROADCAST_MEDIA_ELEMENT_FOUND =
      "com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_FOUND";

  /**
   * Indicates MediaElement has disappeard.
   */
  String BROADCAST_MEDIA_ELEMENT_GONE =
      "com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_GONE";

  /**
   * Permission required to send a broadcast.
   */
  String PERMISSION_CAN_SEND_BROADCASTS =
      "com.google.tv.mediabrowser.CAN_SEND_BROADCASTS";

  /**
   * Permission required to receive a broadcast
   */
  String PERMISSION_CAN_RECEIVE_BROADCASTS =
      "com.google.tv.mediabrowser.CAN_RECEIVE_BROADCASTS";

  /**
   * Namespace for values in AndroidManifest.xml files.
   */
  String XML_NAMESPACE =
      "http://schemas.google.com/apk/res/com.google.tv.mediabrowser";

  /**
   * Request the user to select an account.
   */
  String ACTION_CHOOSE_ACCOUNT = "com.google.tv.mediabrowser.action.CHOOSE_ACCOUNT";

  /**
   * Request the user to select a contact
   */
  String ACTION_CHOOSE_CONTACT = "com.google.tv.mediabrowser.action.CHOOSE_CONTACT";

  /**
   * Authenticate
   */
  String ACTION_AUTH = "com.google.tv.mediabrowser.action.AUTH";

}
