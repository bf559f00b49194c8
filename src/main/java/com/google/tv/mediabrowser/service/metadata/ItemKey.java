/*
 * Identifies a stored item by its id and owner, both required to be non-null. equals and hashCode
 * compare both fields, so keys built separately from metadata and from database rows match in
 * ItemDatabase's map lookups.
 */
package com.google.tv.mediabrowser.service.metadata;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class ItemKey {
  public final String id;
  public final String owner;

  public ItemKey(String id, String owner) {
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(owner);
    this.id = id;
    this.owner = owner;
  }

  @Override
  public int hashCode() {
      return Objects.hashCode(id, owner);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    ItemKey other = (ItemKey) obj;
    return Objects.equal(id, other.id) && Objects.equal(owner, other.owner);
  }
}
