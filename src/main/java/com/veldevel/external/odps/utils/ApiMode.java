package com.veldevel.external.odps.utils;

/**
 * The ODPS API a reader or writer goes through: the storage (table) API or the tunnel.
 */
public enum ApiMode {
    STORAGE_API,
    TUNNEL
}
