/*
 * Builds one Commons Validator resource set from XML rule files and hands out per-bean validators
 * for the Spring Modules validation layer. setValidationConfigLocations must load the rules before
 * the container calls afterPropertiesSet, which fails if nothing was loaded. After that,
 * getValidator and hasRulesForBean both read the shared resources.
 */
package com.fensavik.core.validator;

import com.fensavik.core.SearchRecourses;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.Form;
import org.apache.commons.validator.ValidatorResources;
import org.apache.log4j.Logger;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.validation.Errors;
import org.springmodules.validation.commons.ValidatorFactory;

public class MiniValidatorFactory implements ValidatorFactory, InitializingBean {
	private final static Logger logger = Logger
			.getLogger(MiniValidatorFactory.class);
    /**
     * Key under which the Errors object is passed to validation routines: the class name of
     * Errors.
     */
    public static final String ERRORS_KEY = Errors.class.getName();
	private static final String XML=".xml";

	private ValidatorResources validatorResources;


	public void afterPropertiesSet() throws Exception {
		if (validatorResources == null) {
			throw new FatalBeanException(
					"Unable to locate validation configuration. Property [validationLocations] is required.");
		}
	}

	/**
	 * Turns each location into a classpath-relative name: a classpath resource gives its path and
	 * any other resource its file name. Names ending in .xml are kept. Any other name is treated
	 * as a folder and expanded to the .xml files that SearchRecourses finds under it.
	 */
	public List<String> getValidationConfig(Resource[] validationConfigLocations) {
		List<String> list=new ArrayList<String>();
		String temp;
		for(int i=0;i<validationConfigLocations.length;i++){
			// classpath中的位置取其路径，子目录中的文件才能找到
			temp=validationConfigLocations[i] instanceof ClassPathResource ? ((ClassPathResource) validationConfigLocations[i]).getPath() : validationConfigLocations[i].getFilename();
			if(temp.endsWith(XML)){
				list.add(temp);
			}else{
				List<String> flist=SearchRecourses.getRecourses(temp, XML);
				list.addAll(flist);
			}
		}
		return list;
	}
	
	public void setValidationConfigLocations(
			Resource[] validationConfigLocations) {
		List<String> fileList=getValidationConfig( validationConfigLocations);
		List<InputStream> streams = new ArrayList<InputStream>();
		String path;
		for(int i=0;i<fileList.size();i++) {
			path=fileList.get(i);
			try{
				// One name can match a file in several jars or folders, so every matching URL is
				// opened and all of them join the rule set. A failed lookup or open aborts
				// configuration and reports that path.
				Enumeration<URL> temps=MiniValidatorFactory.class.getClassLoader().getResources(path);
				URL t;
				while(temps!=null && temps.hasMoreElements()){
					t=temps.nextElement();
					streams.add(t.openStream());	
				}
			}catch(Exception e) {
				logger.error(e);
				throw new FatalBeanException("Unable to read validation configuration [" + path + "]", e);
			}
		}
		fileList.clear();
		fileList = null;
		InputStream[] inputStreams = new InputStream[streams.size()];
		try {
			// The array has exactly streams.size() slots, so toArray fills it in place and the
			// closing loop below reaches the same streams.
			InputStream[] validatorIns = streams.toArray(inputStreams);
			validatorResources = new ValidatorResources(validatorIns);
		} catch (Exception e) {
			logger.error("Error:", e);
			throw new FatalBeanException("Unable to parse validation configuration", e);
		}
		if(inputStreams!=null) {
			// Streams are closed only after parsing has finished; a close failure is just logged.
			for(int j=0;j<inputStreams.length;j++) {
				if(inputStreams[j]!=null) {
					try {
						inputStreams[j].close();
					}catch(Exception e) {
						logger.error(e);
					}
				}
			}
		}
	}

	public org.apache.commons.validator.Validator getValidator(
			String beanName, Object bean, Errors errors) {
		// Each call builds a fresh validator for the form named beanName, passing the Errors and
		// the bean as parameters keyed by class name.
		org.apache.commons.validator.Validator validator = new org.apache.commons.validator.Validator(
				validatorResources, beanName);
		validator.setParameter(ERRORS_KEY, errors);
		validator.setParameter(Object.class.getName(), bean);
		return validator;
	}

	public boolean hasRulesForBean(String beanName, Locale locale) {
		// Rules exist only if the resources resolve a form for this locale and name.
		Form form = validatorResources.getForm(locale, beanName);
		return form != null;
	}

	public ValidatorResources getValidatorResources() {
		return validatorResources;
	}

}
