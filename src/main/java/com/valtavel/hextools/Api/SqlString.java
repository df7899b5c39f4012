// The maker's library (written for this app): SQL text with quoted arguments.
package com.valtavel.hextools.Api;

public class SqlString {
    public static String format(String format, Object... args) {
        Object[] quoted = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            quoted[i] = String.valueOf(args[i]).replace("'", "''");
        return String.format(format, quoted);
    }
}
