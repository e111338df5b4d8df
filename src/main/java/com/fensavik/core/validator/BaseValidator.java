/*
 * Validates beans, lists and maps with the Spring Validator bean whose name comes from the default
 * ini config. Maps and plain objects are first turned into a bean class generated from the form's
 * field list, and only when the text looked up for the form name is "true". That field list is
 * read once per form from a properties file and cached. Lists are checked element by element, and
 * any reported error is thrown as a BindException.
 */
package com.fensavik.core.validator;

import com.fensavik.core.IniFileReader;
import com.fensavik.core.asm.BaseBeanfactory;
import com.fensavik.core.asm.FieldInfo;
import com.fensavik.core.ext.UtilTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.Validator;

public class BaseValidator
{
    private static String BEAN_VALIDATOR="beanValidator";
    public static String beanValidator="beanValidator";
    /**
     * Maps form name to field list and is filled lazily by getFormHeadList. Weak keys let entries
     * be dropped, after which the file is read again.
     */
    public static Map<String, List<KeyValue>> keyValueListMap;
    static
    {
        IniFileReader ini = new IniFileReader(
                IniFileReader.getConfigPath(IniFileReader.defaultConfig));
        beanValidator= ini.getStrValue(BEAN_VALIDATOR);
        keyValueListMap=Collections.synchronizedMap(new WeakHashMap<String, List<KeyValue>>());
    }

    /**
     * Returns the cached list or loads it through ValidatorUtil.getHeadList and caches it. A
     * failed read propagates and nothing is cached.
     */
    public static List<KeyValue> getFormHeadList(String formName) throws Exception
    {
        Object obj=BaseValidator.keyValueListMap.get(formName);
        if(obj==null){
            List keyValueList=ValidatorUtil.getHeadList(formName);
            BaseValidator.keyValueListMap.put(formName, keyValueList);
            return keyValueList;
        }else{
            return (List)obj;
        }
    }

    private static void validator(Object obj) throws Exception{
        if(obj==null)
        {
            return;
        }
        if(obj instanceof List)
        {
            List tmp=(List)obj;
            if(tmp.size()==0){
                return;
            }
            for(Object obj1:tmp){
                validator(obj1);
            }
        }else{
            Validator validatorBean=(Validator) UtilTools.getBean(beanValidator);
            // The binding name is the simple class name with its first letter lowered, so a
            // generated class UserForm binds as userForm.
            String formName=UtilTools.firstLowerString(obj.getClass().getSimpleName());
            BindException errors=new BindException(new BeanPropertyBindingResult(obj, formName));
            validatorBean.validate(obj, errors);
            if(errors.getErrorCount()!=0){
                throw errors;
            }
        }
    }

    public static void validator(Object obj,String formName) throws Exception{
        if(obj==null)
        {
            return;
        }
        // Only when the looked-up text, trimmed, is exactly "true" does validation run; otherwise
        // the object passes unchecked.
        if(!UtilTools.getText(formName).trim().equals("true"))
        {
            return;
        }
        if(obj instanceof List)
        {
            List tmp=(List)obj;
            if(tmp.size()==0){
                return;
            }
            for(Object obj1:tmp){
                validator(obj1,formName);
            }
        }else if(obj instanceof Map){
            List<KeyValue> fields=getFormHeadList(formName);
            List<FieldInfo> fieldInfos=new ArrayList<FieldInfo>();
            Map map=(Map)obj;
            Object tmp;
            FieldInfo info;
            // Each header key becomes a property typed by the map value's runtime class, or Object
            // when the key is absent or null, so the generated class has every listed field.
            for(int i=0;i<fields.size();i++){
                tmp=map.get(fields.get(i).key);
                if(tmp==null){
                    info=new FieldInfo(Object.class, fields.get(i).key);
                    fieldInfos.add(info);
                }else{
                    info=new FieldInfo(tmp.getClass(), fields.get(i).key);
                    fieldInfos.add(info);
                }
            }
            Object newBean=BaseBeanfactory.map2Bean(map, UtilTools.upperFirstChar( formName), fieldInfos);
            validator(newBean);
        }else{
            // Non-map objects are flattened to a map and re-entered, so the enable check and the
            // map branch apply to them too.
            Map map=UtilTools.obj2Map(obj);
            validator(map,formName);
        }
    }
}
