/*
 * Expands configured basenames into the Chinese-locale bundles found by a resource search. Each
 * basename entry may hold a comma-separated list. Every part is searched for "_zh_CN.properties"
 * resources, the suffix is stripped from each hit, and the resulting names replace the configured
 * ones in the parent.
 */
package com.fensavik.core;

import com.fensavik.core.ext.UtilTools;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.support.ResourceBundleMessageSource;

/** 
 * 按资源搜索结果设置消息文件basename的MessageSource
 */
public class ReloadMiniMessageSource extends ResourceBundleMessageSource {


   private static final String PROPERTIES = ".properties";



   /* 搜索各basename下的 _zh_CN.properties 资源，去掉该后缀后作为basename
    * @see org.springframework.context.support.ResourceBundleMessageSource#setBasenames(java.lang.String[])
    */
   @Override
   public void setBasenames(String... basenames) {
      String ext = "_zh_CN.properties";
       List<String> resources = new LinkedList<String>();
      if(ArrayUtils.isNotEmpty(basenames)){
         for(String baseName:basenames){
            if(UtilTools.isNotNullAndBlank(baseName)){
               // Parts are not trimmed, so "a, b" searches for " b" with its leading space.
               if (baseName.contains(",")) {
                  String[] bases = baseName.split(",");
                  for (String base : bases) {
                      List<String> items = SearchRecourses.getRecourses(base, ext);
                      resources.addAll(items);
                   }
               } else {
                   List<String> baseItems = SearchRecourses.getRecourses(baseName, ext);
                  resources.addAll(baseItems);
               }
         
            }
         }	
      }
      
      List<String> names = new LinkedList<String>();
      for (int i = 0; i < resources.size(); i++) {
         // For example, a hit such as "i18n/msg_zh_CN.properties" becomes the basename "i18n/msg".
         names.add(resources.get(i).replace(ext, ""));
         

      	}
      
      String[] bases = new String[names.size()];

      names.toArray(bases);
      
      resources.clear();
      resources = null;
      names.clear();
      names = null;
      
      // When nothing is found, the parent receives an empty array.
      super.setBasenames(bases);

   }

 
}
