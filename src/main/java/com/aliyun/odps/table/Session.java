package com.aliyun.odps.table;

import java.io.Serializable;

public interface Session extends Serializable {
  /** The identifier of the session. */
  String getId();

  /** The identifier of the table. */
  TableIdentifier getTableIdentifier();

  /** The session type. */
  SessionType getType();

  /** The status of session, which could be Init, Committing, Normal, Expired etc. */
  SessionStatus getStatus();

  /**
   * Defaults to Class.toString of the runtime class, i.e. "class " followed by the fully qualified
   * name.
   */
  default String description() {
    return getClass().toString();
  }

  interface Provider {
    /**
     * The identifier of the session implementation
     *
     * @return session identifier
     */
    String identifier();
  }
}
