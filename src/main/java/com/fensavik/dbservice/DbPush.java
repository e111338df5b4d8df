/*
 * Request shape for insert, push and delete: comma-separated key property names plus an optional
 * list of explicit rows.
 */
package com.fensavik.dbservice;

import java.util.List;

public class DbPush
{
    public String getProNames()
    {
        return proNames;
    }

    public void setProNames(String proNames)
    {
        this.proNames = proNames;
    }

    private String proNames;
    public List getRecord()
    {
        return record;
    }

    public void setRecord(List record)
    {
        this.record = record;
    }

    private List record;
}
