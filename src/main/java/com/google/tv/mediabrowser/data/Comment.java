/*
 * Read-only view of one comment: its date, author and text.
 */
package com.google.tv.mediabrowser.data;

import java.util.Date;

public interface Comment {
  public Date getDate();

  public String getAuthor();

  public String getText();
}
