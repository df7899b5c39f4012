// The maker's library (written for this app): the outcome of one execSql call, and the call itself.
package com.valtavel.hextools.Api;

import java.util.concurrent.atomic.AtomicInteger;

public class SQLQueryResult {
    final String query;
    final int requestCode;
    final String extra1;
    final String extra2;
    final boolean multiple;
    private final AtomicInteger errorCode = new AtomicInteger(2);
    private int sqlErrorCode;
    private String errMsg = "";

    SQLQueryResult(String query, int requestCode, String extra1, String extra2, boolean multiple) {
        this.query = query;
        this.requestCode = requestCode;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.multiple = multiple;
    }

    void setAnswer(int errorCode, int sqlErrorCode, String errMsg) {
        this.errorCode.set(errorCode);
        this.sqlErrorCode = sqlErrorCode;
        this.errMsg = errMsg == null ? "" : errMsg;
    }

    public AtomicInteger getErrorCode() {
        return errorCode;
    }

    public int getSqlErrorCode() {
        return sqlErrorCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getQuery() {
        return query;
    }
}
