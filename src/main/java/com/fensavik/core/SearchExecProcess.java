/*
 * Builds two static registries that map transaction codes to implementation class names, once per
 * class load. The static initializer calls InitAllProcess. It reads the package list and
 * class-name suffixes from the ini config, then scans those packages in classpath directories and
 * jars for class names. Each class is loaded without initialization, and only BaseMapModel
 * descendants that implement ExecProcessFlow are kept, keyed by the code cut from the name before
 * a suffix, with duplicates resolved by inheritance. Finally the map from SearchExecDAOImpl is
 * expanded into four suffixed codes per entry in execDbProcessMap.
 */
package com.fensavik.core;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class SearchExecProcess {

	
    private static final Logger logger = Logger.getLogger(SearchExecProcess.class);
    private static final String PATHSEPARATOR = System.getProperty("path.separator");
    private static final String JAVA_HOME = System.getProperty("java.home");
    
    private static final String searchExt = ".class";

    /**
     * 实现交易流程注册列表
     */
    public static Map<String, String> execProcessMap = new LinkedHashMap<String, String>();

    /**
     * 数据库交易
     */
    public static Map<String, String> execDbProcessMap = new LinkedHashMap<String, String>();

    /**
     * Filled from classEndNames, split on commas and trimmed; getTransCode tries the suffixes in
     * this list order.
     */
    private List<String> endNames = new LinkedList<String>();
    
    /**
     * Default used when the config has no classEndNames key; it may hold several comma-separated
     * suffixes.
     */
    private String classEndNames = "Service";
    
    /**
     * Default used when the config has no searchPackages key; several comma-separated package
     * names are accepted.
     */
    private String searchPackages = "com.fensavik";
    
    public static Object lock = new Object();
    
    private static boolean isLoad = false;
    
    static
    {
    	// Runs the full scan when the class is initialized, so the static maps are filled by the
    	// time other code can reach them through this class.
    	SearchExecProcess searchExecProcess = new SearchExecProcess();
    	searchExecProcess.InitAllProcess();
    }
    
    public void InitAllProcess() {
    	// isLoad is read and set under lock, so only the first caller goes on; later calls return
    	// at once, even while the first scan is still running outside the lock.
    	synchronized (lock) {
    		
    		if (isLoad) return;
    		// The flag is set before scanning starts, so a scan that throws is not run again.
    		isLoad = true;
		}
    	
    	//读取配置文件
    	IniFileReader ini = new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
        // A null value keeps the default; any value found replaces the whole default package list.
        String searchPackages_ = ini.getStrValue("searchPackages");
        if (searchPackages_ != null) {
        	searchPackages = searchPackages_;
        }
    	
    	//读取类名后缀配置
    	String classEndNames_ = ini.getStrValue("classEndNames");
    	if (classEndNames_ != null) {
    		classEndNames = classEndNames_;
    	}

		//构造类型列表
		String[] classNames = classEndNames.split(",");
		if (classNames != null) {
			for (int i = 0;i < classNames.length;i++) {
				endNames.add(classNames[i].trim());
			}
		}
    	
		//扫描获取所有ExecProcess的子类
    	this.getAllExecProcessFlow(searchPackages);

        // Dumps the class registry in registration order, since the map is a LinkedHashMap;
        // everything here is logged at error level.
        logger.error("============================以下为实现交易注册列表=========================================");
        Iterator<?> it = execProcessMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            logger.error("交易码:[" + key + "]       实现类:[" + value + "]");
        }
        logger.error("============================以上为实现交易注册列表=========================================\r\n");

        
        //为数据库调用注册
        SearchExecDAOImpl impl = new SearchExecDAOImpl();
        Map tmpDbProcessMap = impl.getDbProcessMap();

        logger.error("============================以下为数据库交易注册列表=======================================");
        it = tmpDbProcessMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
            String key = entry.getKey();
            
            //最多取前8个字符
            if (key.length() > 8) {
            	// Keys that share their first eight characters collide, and the later entry's
            	// values replace the earlier ones.
            	key = key.substring(0, 8);
            }
            
            String value = entry.getValue();
            // Each key gives four codes, labelled query, add, modify and delete in the log, all
            // mapped to the same value; for example custinfoTable becomes CUSTINFO01 through
            // CUSTINFO04.
            String key1 = key.toUpperCase() + "01";
            execDbProcessMap.put(key1, value);
            logger.error("交易码:[" + key1 + "]-查询       实现类:[" + value + "]");
            key1 = key.toUpperCase() + "02";
            execDbProcessMap.put(key1, value);
            logger.error("交易码:[" + key1 + "]-增加       实现类:[" + value + "]");
            key1 = key.toUpperCase() + "03";
            execDbProcessMap.put(key1, value);
            logger.error("交易码:[" + key1 + "]-修改       实现类:[" + value + "]");
            key1 = key.toUpperCase() + "04";
            execDbProcessMap.put(key1, value);
            logger.error("交易码:[" + key1 + "]-删除       实现类:[" + value + "]");
        }
        logger.error("============================以上为数据库交易注册列表=======================================");
    }
    
    /**
     * 获取JAR包中类
     * @param classes
     * @param jarpath
     */
    private void getJarClasses(Set<String> classes, String jarpath, String searchpath)
    {
        // Adds every .class entry whose path starts with searchpath (slash form, such as
        // com/fensavik), except names ending in HttpServerHandler; an unreadable jar is logged and
        // skipped, and an opened jar is closed in finally.
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(new File(jarpath));
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                String jarEntryName = jarEntry.getName();
                
                if (jarEntryName.endsWith(".class"))
                {
                    String className = jarEntryName.replace("/", ".");
                    // Drops the six-character .class suffix, so com/fensavik/a/T01Service.class
                    // becomes com.fensavik.a.T01Service.
                    className = className.substring(0, className.length() - 6);
                    if (jarEntryName.startsWith(searchpath) && !className.endsWith("HttpServerHandler"))
                    {
                        try
                        {
                            classes.add(className);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            if (jarFile != null)
                try
                {
                    jarFile.close();
                }
                catch (IOException ex)
                {
                    logger.error(ex);
                }
        }
    }

    /**
     * 获取不在JDK目录下的类路径
     * @return
     */
    private List<String> getUserClassPath()
    {
        // Splits java.class.path on the platform path separator and drops entries under java.home,
        // so JDK jars are not scanned.
        List<String> list = new ArrayList<String>();
        String classpath = System.getProperty("java.class.path");
        String[] classpaths = classpath.split(PATHSEPARATOR);
        for (int i = 0; i < classpaths.length; i++) {
            if (!classpaths[i].startsWith(JAVA_HOME))
                list.add(classpaths[i]);
        }
        return list;
    }

    /**
     * 获取类
     * @param classes
     * @param searchpath
     */
    private void getAllJarClasses(Set<String> classes, String searchpath)
    {
        List<String> jarPaths = getUserClassPath();

        for (int i = 0; i < jarPaths.size(); i++)
        {
            String jarName = jarPaths.get(i);

          	// A path is scanned only if it ends in .jar and its lowercased form has neither
          	// spring- nor commons- after its first character; indexOf gives -1 when absent and 0
          	// at the very start, and both pass the <= 0 test.
          	if (jarName.toLowerCase().indexOf("spring-") <= 0)
          	{
          		if (jarName.toLowerCase().indexOf("commons-") <= 0) 
                {
          			if (jarName.endsWith(".jar"))
          			{
          				getJarClasses(classes, jarName, searchpath);
          			}
                }
            }
        }
    }

    private String getTransCode(Class clazz) {
    	// Tries the configured suffixes in order and returns the first code found, so earlier
    	// suffixes win when several match.
    	for (int i = 0;i < endNames.size();i++) {
        	String serviceName = endNames.get(i);
        	String tranCode = getTransCode_(clazz, serviceName);
        	if (tranCode != null) return tranCode; 
        }
    	return null;
    }
    
    /**
     * 获取交易码
     * @param clazz
     * @return
     */
    private String getTransCode_(Class clazz,String serviceName) {
    	
    	if (clazz == null) {
    		return null;
    	}
    	
    	if (serviceName == null) {
    		return null;
    	}
    	
        // When the name ends with the suffix, the code is the simple-name part before it:
        // com.fensavik.trade.T1001Service with Service gives com.fensavik.trade.T1001, then T1001.
        if (clazz.getName().endsWith(serviceName)) {
        	//ClassName.Transcode + serviceName
            String className = clazz.getName().substring(0, clazz.getName().length() - serviceName.length());
            int index = className.lastIndexOf(".");
            // index > 0 requires a package, so a class in the default package falls through to its
            // superclass instead.
            if (index > 0) 
            {
            	String transCode = className.substring(index + 1);
            	return transCode;
            }
            
            //如果未找到交易码，则尝试检测父类
            return clazz.getSuperclass().equals(Object.class) ? null : getTransCode_(clazz.getSuperclass(),serviceName);
        }
        
      	// A class whose name lacks the suffix takes the code of its nearest ancestor that has it,
      	// so a subclass of T1001Service yields T1001; past Object the superclass is null, and the
      	// walk returns null.
      	return getTransCode_(clazz.getSuperclass(),serviceName);
    }
    
    /**
     * 判断是否子类
     * @param child
     * @param father
     * @return
     */
    private boolean isChild(Class child,Class father) {
    	// True only if father is a strict ancestor of child other than Object; child equal to
    	// father gives false, and father set to Object.class never matches.
    	Class preChild = child.getSuperclass();
    	if (preChild == null) {
    		return false;
    	}
    	if (preChild.equals(Object.class)) return false;
    	
    	if (preChild.equals(father)) return true;
    	
    	preChild = child.getSuperclass();
    	if (preChild == null) return false;
    	
    	return isChild(preChild,father);
    }
    
    private boolean isInterfaces(Class clazz,Class interfaces) {
    	// Walks clazz and its superclasses below Object, checking each class's directly declared
    	// interfaces; isAssignableFrom makes a declared interface that extends the target count as
    	// a match too.
    	Class [] infaces = clazz.getInterfaces();
    	
    	if (infaces.length == 0) {
    		Class inte = clazz.getSuperclass();
    		return  inte.equals(Object.class) ? false : isInterfaces(inte,interfaces);
    	} else if (infaces.length != 0) {
    		for (int i = 0; i < infaces.length; i++) {// 任一接口或其父接口
    			if (interfaces.isAssignableFrom(infaces[i])) {
    				return true;
    			}
    		}
    		
    		Class father = clazz.getSuperclass();
    		return father.equals(Object.class) ? false : isInterfaces(father,interfaces);
    	} 
    	
    	return false;
    }
    
    /** 从包package中获取所有的交易码信息  
     *   
     * @param searchPackages 多个以逗号分割
     */  
    private void getAllExecProcessFlow(String searchPackages) {
    	String[] searchs = searchPackages.split(",");
    	if (searchs == null || searchs.length < 1) {
    		return;
    	}
    	
    	for (int i = 0;i < searchs.length;i++) {
    		// Names are trimmed, so a value like com.a, com.b works.
    		String searchPackage = searchs[i].trim();
	        Set<String> classSet = getClasses(searchPackage);
	        for (Iterator classIterator = classSet.iterator();classIterator.hasNext();) 
	        {
	        	String clazzName = (String)classIterator.next();
	        	Class clazz = null;
				
	        	try 
	        	{
	        		// Names skipped here are never passed to Class.forName, so they are not loaded
	        		// at all.
	        		if (clazzName.endsWith(".HttpServerHandler")) continue;
	        		
		        	if (clazzName.startsWith("org.springframework.")) continue;
		        	
	        		if (clazzName.startsWith("com.terracotta.")) continue;
	        		if (clazzName.startsWith("redis.clients.")) continue;
	        		
					// With initialize set to false, static blocks are not run during the scan; a
					// ClassNotFoundException or other Exception is logged and the name skipped.
					clazz = Class.forName(clazzName, false, SearchExecProcess.class.getClassLoader());// 只读类型，不运行静态块
				} catch (Exception e) {
					logger.error(clazzName + "==>" + e);
					continue;
				}
	        	
	        	
	        	//存在交易码使用这个代码
	        	if (isChild(clazz, BaseMapModel.class) && isInterfaces(clazz,ExecProcessFlow.class)) {
	        		// A class that matches the type checks but yields no code under any suffix is
	        		// left out of the registry.
	        		String transCode = this.getTransCode(clazz);
		        	if (transCode != null) {
			        	// Duplicate rule: a subclass of the registered class replaces it, a
			        	// superclass of it is ignored silently, and an unrelated class is logged
			        	// and ignored, so the first unrelated class in scan order wins.
			        	String oldName = execProcessMap.get(transCode);
			        	if (oldName == null) {
			        		execProcessMap.put(transCode, clazz.getName());
			        	} else {
			        		try {
								// This one-argument forName initializes the registered class,
								// unlike the scan load; if that class cannot be found, the map is
								// left unchanged and nothing is logged.
								Class oldClazz = Class.forName(oldName);
								if (isChild(clazz,oldClazz)) {
									//新增加子类替代老的父类
									execProcessMap.put(transCode, clazz.getName());
								} else {
									if (isChild(oldClazz,clazz)) {
								        //新的父类不能替代老的子类
									} else {
										logger.error("交易码:[" + transCode + "]的实现类["+clazz.getName() + "," + oldClazz.getName() +"]存在重复，" + clazz.getName()+"的加载被忽略！");
									}
								}
							} catch (ClassNotFoundException e) {}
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
    private void findAndAddClassesInPackageByFile(String packageName, String packagePath, final boolean recursive, Set<String> classes) 
    {
        // Recursively turns a directory tree into fully qualified names by appending each
        // subdirectory name to packageName; a nested class file such as Outer$Inner.class becomes
        // pkg.Outer$Inner.
        File dir = new File(packagePath);  
        // 如果不存在或者 也不是目录就直接返回  
        if (!dir.exists() || !dir.isDirectory()) {  
            return;  
        }  
        // 如果存在 就获取包下的所有文件 包括目录  
        File[] dirfiles = dir.listFiles(new FileFilter() {  
            // 自定义过滤规则 如果可以循环(包含子目录) 或则是以.class结尾的文件(编译好的java类文件)  
            public boolean accept(File file) 
            {  
                // Directories pass only when recursive is true, and other non-class files are
                // filtered out, so the loop sees just the two kinds it handles.
                boolean returnboolean = (recursive && file.isDirectory()) || (file.getName().endsWith(".class"));  
                return returnboolean;  
            }  
        });  
        // 循环所有文件  
        for (File file : dirfiles) {  
            // 如果是目录 则继续扫描  
            if (file.isDirectory()) 
            {  
                findAndAddClassesInPackageByFile(packageName + "." + file.getName(), file.getAbsolutePath(),  recursive, classes);  
            } 
            else 
            {  
                // 如果是java类文件 去掉后面的.class 只留下类名  
                String className = file.getName().substring(0, file.getName().length() - 6);  
                classes.add(packageName+'.'+className);  
            }  
        }  
    }  
  
    /** 扫描包下的所有类 
     *  
     * @param pack 包名 
     * @return 
     */  
    private Set<String> getClasses(String pack) 
    {  
        // 第一个class类的集合  
        Set<String> classes = new LinkedHashSet<String>();  
        // 是否循环迭代  
        boolean recursive = true;  
        // 获取包的名字 并进行替换  
        String packageName = pack;  
        // Resource lookup needs the slash form; the same string is reused as the jar-entry prefix
        // in getAllJarClasses.
        String packageDirName = packageName.replace('.', '/');  
        // 定义一个枚举的集合 并进行循环来处理这个目录下的things  
        Enumeration<URL> dirs;  
        try 
        {  
            // Every classpath root that holds the package gives one URL; only file URLs are walked
            // here, and jar contents are gathered separately by getAllJarClasses.
            dirs = Thread.currentThread().getContextClassLoader().getResources(packageDirName);  
            // 循环迭代下去  
            while (dirs.hasMoreElements()) 
            {  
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
        } 
        catch (IOException e) 
        {  
        	logger.error("getClasses(String)", e);
        }  
        
        // This runs even after an IOException; the LinkedHashSet keeps a class found both in a
        // directory and in a jar only once, at its first position.
        getAllJarClasses(classes, packageDirName);
        return classes;  
    }  
}
