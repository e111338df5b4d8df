/*
 * Static entry points that count, page through, insert, update, delete and upsert records through
 * DAO classes named by string. Conditions are built with SqlHelp, and DAO and builder methods are
 * called by reflection using names from ExeSqlStatic. Multi-record writes go through a DbTransBean
 * obtained from UtilTools.getTransProxyBean. insertList, deleteList and pushBatch give the bean
 * the client from getSingleSqlMapClient; updateList builds the proxy on that client but gives the
 * bean the caller's client. pushBatch reads existing rows with selectList, matches them by key,
 * and passes the new and changed records to DbTransBean.pushList.
 */
package com.fensavik.dbservice;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.fensavik.core.ext.UtilTools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ExeSQL {

	
    /**
     * Joins the values of the listed properties, each followed by an underscore. For example,
     * proNames "id,type" with id 7 and type A gives "7_A_", and a null value contributes "null_".
     */
    private static String getObjectKey(Object obj,String proNames) throws Exception {
         String key = "";
         StringTokenizer st=new StringTokenizer(proNames,",");
         while(st.hasMoreTokens()){
        	String str=st.nextToken();
        	Object value =UtilTools.getProperty(obj, str);
            key += String.valueOf(value) + "_";
         }
         return key;
    }
	/**
	 * 根据传递过来的条件对象返回该条的数据数量 
	 *  @param daoImplClass 实现类
	 *  @param daoImplBase 实现基类
	 *  @param sqlMapClient sqlmap对象
	 *  @param recordObjects 查询的对象即条件
	 *  @param proNames 条件字段的名字
	 *  @return Int 返回数据数量
	 *  @throws Exception
	 */
	public static int countByExample(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,List recordObjects,String proNames)throws Exception{
			SqlHelp sqlhelp=new SqlHelp();
			Object sb=null;
			// Any list longer than one picks the range builder here, whereas selectBetween picks
			// it only for exactly two objects.
			if(recordObjects.size()>1){
				sb=sqlhelp.getGreaterAndLessSqlBuilder(recordObjects, proNames);
			}else{
				//得到sqlbuilder
				sb=sqlhelp.getSqlBuilder(recordObjects, proNames);
			}
			//得到daoImpl
			Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
			Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
			// The countByExample overload is matched on the builder's runtime class, and its
			// Integer result is unboxed on return.
			Method method=sqlhelp.getMethod(daoImplBase, "countByExample",sb.getClass());
			return (Integer)method.invoke(daoImpl, new Object[]{sb});
	}
	/**
	 * 根据传递过来的条件业务对象返回指定条数范围内的业务对象
	 * @param daoImplClass 实现类
	 * @param daoImplBase 实现基类
	 * @param sqlMapClient sqlmap对象
	 * @param dbSelect 定义排序，分页等
	 * @param recordObjects 查询的对象即条件
	 * @return List 返回数据列表
	 * @throws Exception
	 */
	public static List selectBetween(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,DbSelect dbSelect,List recordObjects)throws Exception{
		SqlHelp sqlhelp=new SqlHelp();
		Object sb=null;
		if(recordObjects!=null && recordObjects.size()>0){
			if(recordObjects.size()==2){
				sb=sqlhelp.getGreaterAndLessSqlBuilder(recordObjects, dbSelect.getProNames());
			}else{
				sb=sqlhelp.getSqlBuilder(recordObjects, dbSelect.getProNames());
			}
		}else{//无条件：由实现类名得到SqlBuilder，查询全部
			// Derives the builder class name from daoImplBase by removing the first ".dao" and
			// replacing DAOImpl with SQLBuilder. For example, a.b.dao.UserDAOImpl becomes
			// a.b.UserSQLBuilder. The builder is created with its no-argument constructor and
			// carries no condition.
			sb=sqlhelp.getClassByName(daoImplBase.replaceFirst("."+ExeSqlStatic.DAO, "").replace(ExeSqlStatic.DAOIMPL, ExeSqlStatic.SQLBUILDER)).newInstance();
		}
		//得到daoImpl
		Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
		Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
		Method method=null;
		
		//排序
		if(!UtilTools.isNullOrBlank(dbSelect.getOrderBy())){
			Method setOrderByClauseMethod=sqlhelp.getMethod(sb.getClass().getName(),ExeSqlStatic.SETORDERBYCLAUSE, String.class);
			setOrderByClauseMethod.invoke(sb, new Object[]{dbSelect.getOrderBy()});
		}
		///oracle
		Method setOracleStartMethod=sqlhelp.getMethod(sb.getClass().getName(),ExeSqlStatic.SETORALCESTART, Integer.class);
		// Row numbers start at 1: start is (page-1)*rows+1 and end is page*rows. For example, page
		// 3 with 15 rows gives 31 and 45.
		setOracleStartMethod.invoke(sb, new Object[]{((dbSelect.getPage()-1)*dbSelect.getRows())+1});
		
		Method setOracleEndMethod=sqlhelp.getMethod(sb.getClass().getName(),ExeSqlStatic.SETORACLEEND, Integer.class);
		setOracleEndMethod.invoke(sb, new Object[]{dbSelect.getPage()*dbSelect.getRows()});	
		// If looking up selectByExample for this builder type throws, the lookup falls back to
		// selectByExampleWithBLOBs.
		try{
			method = sqlhelp.getMethod(daoImplBase, ExeSqlStatic.SELECT,sb.getClass());
		}catch(Exception e){
			method = sqlhelp.getMethod(daoImplBase, ExeSqlStatic.SELECTWITHBLOB,sb.getClass());
		}
		return(List)method.invoke(daoImpl, new Object[]{sb});
	}
	
	
	/**
	 * 根据传递过来的条件业务对象返回指定条数范围内的业务对象
	 * @param daoImplClass 实现类
	 * @param daoImplBase 实现基类
	 * @param sqlMapClient sqlmap对象
	 * @param recordObjects 查询的对象即条件
	 * @param proNames 条件字段的名字
	 * @param offset 记录开始位置
	 * @param pageSize 读取多少条记录
	 * @param orderByClause 排序
	 * @return List 返回数据列表
	 * @throws Exception
	 */
	public static List selectList(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,List recordObjects,String proNames,int offset ,int pageSize,String orderByClause)throws Exception{
		SqlHelp sqlhelp=new SqlHelp();
		// Unlike selectBetween, this always uses getSqlBuilder, whatever the list size.
		Object sb=sqlhelp.getSqlBuilder(recordObjects, proNames);
		//得到daoImpl
		Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
		Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
		Method method=null;
		if(!UtilTools.isNullOrBlank(orderByClause)){
			method=sqlhelp.getMethod(sb.getClass().getName(), ExeSqlStatic.SETORDERBYCLAUSE, String.class);
			method.invoke(sb, new Object[]{orderByClause});
		}
		// The offset is zero-based. For example, offset 20 and pageSize 10 set start 21 and end
		// 30. A pageSize below 1 sets neither value, and pushBatch relies on this by passing -1.
		if(pageSize>=1){
			method=sqlhelp.getMethod(sb.getClass().getName(), ExeSqlStatic.SETORALCESTART, Integer.class);//fororacle
			method.invoke(sb, new Object[]{offset+1});
			Method setOracleEndMethod=sqlhelp.getMethod(sb.getClass().getName(),ExeSqlStatic.SETORACLEEND, Integer.class);
			setOracleEndMethod.invoke(sb, new Object[]{offset+pageSize});
		}
		try{
			method = sqlhelp.getMethod(daoImplBase, ExeSqlStatic.SELECT,sb.getClass());
		}catch(Exception e){
			method = sqlhelp.getMethod(daoImplBase, ExeSqlStatic.SELECTWITHBLOB,sb.getClass());
		}
		return(List)method.invoke(daoImpl, new Object[]{sb});//返回分页查询的list
	}
	/**
	 * 在事务中提交每条记录
	 * @param daoImplClass 实现类
	 * @param daoImplBase 实现基类
	 * @param sqlMapClient sqlmap对象
	 * @param obj 提交的记录
	 * @return Object 返回提交的记录
	 * @throws Exception
	 */
	public static Object insertRow(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,Object obj )throws Exception{
		if(obj==null){
			throw new Exception("提交记录不可为空");
		}
		SqlHelp sqlhelp=new SqlHelp();
		//得到daoImpl
		Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
		Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
		//得到insert插入方法
		Method method=sqlhelp.getMethod(daoImplBase, ExeSqlStatic.INSERTSELECTIVE,obj.getClass());
		method.invoke(daoImpl, new Object[]{obj});
		return obj;
	}
	
	/**
	 * 插入数据列表，在事务中
	 * @param records
	 * @param daoImplClass 实现类
	 * @return List 返回数据列表
	 * @throws Exception
	 */
	public static List insertList(List records,String daoImplClass)throws Exception{
		if(records==null){
			throw new Exception("数据列表不可为空!");
		}
		// Only the implementation class name is passed on; DbTransBean.insertList resolves the
		// base class itself.
		SqlMapClient sqlMapClient =UtilTools.getSingleSqlMapClient();
		DbTransBean dbinsert=(DbTransBean)UtilTools.getTransProxyBean(sqlMapClient, DbTransBean.class);
		
		return dbinsert.insertList(sqlMapClient, records,daoImplClass);
	}
	/**
	 * 更新数据列表，在事务下进行更新
	 * @param daoImplClass 实现类
	 * @param daoImplBase 实现基类
	 * @param sqlMapClient sqlmap对象
	 * @param list
	 * @param proNames 字段名字
	 * @throws Exception
	 */
	public static void updateList(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,List list,String proNames)throws Exception{
		if(list==null){
			throw new Exception("数据列表不可为空");
		}
		if(UtilTools.isNull(proNames)){
			throw new Exception("条件属性字段不可为空");
		}
		// An empty list returns before any client or proxy is created.
		if(list.size()==0)
			return;
		// The proxy is built on the single client, but the bean receives the caller's sqlMapClient
		// for the DAO constructors.
		SqlMapClient sqlMapClient1 =UtilTools.getSingleSqlMapClient();
		DbTransBean dbtransBean=(DbTransBean)UtilTools.getTransProxyBean(sqlMapClient1, DbTransBean.class);
		dbtransBean.updateList(daoImplClass, daoImplBase,sqlMapClient, list, proNames);
	}
	/**
	 * 根据关键字删除数据列表
	 * @param daoImplClass 实现类
	 * @param daoImplBase 实现基类
	 * @param list
	 * @param proNames 字段名字
	 * @return int 返回删除多少条
	 * @throws Exception
	 */
	public static int deleteList(String daoImplClass,String daoImplBase,List list,String proNames)throws Exception{
		if(list==null){
			throw new Exception("数据列表不可为空!");
		}
		if(UtilTools.isNull(proNames)){
			throw new Exception("条件属性字段不可为空");
		}
		if(list.size()==0)
			return 0;
		SqlMapClient sqlMapClient =UtilTools.getSingleSqlMapClient();
		DbTransBean dbtransBean=(DbTransBean)UtilTools.getTransProxyBean(sqlMapClient, DbTransBean.class);
		return dbtransBean.deleteList(daoImplClass, daoImplBase,sqlMapClient, list,proNames);
	}
	
	
	/**
	 * 批量更新：不存在新增,存在更新,值不同更新
	 * @param daoImplClass 实现类
	 * @param daoImplBase 实现基类
	 * @param list
	 * @param proNames 字段名字
	 * @throws Exception
	 */
	public static void pushBatch(String daoImplClass,String daoImplBase,List list,String proNames)throws Exception{
		if(list==null){
			throw new Exception("存储记录不可为空!");
		}
		if(list.size()==0)
			return;
		SqlMapClient  sqlMapClient=UtilTools.getSingleSqlMapClient();	
		// Loads the existing rows that match the incoming records, with no ordering. Passing
		// pageSize -1 means no row range is set.
		List oldList=selectList(daoImplClass, daoImplBase, sqlMapClient, list, proNames, 0, -1, null);
		Map map=new LinkedHashMap();
		for(int i=0;i<oldList.size();i++){
	         Object obj = oldList.get(i);
	         // Indexes existing rows by their key. If two rows share a key, the later one wins.
	         map.put(getObjectKey(obj, proNames), obj);
         }
		List insertList=new ArrayList();
		List updateList=new ArrayList();
        for(int i=0;i<list.size();i++){
            Object obj = list.get(i);
            Object existing = map.get(ExeSQL.getObjectKey(obj,proNames));
            if(existing == null){
            	insertList.add(obj);
            }else if(!obj.toString().equals(existing.toString())){
            	updateList.add(obj);
            }
        }
        DbTransBean dbtransBean=(DbTransBean)UtilTools.getTransProxyBean(sqlMapClient, DbTransBean.class); 
        // Both lists go to one proxied call, which inserts first and then updates.
        dbtransBean.pushList(daoImplClass, daoImplBase,sqlMapClient, updateList, insertList, proNames);
	}
}
