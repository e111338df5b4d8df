/*
 * Lists classpath resources with a given extension under a given relative directory, across each
 * classpath entry outside java.home. getRecourses passes each .jar entry to getJarRecourses and
 * every other entry to getLocalRecourses. It merges the slash-separated paths into a LinkedHashMap
 * used as an ordered set, so a duplicate keeps its first position. main prints the .xml files
 * found under dbconfig.
 */
package com.fensavik.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class SearchRecourses
{
    private static final Logger logger = Logger.getLogger(SearchRecourses.class);
    private static final String DIRSEPARATOR = System.getProperty("file.separator");
    private static final String PATHSEPARATOR = System.getProperty("path.separator");
    private static final String JAVA_HOME = System.getProperty("java.home");

    public static void main(String[] args) throws Exception
    {
        List<String> list = getRecourses("dbconfig", ".xml");
        for (int i = 0; i < list.size(); i++)
            System.out.println(list.get(i));
    }

    public static List<String> getRecourses(String searchpath, String searchExt)
    {
        // Keys hold the resource paths; the values are always null.
        Map<String, String> map = new LinkedHashMap<String, String>();
        List<String> classPathList = getUserClassPath();
        for (int i = 0; i < classPathList.size(); i++)
        {
            String classPath = classPathList.get(i);
            if (classPath.endsWith(".jar"))
            {
                List<String> list = getJarRecourses(classPath, searchpath, searchExt);
                for (int j = 0; j < list.size(); j++)
                {
                    map.put(list.get(j), null);
                }
            }
            else
            {
                List<String> list = getLocalRecourses(classPath, searchpath, searchExt);
                for (int j = 0; j < list.size(); j++)
                {
                    map.put(list.get(j), null);
                }
            }
        }

        List<String> list2 = new ArrayList<String>();

        for (Map.Entry<String, String> entry : map.entrySet())
        {
            list2.add(entry.getKey());
        }
        return list2;
    }

    public static List<String> getLocalRecourses(String localpath, String searchpath, String searchExt)
    {
        List<String> list = new ArrayList<String>();
        // Only direct children of the directory are listed, not subdirectories; results are
        // relative paths like dbconfig/a.xml with a forward slash, whatever the platform separator
        // is.
        String fileName = localpath + DIRSEPARATOR + searchpath;
        File file = new File(fileName);
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            for (int j = 0; j < files.length; j++)
            {
                if (!files[j].isDirectory())
                {
                    if (files[j].getName().endsWith(searchExt))
                    {
                        String filename = files[j].getName();
                        list.add(searchpath + "/" + filename);
                    }
                }
            }
        }
        else if (file.getName().endsWith(searchExt))
        {
            // Covers a searchpath that names a single file; it is added when its name ends with
            // the extension, without checking that it exists.
            list.add(searchpath + "/" + file.getName());
        }
        return list;
    }

    public static List<String> getJarRecourses(String jarpath, String searchpath, String searchExt) {
        List<String> list = new ArrayList<String>();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(new File(jarpath));
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                String jarEntryName = jarEntry.getName();
                // Unlike the local scan, this matches entries at any depth under searchpath/, such
                // as dbconfig/sub/b.xml, and skips the directory entry itself.
                if (jarEntryName.startsWith(searchpath + "/") && !jarEntryName.equals(searchpath + "/"))
                {
                    String itemName = jarEntry.getName();
                    if (itemName.endsWith(searchExt))
                    {
                        list.add(itemName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A jar that fails while being opened or read is logged, and whatever was collected
            // before the failure is still returned.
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
        return list;
    }

    public static List<String> getUserClassPath()
    {
        List<String> list = new ArrayList<String>();
        String classpath = System.getProperty("java.class.path");
        String[] classpaths = classpath.split(PATHSEPARATOR);
        for (int i = 0; i < classpaths.length; i++)
        {
            // Same filter as in SearchExecProcess: entries whose path starts with java.home are
            // dropped.
            if (!classpaths[i].startsWith(JAVA_HOME))
            {
                list.add(classpaths[i]);
            }
        }
        return list;
    }
}
