/*
 * Runs batches of inserts, deletes and updates one record at a time through a DAO implementation
 * class that is named by string and called by reflection. ExeSQL gets its instances from
 * UtilTools.getTransProxyBean rather than with new. For delete and update, each record's condition
 * builder comes from SqlHelp.getSingleSqlBuilder, using the comma-separated property names.
 */
package com.fensavik.dbservice;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.fensavik.core.SearchExecDAOImpl;
import com.fensavik.core.ext.UtilTools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DbTransBean {
	public List insertList(SqlMapClient sqlMapClient,List records,String daoImplClass)throws Exception{
		List retList=new ArrayList();
		SearchExecDAOImpl search=new SearchExecDAOImpl();
		// The base DAO class name is resolved once, before the loop, and is reused for every
		// record.
		String daoImplBase=search.getBaseDaoClassName(Class.forName(daoImplClass));
		for(int i=0;i<records.size();i++){
			Object obj=ExeSQL.insertRow(daoImplClass, daoImplBase,sqlMapClient, records.get(i));
			// Each inserted object is converted with UtilTools.obj2Map, so the returned list keeps
			// the input order.
			retList.add(UtilTools.obj2Map(obj));
		}
		return retList;
	}
	
	public int deleteList(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,List records,String proNames)throws Exception{
		int count=0;
		SqlHelp sqlhelp=new SqlHelp();
		for(int i=0;i<records.size();i++){
			Object obj=records.get(i);
			Object sb=sqlhelp.getSingleSqlBuilder(obj, proNames);
			//得到daoImpl
			Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
			// A fresh DAO instance is built for each record from the first public constructor,
			// with the SqlMapClient as its only argument.
			Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
			Method method=sqlhelp.getMethod(daoImplBase, "deleteByExample",sb.getClass());
			// Adds up the deleteByExample results. For example, three records that match 1, 0 and
			// 2 rows return 3.
			count+=((Integer)method.invoke(daoImpl, new Object[]{sb})).intValue();
		}
		return count;
	}
	public void updateList(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,List records,String proNames)throws Exception{
		SqlHelp sqlhelp=new SqlHelp();
		for(int i=0;i<records.size();i++){
			Object obj=records.get(i);
			Object sb=sqlhelp.getSingleSqlBuilder(obj, proNames);
			//得到daoImpl
			Class<?> classz = obj.getClass();
			// updateByExampleSelective is looked up by two parameter types: the record's runtime
			// class and the builder's class.
			Class[] partypes=new Class[]{classz,sb.getClass()};
			Method method = sqlhelp.getMethodWithParameter(daoImplBase, "updateByExampleSelective", partypes);
			Object[] arglist=new Object[]{obj,sb};
			Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
			Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
			method.invoke(daoImpl, arglist);
		}		
	}
	public void  pushList(String daoImplClass,String daoImplBase,SqlMapClient sqlMapClient,List updatelist,List insertList,String proNames)throws Exception{
		// All inserts run before any update, each through ExeSQL.insertRow.
		for(int j=0;j<insertList.size();j++){
			ExeSQL.insertRow(daoImplClass, daoImplBase, sqlMapClient, insertList.get(j));
		}
		SqlHelp sqlhelp=new SqlHelp();
		for(int i=0;i<updatelist.size();i++){
			Object obj=updatelist.get(i);
			Object sb=sqlhelp.getSingleSqlBuilder(obj, proNames);
			//得到daoImpl
			Class<?> classz = obj.getClass();
			Class[] partypes=new Class[]{classz,sb.getClass()};
			Method method = sqlhelp.getMethodWithParameter(daoImplBase, "updateByExampleSelective", partypes);
			Object[] arglist=new Object[]{obj,sb};
			Constructor[] cl=sqlhelp.getClassByName(daoImplClass).getConstructors();
			Object daoImpl=cl[0].newInstance(new Object[]{sqlMapClient});
			method.invoke(daoImpl, arglist);
		}
	}
	
}
