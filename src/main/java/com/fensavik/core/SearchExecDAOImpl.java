/*
 * Scans the class path for DAO implementation classes and maps a transaction code to each class
 * name. getDbProcessMap splits the configured package list and collects candidate names from
 * directories and class-path jars through getClasses. Each class is loaded without initialization,
 * and its code comes from the first class up its superclass chain that isDao accepts. When two
 * classes claim one code, the subclass wins; unrelated duplicates are logged and the first one is
 * kept. The package list is read once in a static block from the searchPackages key and defaults
 * to "com.fensavik".
 */
package com.fensavik.core;

import com.fensavik.core.ext.UtilTools;
import com.fensavik.system.MiniserviceBaseDao;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * 读取所有实现了com.fensavik.system.MiniserviceBaseDao子接口的类，并按类名生成交易码
 * 程序会按配置文件中的配置项 searchPackages 搜索所有的调用类对象，未配置时默认为 com.fensavik
 */
public class SearchExecDAOImpl {
	private static final Logger logger = Logger
			.getLogger(SearchExecDAOImpl.class);

	private static final String PATHSEPARATOR=System.getProperty("path.separator");
	private static final String JAVA_HOME=System.getProperty("java.home");
	private static final String searchExt=".class";

    /**
     * Insertion-ordered map from transaction code to class name; every getDbProcessMap call adds
     * to it and nothing clears it.
     */
    private Map<String, String> dbProcessMap = new LinkedHashMap<String, String>();
    /**
     * Only its length of seven is used: getTransCode cuts that many characters off the simple
     * name.
     */
    private String endName = "DAOImpl";
	private static String searchPackages = "com.fensavik";
	static{
		IniFileReader ini=new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
		String configuredPackages=ini.getStrValue("searchPackages");
		// An absent key keeps the default; the value may list several packages separated by
		// commas.
		if(configuredPackages!=null){
			searchPackages=configuredPackages;
		}
	}

	public static void main(String[] args) throws IOException  {
		SearchExecDAOImpl impl = new SearchExecDAOImpl();
		System.out.println(UtilTools.obj2Json(impl));
	}
	
	/**
	 * 根据类的对象向上搜索父类，直到找到DAO类为止
	 * @param clazz
	 * @return
	 */
	public String getBaseDaoClassName(Class clazz){
		// Uses the same walk as getTransCode but returns the full name of the first class,
		// starting with clazz itself, that isDao accepts, or null when none does.
		if(isDao(clazz)){
    		return clazz.getName();
    	}
    	if(clazz.equals(Object.class)){
    		return null;
    	}
    	Class superClazz=clazz.getSuperclass();
    	if(superClazz==null){
    		return null;
    	}
    	
    	return getBaseDaoClassName(superClazz);
	}

	public Map getDbProcessMap() {

		// Each call rescans the class path and merges into the same map, so entries from earlier
		// calls remain.
		getAllDBProcessFlow(searchPackages);

		return dbProcessMap;

	}

