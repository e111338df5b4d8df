/*
 * Serves generic database transactions: the last two characters of the transaction code pick
 * select, insert, batch push or delete, and the full code finds a DAO implementation class in
 * SearchExecProcess.execDbProcessMap. Each operation derives the model class from that DAO's base
 * class name and shapes the request through HttpMapFormater into DbSelect or DbPush. It then turns
 * the supplied record list, or else the flat request fields, into model beans for ExeSQL. Select
 * returns a RetSelect map and can also queue an Excel download; insert returns the saved rows,
 * while push and delete return an empty map.
 */
package com.fensavik.dbservice;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.fensavik.core.ExecProcessFlow;
import com.fensavik.core.IniFileReader;
import com.fensavik.core.SearchExecDAOImpl;
import com.fensavik.core.SearchExecProcess;
import com.fensavik.core.exception.DataBaseException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.HttpMapFormater;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.export.ExcelExport;
import com.fensavik.httpserver.HttpServerTransFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CommExecSQL implements ExecProcessFlow
{
    private final static Logger logger = Logger.getLogger(CommExecSQL.class);
    /**
     * Controls whether sort fields are converted from camelCase to underscore names. It is read
     * once from the camel2underline entry of the default ini config and defaults to true.
     */
    private static boolean underline2camel=true;
    static
    {
        IniFileReader ini = new IniFileReader(
                IniFileReader.getConfigPath(IniFileReader.defaultConfig));
        underline2camel=ini.getBoolValue("camel2underline", true);
    }
    public CommExecSQL(String transCode)
    {
        this.transCode=transCode;
    }
    public String getTransCode()
    {
        return transCode;
    }

    public void setTransCode(String transCode)
    {
        this.transCode = transCode;
    }
    /**
     * The suffix selects the operation and the whole code is the lookup key for the DAO class. An
     * unregistered code fails inside the operation and is reported as a DataBaseException.
     */
    String transCode;
    @Override
    public Map execute(Map vars) throws DataBaseException
    {
        try
        {
            // A code ending in 01 runs a select and one ending in 04 a delete. Any other suffix
            // returns null. Every exception from an operation is logged and replaced by a
            // DataBaseException carrying the code.
            if(transCode.endsWith("01"))
            {
                return execSelect(vars);
            }else if(transCode.endsWith("02"))
            {
                return insertRow(vars);
            }else if(transCode.endsWith("03"))
            {
                return execPush(vars);
            }else if(transCode.endsWith("04"))
            {
                return execDelete(vars);
            }
        }catch(Exception e)
        {
            logger.error(e);
            String errCode=ExceptionHelp.DATABASEERROR;
            String[] args={transCode};
            throw new DataBaseException(errCode,args);

        }
        return null;
    }

    private Map execDelete(Map map) throws Exception 
    {
        String daoImplClass=SearchExecProcess.execDbProcessMap.get(transCode);
        SearchExecDAOImpl search=new SearchExecDAOImpl();
        String daoImplBase=search.getBaseDaoClassName(Class.forName(daoImplClass));
        
        // replaceFirst treats .dao as a regex. A base such as com.acme.dao.UserDAOImpl becomes
        // com.acme.UserDAOImpl, and dropping the last seven characters gives the model
        // com.acme.User. The insert, push and select methods derive the model the same way.
        String classModel=daoImplBase.replaceFirst(".dao", "");
        classModel=classModel.substring(0,classModel.length()-7);
        Class model=Class.forName(classModel);
        
        // The DbPush view supplies the key property names and an optional explicit record list.
        Map map2=HttpMapFormater.format(map, DbPush.class);
        DbPush dbPush=(DbPush)UtilTools.map2Obj(map2, DbPush.class);
        List records=dbPush.getRecord();
        // Without explicit rows, the flat request fields are split into rows. Mode 4 lets a lone
        // id parameter fill a single key property.
        if(records==null)
        {
            records=getRecordList( map2,  model, dbPush.getProNames(), 4);
        }else{
            // Explicit rows are rebuilt as model beans. Null entries are dropped, and non-map rows
            // are first flattened to maps, so any row whose properties match the model is
            // accepted.
            List rows=records;
            records=new ArrayList();
            for(int i=0;i<rows.size();i++)
            {
                Object row=rows.get(i);
                if(row==null)
                {
                    continue;
                }
                if(row instanceof Map)
                {
                    Map tmp=(Map)row;
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }else{
                    Map tmp=UtilTools.obj2Map(row);
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }
            }
        }
        // Deletes by the key properties; the caller gets an empty map, not a count.
        ExeSQL.deleteList(daoImplClass, daoImplBase, records, dbPush.getProNames());
        return new LinkedHashMap();
    }

    private Map insertRow(Map map) throws Exception 
    {
        String daoImplClass=SearchExecProcess.execDbProcessMap.get(transCode);
        SearchExecDAOImpl search=new SearchExecDAOImpl();
        String daoImplBase=search.getBaseDaoClassName(Class.forName(daoImplClass));

        String classModel=daoImplBase.replaceFirst(".dao", "");
        classModel=classModel.substring(0,classModel.length()-7);
        Class model=Class.forName(classModel);
        
        Map map2=HttpMapFormater.format(map, DbPush.class);
        DbPush dbPush=(DbPush)UtilTools.map2Obj(map2, DbPush.class);
        List records=dbPush.getRecord();
        if(records==null)
        {
            // With flat fields, only the first built record is inserted (mode 2 gives it an id if
            // needed). The saved object comes back as a plain map rather than wrapped in
            // RetSelect.
            records=getRecordList( map2,  model, dbPush.getProNames(), 2);
            SqlMapClient ses=UtilTools.getSingleSqlMapClient();
            Object obj=ExeSQL.insertRow(daoImplClass, daoImplBase,ses,records.get(0));
            Map retMap=UtilTools.obj2Map(obj);
            return retMap;
        }else{
            List rows=records;
            records=new ArrayList();
            for(int i=0;i<rows.size();i++)
            {
                Object row=rows.get(i);
                if(row==null)
                {
                    continue;
                }
                if(row instanceof Map)
                {
                    Map tmp=(Map)row;
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }else{
                    Map tmp=UtilTools.obj2Map(row);
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }
            }
        }
        // Explicit rows are inserted as a list, and the response reports them as rows with total
        // equal to the number returned.
        List retList=ExeSQL.insertList(records,daoImplClass);
        //组装输出的Map
        RetSelect retSelect=new RetSelect();
        retSelect.setRows(retList);
        retSelect.setTotal(retList.size());
        return UtilTools.obj2Map(retSelect);
    }

    private Map execPush(Map map) throws Exception 
    {
        String daoImplClass=SearchExecProcess.execDbProcessMap.get(transCode);
        SearchExecDAOImpl search=new SearchExecDAOImpl();
        String daoImplBase=search.getBaseDaoClassName(Class.forName(daoImplClass));

        String classModel=daoImplBase.replaceFirst(".dao", "");
        classModel=classModel.substring(0,classModel.length()-7);
        Class model=Class.forName(classModel);
        
        Map map2=HttpMapFormater.format(map, DbPush.class);
        DbPush dbPush=(DbPush)UtilTools.map2Obj(map2, DbPush.class);
        List records=dbPush.getRecord();
        if(records==null)
        {
            // Mode 3 adds no key handling; the rows are pushed in one batch keyed by the property
            // names.
            records=getRecordList( map2,  model, dbPush.getProNames(), 3);
        }else{
            List rows=records;
            records=new ArrayList();
            for(int i=0;i<rows.size();i++)
            {
                Object row=rows.get(i);
                if(row==null)
                {
                    continue;
                }
                if(row instanceof Map)
                {
                    Map tmp=(Map)row;
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }else{
                    Map tmp=UtilTools.obj2Map(row);
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }
            }
        }

        ExeSQL.pushBatch(daoImplClass, daoImplBase, records, dbPush.getProNames());
        return new LinkedHashMap();
    }

    /**
     * Lowercases the first character and puts an underscore before each later uppercase letter.
     * For example, userName becomes user_name and ID becomes i_d. Null or blank input is returned
     * unchanged.
     */
    private static String camel2Underline(String name)
    {
        if(UtilTools.isNullOrBlank(name))
        {
            return name;
        }
        StringBuilder result=new StringBuilder();
        if(name!=null&&name.length()>0)
        {
            result.append(name.substring(0,1).toLowerCase());
            for(int i=1;i<name.length();i++)
            {
                String s=name.substring(i,i+1);
                if(Character.isUpperCase(s.charAt(0)))
                {
                    result.append("_");
                }
                result.append(s.toLowerCase());
            }
        }
        return result.toString();
    }
    private Map execSelect(Map map) throws Exception 
    {
        // A null request is treated as empty so that the lookups below need no null checks.
        if(map==null)
        {
            map=new LinkedHashMap();
        }

        String daoImplClass=SearchExecProcess.execDbProcessMap.get(transCode);
        SearchExecDAOImpl search=new SearchExecDAOImpl();
        String daoImplBase=search.getBaseDaoClassName(Class.forName(daoImplClass));
        
        String classModel=daoImplBase.replaceFirst(".dao", "");
        classModel=classModel.substring(0,classModel.length()-7);
        Class model=Class.forName(classModel);
        
        Map map2=HttpMapFormater.format(map, DbSelect.class);
        DbSelect dbSelect=(DbSelect)UtilTools.map2Obj(map2, DbSelect.class);
        // Sort and order are read from the raw request, not from the formatted map.
        Object sort= map.get("sort");
        Object order = map.get("order");
        //排序字段只允许字母、数字、下划线和点，防SQL注入
        if(sort != null && String.valueOf(sort).matches("[A-Za-z0-9_.]+"))
        {
            // A missing or unmatched sort leaves the order clause unset. Any order other than
            // exact lowercase asc or desc, including null, falls back to asc.
            if(order==null)
            {
                order = "asc";
            }
			if(!("asc".equals(order)||"desc".equals(order)))
			{
				order = "asc";
			}
			// With conversion on, sort createTime is emitted as create_time asc; otherwise the
			// field is used as given.
			if(underline2camel)
			{
				String sortField=camel2Underline((String)sort);
				dbSelect.setOrderBy(sortField+" "+order);
			}else{
				dbSelect.setOrderBy(sort+" "+order);
			}
			
        }

        List records=dbSelect.getRecord();
        if(records==null)
        {
            records=getRecordList( map2,  model, dbSelect.getProNames(), 1);
        }else{
            List rows=records;
            records=new ArrayList();
            for(int i=0;i<rows.size();i++)
            {
                Object row=rows.get(i);
                if(row==null)
                {
                    continue;
                }
                if(row instanceof Map)
                {
                    Map tmp=(Map)row;
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }else{
                    Map tmp=UtilTools.obj2Map(row);
                    Object bean=UtilTools.map2Obj(tmp, model);
                    records.add(bean);
                }
            }
        }
        
        SqlMapClient ses=UtilTools.getSingleSqlMapClient();
        
        // The total counts every record matching the same criteria, independently of the range
        // selectBetween returns, so paged results still carry the full count.
        int totalCount=ExeSQL.countByExample(daoImplClass, daoImplBase,ses, records,dbSelect.getProNames());
        List list=ExeSQL.selectBetween(daoImplClass, daoImplBase,ses, dbSelect, records);
        //组装输出的Map
        RetSelect retSelect=new RetSelect();
        retSelect.setTotal(totalCount);
        retSelect.setRows(list);
        Object downFileType=UtilTools.getDownFileType();
        
        Object columnFieldsValue=map.get("columnfields");
        Object columnTitlesValue=map.get("columntitles");
        // Export runs when the download type is xls, or when both column fields and column titles
        // are supplied. Either way the query result is still returned as a map.
        if(("xls".equals(downFileType))||(columnFieldsValue!=null&&columnTitlesValue!=null))
        {
            Object titleObj=map.get("title");
            if(titleObj==null)
            {
                titleObj="";
            }
            String title=(String)titleObj;
            if(UtilTools.isNullOrBlank(title))
            {
                title="信息查询报表";
            }
            Object columnFieldsObj =map.get("columnfields");
            if(columnFieldsObj==null)
            {
                columnFieldsObj="";
            }
            String columnFields=(String)columnFieldsObj;
            if(UtilTools.isNullOrBlank(columnFields))
            {
                // Missing fields are taken from the first result row's property names, and missing
                // titles reuse the field list, so headers then show raw property names.
                columnFields=getColumnFields(list);//columnfield属性优先级高于column英文名称
            }
            Object columnTitlesObj =map.get("columntitles");
            if(columnTitlesObj==null)
            {
                columnTitlesObj="";
            }
            String columnTitles=(String)columnTitlesObj;
            if(UtilTools.isNullOrBlank(columnTitles))
            {
                columnTitles=columnFields;
            }
            ByteArrayOutputStream baos=ExcelExport.getExcelStream(title, columnFields, columnTitles, list);
            // The workbook is stored as the pending download, named after the title with an .xls
            // extension.
            HttpServerTransFile transFile=new HttpServerTransFile(title+".xls","xls",baos);
            baos.close();
            UtilTools.setDownFile(transFile);
        }
        return UtilTools.obj2Map(retSelect);
    }

    /**
     * Joins the first row's property names with commas, in the iteration order of its map form. An
     * empty list gives an empty string, while a first row with no properties gives null. An
     * IOException during conversion is dropped, leaving whatever was collected.
     */
    private static String getColumnFields(List list)
    {
        if(list.isEmpty())
        {
            return "";
        }
        Object obj=list.get(0);
        Map map;
        Iterator it;
        String retFields=null;
        try
        {
            map=UtilTools.obj2Map(obj);
            it=map.entrySet().iterator();

            Map.Entry entry;
            Object key;

            while(it.hasNext())
            {
                entry=(Map.Entry)it.next();
                key=entry.getKey();
                if(retFields==null)
                {
                    retFields=(String)key;
                }else{
                    retFields=retFields+","+(String)key;
                }
            }
        }catch(IOException e)
        {}
        return retFields;
    }

    /**
     * Turns flat request fields into model beans, one per row. A scalar goes to row 0, while an
     * array or list spreads its items over rows by index and creates rows as needed. Each value is
     * stored as a string with every $ replaced by %. For example, {name:[a,b], type:x} yields rows
     * {name:a, type:x} and {name:b}. Null values are skipped.
     */
    @SuppressWarnings("unchecked")
    private static List getRecordList(Map map ,Class clazz,String proNames,int transModel) throws Exception 
    {
        List<Map> list=new ArrayList<Map>();
        Iterator it=map.entrySet().iterator();
        Map.Entry entry;
        String key;
        Object value;

        Map tmp;
        while(it.hasNext())
        {
            entry=(Map.Entry)it.next();
            key=String.valueOf(entry.getKey());
            value=entry.getValue();
            if(value==null)
            {
                continue;
            }

            if(value instanceof Object[])
            {
                Object[] objs=(Object[])value;
                for(int i=0;i<objs.length;i++)
                {
                    if(list.size()<i+1)
                    {
                        tmp=new HashMap();
                        list.add(tmp);
                    }
                    tmp=list.get(i);
                    tmp.put(key, String.valueOf(objs[i]).replace("$", "%"));
                }
            }else if(value instanceof List)
            {
                List items=(List)value;
                for(int i=0;i<items.size();i++)
                {
                    if(list.size()<i+1)
                    {
                        tmp=new HashMap();
                        list.add(tmp);
                    }
                    tmp=list.get(i);
                    tmp.put(key, String.valueOf(items.get(i)).replace("$", "%"));
                }
            }else{
                if(list.size()<1)
                {
                    tmp=new HashMap();
                    list.add(tmp);
                }
                tmp=list.get(0);
                tmp.put(key, String.valueOf(value).replace("$", "%"));
            }
        }
        Map row;
        Object obj;
        List retList=new ArrayList();
        for(int j=0;j<list.size();j++)
        {
            row=list.get(j);
            obj=UtilTools.map2Obj(row, clazz);
            // In insert mode, each key name containing id (in any case) gets a 32-character hex
            // UUID when its property is null or a blank string. If no key name contains id, the
            // same rule applies to a property named id.
            if(transModel==2)//insert
            {
                boolean isok=false;
                if(proNames!=null) //设置主键
                {
                    String[] ids=proNames.split(",");
                    if(ids!=null&&ids.length>0)
                    {
                        String id;
                        for(int k=0;k<ids.length;k++)
                        {
                            id=ids[k].trim();
                            if(id.toLowerCase().indexOf("id")>=0)//包含id字符串
                            {
                                isok=true;
                                Object o=null;
                                try
                                {
                                    o=UtilTools.getProperty(obj, id);
                                }catch(Exception e){}
                                if(o==null)
                                {
                                    UtilTools.setProperty(obj, id, UUID.randomUUID().toString().replace("-", ""));
                                }else if(o instanceof String)
                                {
                                    String tmp_str=(String)o;
                                    if(UtilTools.isNullOrBlank(tmp_str))
                                    {
                                        UtilTools.setProperty(obj, id, UUID.randomUUID().toString().replace("-", ""));
                                    }
                                }
                            }
                        }
                    }
                }
                if(!isok) //未设置主键
                {
                    String idName="id";
                    Object idValue=null;
                    try
                    {
                        idValue=UtilTools.getProperty(obj, "id");
                    }catch(Exception e){}
                    
                    if(idValue==null)
                    {
                        UtilTools.setProperty(obj, idName, UUID.randomUUID().toString().replace("-", ""));
                    }else if(idValue instanceof String)
                    {
                        String idStr=(String)idValue;
                        if(UtilTools.isNullOrBlank(idStr))
                        {
                            UtilTools.setProperty(obj, idName, UUID.randomUUID().toString().replace("-", ""));
                        }
                    }
                }
            }
            // In delete mode with exactly one key name, if the request has id but not that key,
            // the id value is copied into the key property; for example, proNames userId with id=7
            // sets userId to 7.
            if(transModel==4&&proNames!=null&&proNames.indexOf(",")<0)//delete
            {
                if(map.get("id")!=null)
                {
                    if(map.get(proNames.trim())==null)
                    {
                        UtilTools.setProperty(obj, proNames.trim(), map.get("id"));
                    }
                }
            }
            retList.add(obj);
        }
        return  retList;
    }
}
