/*
 * Carries a failure from a data source to Callback.onError. It holds a coarse ErrorType, a
 * free-text message and an optional stack trace string, and can cross process boundaries as a
 * Parcelable. writeToParcel and CREATOR must keep the same field order. Equality and hashing
 * consider only type and message. ErrorType attaches a numeric code whose hundreds digit groups
 * related failures.
 */
package com.google.tv.mediabrowser.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error code describes an error that occurred during interaction with some
 * data source provider. Additionally it may hold interesting information about
 * the cause. When mapping {@link Exception}s into error codes make sure this
 * information is forwarded via the message, too, so it is available to some
 * technical user.
 */
public final class ErrorCode implements Parcelable {

  /**
   * Rebuilds an ErrorCode for Android's Parcelable machinery by reading the three strings in
   * exactly the order writeToParcel writes them.
   */
  public static final Parcelable.Creator<ErrorCode> CREATOR = new Parcelable.Creator<ErrorCode>() {
    @Override
    public ErrorCode createFromParcel(Parcel source) {
      // Java evaluates arguments left to right, so the reads pick up the type name, then the
      // message, then the stack trace. valueOf throws IllegalArgumentException for a name that
      // matches no constant.
      return new ErrorCode(ErrorType.valueOf(source.readString()), source.readString(), source.readString());
    }

    @Override
    public ErrorCode[] newArray(int size) {
      return new ErrorCode[size];
    }
  };

  /**
   * writeToParcel calls name() on this field, so it must be non-null for the error to be parceled;
   * equals and hashCode tolerate null.
   */
  private final ErrorType type;

  private final String message;

  /**
   * Null when the two-argument constructor was used. It travels through the parcel but is ignored
   * by equals, hashCode and toString.
   */
  private final String stackTrace;

  /**
   * @param type
   *          An error type from the predefined ones.
   * @param message
   *          Describes the error a little more in detail than just using the
   *          type alone.
   */
  public ErrorCode(ErrorType type, String message) {
    // Delegates with a null stack trace, so getStackTrace returns null for errors built this way.
    this(type, message, null);
  }

  /**
   * @param type
   *          An error type from the predefined ones.
   * @param message
   *          Describes the error a little more in detail than just using the
   *          type alone.
   * @param stacktrace
   *          When called internally (i.e. from a library in the same process
   *          space) this should hold the original stacktrace during transfer of
   *          the error. CAUTION: Only supply stacktraces that come from the
   *          same .apk as the caller since they might reference other internal
   *          data structures that are not available!
   */
  public ErrorCode(ErrorType type, String message, String stacktrace) {
    this.type = type;
    this.message = message;
    this.stackTrace = stacktrace;
  }

  /**
   * @return The type of this error, this gives you a rough estimate of what went
   *         wrong.
   */
  public ErrorType getType() {
    return type;
  }

  /**
   * @return A message that might give you further insight. Especially useful if
   *         you blame the external data source.
   */
  public String getMessage() {
    return message;
  }

  /**
   * @return The stacktrace of this error, if one was supplied. In library code
   *         you can use this for more detailed logging during debug
   *         operations. If this is not available null is returned.
   */
  public String getStackTrace() {
    return stackTrace;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes the enum by name rather than by ordinal. The order type, message, stack trace must
    // match the reads in CREATOR.
    dest.writeString(type.name());
    dest.writeString(message);
    dest.writeString(stackTrace);
  }

  @Override
  public int describeContents() {
    // Only strings are written and no file descriptors, so no content flags are reported.
    return 0;
  }

  @Override
  public int hashCode() {
    // Combines message and then type with the usual multiplier of 31. stackTrace is left out so
    // the hash stays consistent with equals, which also ignores it.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((message == null) ? 0 : message.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ErrorCode other = (ErrorCode) obj;
    // Null-aware comparison: two null messages match, but a null and a non-null message do not.
    if (message == null) {
      if (other.message != null) {
        return false;
      }
    } else if (!message.equals(other.message)) {
      return false;
    }
    if (type == null) {
      if (other.type != null) {
        return false;
      }
    } else if (!type.equals(other.type)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Gives, for example, "COMMUNICATION: timeout". A null message prints as "null", and the stack
    // trace is never included.
    return type + ": " + message;
  }

  /**
   * Defines a list of bigger error classes with their code group.
   */
  public static enum ErrorType {
    /**
     * An internal error occurred in your data source provider's implementation.
     */
    INTERNAL(100),
    /**
     * Could not communicate with the service because of device errors, e.g.
     * network connection not available or DNS was not available.
     */
    COMMUNICATION(200),
    /**
     * The external service reported an error. This usually means the data
     * source provider is innocent but contact his/her support to get more
     * information about the reported error.
     */
    EXTERNAL(300),
    /**
     * The requested resource (e.g. file, resource, directory) is not available.
     * This does not mean there is a problem with external service, but your
     * client asked for something that is not available.
     */
    NOT_AVAILABLE(400),
    /**
     * The requested resource is temporarily not available (e.g. it is currently
     * deleted for administration reason or during preprocessing).
     */
    TEMPORARILY_NOT_AVAILABLE(401),
    /**
     * The user has to log in before the resource can be accessed.
     */
    LOGIN_REQUIRED(500),
    /**
     * The user could not be authenticated because of a wrong password.
     */
    WRONG_PASSWORD(501),
    /**
     * The accessed resource could not be accessed with this user's current
     * privileges because he/she has an account but not the privileges for
     * accessing this resource.
     */
    NO_PRIVILEGES(502),
    /**
     * The user has blocked the access to his/her account (e.g. his account is
     * inactive) so the user cannot login. Usually the data source provider's
     * website provider more details about the reason for this error.
     */
    ACCOUNT_PROBLEM(503),
    /**
     * For login data an additional "captcha" is required because there has been
     * too many wrong logins or too many account activities in a short period of
     * time.
     */
    CAPTCHA(504),
    /**
     * The external service delivered and unparseable response, e.g. wrong XML
     * or corrupted data.
     */
    PROTOCOL(600),
    /**
     * An interruption (interrupted IO, thread); this error code indicates a
     * shutting down process or explicitly cancelation of an action).
     */
    INTERRUPTED(700);

    /**
     * Codes in one family share the hundreds digit. For example, WRONG_PASSWORD gives 501 / 100 =
     * 5, the same as LOGIN_REQUIRED at 500, while TEMPORARILY_NOT_AVAILABLE at 401 groups with
     * NOT_AVAILABLE at 400.
     */
    private final int code;

    private ErrorType(int code) {
      this.code = code;
    }

    /**
     * @return The numeric error code allows for broader error handling, e.g. you
     *         do not have to check the most specific errors but you only watch
     *         the general classes. This value could be used as secondary lookup
     *         key for error messages. Codes of the same class share the same
     *         hundreds digit, so you could just check for "code/100" to handle
     *         all similar errors aggregated.
     */
    public int getCode() {
      return code;
    }
  }
}
