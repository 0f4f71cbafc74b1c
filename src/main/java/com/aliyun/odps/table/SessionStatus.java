/*
 * Enumerates the states that Session.getStatus can report, plus UNKNOWN.
 */
package com.aliyun.odps.table;

public enum SessionStatus {
  INIT,
  NORMAL,
  COMMITTING,
  COMMITTED,
  CRITICAL,
  EXPIRED,
  UNKNOWN
}
