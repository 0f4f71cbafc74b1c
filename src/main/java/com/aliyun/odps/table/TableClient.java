/*
 * Declares an empty class that holds no state and no methods.
 */
package com.aliyun.odps.table;

public class TableClient {

}