	private void getJarClasses(Set<String> classes, String jarpath, String searchpath) {
		JarFile jarFile = null;
        try {
        	jarFile = new JarFile(new File(jarpath));
        	Enumeration<JarEntry> jarEntries = jarFile.entries(); 
        	while (jarEntries.hasMoreElements()) {
        		JarEntry jarEntry = jarEntries.nextElement();
        		String jarEntryName = jarEntry.getName();
        		// Entry names use '/' separators, so "com/fensavik/a/XDAOImpl.class" becomes
        		// "com.fensavik.a.XDAOImpl" after the six-character ".class" is dropped.
        		if (jarEntryName.endsWith(searchExt)) {
        			String className = jarEntryName.replace("/", "."); 
        			className = className.substring(0, className.length() - 6); 
        			// searchpath is in slash form, and this is a plain prefix test on the entry
        			// path.
        			if (jarEntryName.startsWith(searchpath)) {
        				if(!className.endsWith("HttpServerHandler")){
	        				try {
	        					classes.add(className);
	        				} catch (Exception ex) {
	        				}
	                	}
        			}
        		}
        	}
		} catch (Exception ex) {
			// A failure while opening or reading the jar is logged and its remaining entries are
			// skipped; names already added stay in the set.
			logger.error(ex);
		}finally{
			
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}
	 

	private static List<String> getUserClassPath(){
		List<String> list = new ArrayList<String>();
		String classpath=System.getProperty("java.class.path");
		String[] classpaths = classpath.split(PATHSEPARATOR);
		for (int i = 0; i < classpaths.length; i++) {
			// Entries under the running JRE's home are dropped, leaving the application's own
			// directories and jars.
			if(!classpaths[i].startsWith(JAVA_HOME)){
				list.add(classpaths[i]);
			}
		}
		return list;
	}
	
	
	private void getAllJarClasses(Set<String> classes, String searchpath) {
		String jarName;
		List<String> jarPaths=getUserClassPath();
		for(int i=0;i<jarPaths.size(); i++){
			jarName=jarPaths.get(i);
			// Jars whose lowercased path contains "spring-" or "commons-" after its first
			// character are skipped; non-.jar entries are ignored here.
			if(jarName.toLowerCase().indexOf("spring-")>0
					|| jarName.toLowerCase().indexOf("commons-")>0){
				continue;
			}
			if(jarName.endsWith(".jar")){
				getJarClasses(classes, jarName, searchpath);
			}
        }
	}
 

	private String getTransCode(Class clazz) {
    	if(isDao(clazz)){
    		// For example, UserQueryDAOImpl gives "USERQUERY". The last seven characters are
    		// removed whatever they are, and the name used is the DAO class's in the chain, not
    		// clazz's own.
    		return clazz.getSimpleName().substring(0, clazz.getSimpleName().length()-this.endName.length()).toUpperCase();
    	}
    	if(clazz.equals(Object.class)){
    		return null;
    	}
    	Class superClazz=clazz.getSuperclass();
    	if(superClazz==null){
    		return null;
    	}
    	
    	return getTransCode(superClazz);
	}

	
	/**
	 * 是不是DAO，只要是数据访问层的对象，都是这里，如果还有其他的类，请在此处添加判断处理逻辑，注意不能增加死循环
	 * @param child
	 * @return
	 */
	private static boolean isDao(Class child){
		// A class qualifies only if it directly implements exactly one interface, and that
		// interface directly extends exactly one interface, MiniserviceBaseDao; interfaces reached
		// through superclasses are not considered.
		if(child.equals(Object.class)){
			return false;
		}
		Class[] clazzs=child.getInterfaces();
		if(clazzs.length!=1){
			return false;
		}
		Class clazz=clazzs[0];
		clazzs=clazz.getInterfaces();
		if(clazzs.length!=1){
			return false;
		}
		clazz=clazzs[0];
		return clazz.equals(MiniserviceBaseDao.class);
	}

	/**
	 * father是child的祖先类吗？
	 * @param child
	 * @param father
	 * @return
	 */
	private static boolean isChild(Class child,Class father){

    	// Returns true only when father is a proper ancestor of child other than Object; the walk
    	// stops at Object or a null superclass, so passing Object as father gives false.
    	Class childClass=child.getSuperclass();
    	if(childClass==null){
    		return  false;
    	}
    	if(childClass.equals(Object.class)){
    		return  false;
    	}
    	
    	if(childClass.equals(father)){
    		return true;
    	}
    	
    	Class preChild=child.getSuperclass();
    	if(preChild==null){
    		return false;
    	}else{
    		return isChild(preChild,father);
    	}
 
	}
	 
	private void getAllDBProcessFlow(  String searchPackages) {
		// Each package in the comma-separated list is trimmed and scanned on its own.
		String[] searchs = searchPackages.split(",");
		if(searchs==null||searchs.length<1){
			return ;
		}
		for(int i=0;i<searchs.length;i++){
			String searchPackage=searchs[i].trim();
	       Set<String> classSet = getClasses(searchPackage);
	       Iterator<String> clazzNames=classSet.iterator();
	       while(clazzNames.hasNext()){
	    	   String clazzName=clazzNames.next();
	    	   Class clazz=null;
	    	   try{
					// Directory scans do not apply the jar scan's HttpServerHandler filter, so
					// such classes are skipped here before loading.
					if(clazzName.endsWith(".HttpServerHandler")){
					  continue;
					}
	    		   // Passing false loads the class without running its static initializers during
	    		   // the scan.
	    		   clazz=Class.forName(clazzName, false, SearchExecDAOImpl.class.getClassLoader());
	    	   }catch(Exception ex)
	    	   {
	    		   logger.error(ex); // 类加载失败，跳过该类
	    		   continue;
	    	   }
	    	   String transCode = getTransCode(clazz);
	    	   if( transCode!=null){
		    	   // When a code is already taken, a class that extends the registered one
		    	   // replaces it. If the registered class extends the new one, it is kept
		    	   // silently; otherwise the clash is logged and the first class stays.
		    	   String oldName=dbProcessMap.get(transCode);
		    	   if(oldName==null){
		    		   dbProcessMap.put(transCode, clazz.getName());	    		   
		    	   }else{
		    		   Class oldClazz;
					try {
						// This lookup uses the default loader and initializes the registered
						// class; if it cannot be found, the new class is dropped without a log
						// entry.
						oldClazz = Class.forName(oldName);
						if(isChild(clazz,oldClazz)){
							 dbProcessMap.put(transCode, clazz.getName());	    
						}else{
							if(!isChild(oldClazz,clazz)){
								logger.error("交易码:["+transCode+"]的实现类["+clazz.getName()+","+oldClazz.getName()+"]存在重复，"+clazz.getName()+"的加载被忽略！");
		    		   }
						}
					} catch (ClassNotFoundException e) {
						
					}	   

					
		    	}
	    	   }

	       }

		}


	}

    /**
     * 以文件的形式来获取包下的所有Class
     *
     * @param packageName
     * @param packagePath
     * @param recursive
     * @param classes
     */
    private static void findAndAddClassesInPackageByFile(String packageName,
                                                         String packagePath, final boolean recursive, Set<String> classes) {
        // 获取此包的目录 建立一个File
        File dir = new File(packagePath);
        // 如果不存在或者 也不是目录就直接返回
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // 如果存在 就获取包下的所有文件 包括目录
        File[] dirfiles = dir.listFiles(new FileFilter() {
            // 自定义过滤规则 如果可以循环(包含子目录) 或则是以.class结尾的文件(编译好的java类文件)

            public boolean accept(File file) {
                boolean returnboolean = (recursive && file.isDirectory())
                        || (file.getName().endsWith(".class"));
                return returnboolean;
            }
        });
        // 循环所有文件
        for (File file : dirfiles) {
            // 如果是目录 则继续扫描
            if (file.isDirectory()) {
                findAndAddClassesInPackageByFile(packageName + "."
                                + file.getName(), file.getAbsolutePath(), recursive,

                        classes);
            } else {
                // 如果是java类文件 去掉后面的.class 只留下类名
                String className = file.getName().substring(0,
                        file.getName().length() - 6);
                // Names are built from the package name plus directory segments, so file
                // a/BDAOImpl.class under com.x yields com.x.a.BDAOImpl.
                classes.add(packageName + '.' + className);
            }
        }
    }

    /**
     * 获取包下所有的Class
     *
     * @param pack
     * @return set of class
     *
     */
    private Set<String> getClasses(String pack) {
        // 第一个class类的集合
        Set<String> classes = new LinkedHashSet<String>();
        // 是否循环迭代
        boolean recursive = true;
        // 获取包的名字 并进行替换
        String packageName = pack;
        // Resources are looked up by slash path, for example "com/fensavik" for "com.fensavik".
        String packageDirName = pack.replace('.', '/');
        // 定义一个枚举的集合 并进行循环来处理这个目录下的things
        Enumeration<URL> dirs;

        try {
            // Every class-path root holding this package contributes a URL; only "file" URLs are
            // scanned here, and jars are covered by the separate scan below.
            dirs = Thread.currentThread().getContextClassLoader().getResources(packageDirName);
            // 循环迭代下去
            while (dirs.hasMoreElements()) {
                // 获取下一个元素
                URL url = dirs.nextElement();
                // 得到协议的名称
                String protocol = url.getProtocol();
                // 如果是以文件的形式保存在服务器上
                if ("file".equals(protocol)) {
                    // 获取包的物理路径
                    String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
                    // 以文件的方式扫描整个包下的文件 并添加到集合中
                    findAndAddClassesInPackageByFile(packageName, filePath, recursive, classes);
                }
            }
        } catch (IOException e) {
            logger.error("getClasses(String)", e);
        }

        // jar包中的类单独扫描
        this.getAllJarClasses(classes,packageDirName);

        // The LinkedHashSet merges names seen in both directories and jars while keeping
        // first-seen order.
        return classes;
    }

}
