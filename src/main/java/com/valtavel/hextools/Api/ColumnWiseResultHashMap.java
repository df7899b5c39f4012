// The maker's library (written for this app): a result table, column name -> values.
package com.valtavel.hextools.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnWiseResultHashMap implements Serializable {
    private LinkedHashMap<String, ArrayList<String>> columns = new LinkedHashMap<>();

    public ColumnWiseResultHashMap() {
    }

    public ColumnWiseResultHashMap(LinkedHashMap<String, ArrayList<String>> columns) {
        if (columns != null)
            this.columns = columns;
    }

    public ArrayList<String> getColumn(String name) {
        for (Map.Entry<String, ArrayList<String>> e : columns.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name))
                return e.getValue();
        }
        return null;
    }

    public String getColumnValue(String name, int row) {
        ArrayList<String> values = getColumn(name);
        if (values == null || row < 0 || row >= values.size() || values.get(row) == null)
            return "-1";
        return values.get(row);
    }

    public int getRowCount() {
        int count = 0;
        for (ArrayList<String> values : columns.values())
            count = Math.max(count, values.size());
        return count;
    }

    public boolean getCommand() {
        return getColumnValue("Command", 0).equals("1");
    }

    public String getMsg(String defaultValue) {
        return getColumn("Msg") == null ? defaultValue : getColumnValue("Msg", 0);
    }

    public ColumnWiseResultHashMap copyRowToBlank(int row) {
        LinkedHashMap<String, ArrayList<String>> copy = new LinkedHashMap<>();
        for (String name : columns.keySet()) {
            ArrayList<String> value = new ArrayList<>();
            value.add(getColumnValue(name, row));
            copy.put(name, value);
        }
        return new ColumnWiseResultHashMap(copy);
    }
}
