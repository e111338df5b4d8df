/*
 * Reads a form's field names and labels from a UTF-8 properties file on the classpath, and checks
 * strings against regular expressions.
 */
package com.fensavik.core.validator;

import com.fensavik.core.ext.UtilTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorUtil
{
    public static List getHeadList(String formName) throws Exception
    {
        List<KeyValue> list=new ArrayList<KeyValue>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // For formName userForm the file is validator/resources_userForm_validator.properties,
        // found through the context class loader. If the file is missing, url is null and the read
        // fails, which is rethrown with the file name.
        String fileName="validator/resources_"+formName+"_validator.properties";
        URL url = loader.getResource(fileName);
        BufferedReader br = null;
        try
        {
            InputStreamReader ipsr = new InputStreamReader(url.openStream(),"UTF-8");
            br = new BufferedReader(ipsr);
            String str = null;
            while ((str = br.readLine()) != null) 
            {
                if(!str.startsWith("#"))
                {
                    String[] names=str.split("=", 2);
                    if(names.length>1)
                    {
                        KeyValue keyValue=new KeyValue();
                        String key=names[0].trim();
                        // A key must contain a dot after its first character and must not end in
                        // .mask. The field name is the text after the last dot, so the line
                        // user.name=Name yields key name.
                        if(key.indexOf(".")<=0)
                        {
                            continue;
                        }
                        if(key.endsWith(".mask"))
                        {
                            continue;
                        }
                        keyValue.setKey(key.substring(key.lastIndexOf(".")+1));

                        keyValue.setValue(UtilTools.unicodeToUtf8(names[1].trim()));
                        list.add(keyValue);
                    }
                }
            }
            if(list.size()>0)
            {
                ipsr.close();
            }
            br.close();
        }catch(Exception e){
        	throw new Exception("读取资源文件:["+fileName+ "]失败,异常信息："+e.toString());
        }finally{
            if(br!=null)
            {
                br.close();
            }
        }
        return list;
    }
    
	/**
	 * Compiles regex on every call and requires it to match the whole value, so \d+ accepts 123
	 * but not 12a.
	 */
	public static boolean validateField(String value,String regex) 
	{
		Pattern pattern=Pattern.compile(regex);
		Matcher match = pattern.matcher(value);
		return match.matches();
	}
}
