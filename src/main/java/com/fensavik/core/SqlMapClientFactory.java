/*
 * Spring iBATIS factory bean that ignores the config locations it is given and uses every .xml
 * file under dbconfig on the classpath instead, each wrapped as a ClassPathResource.
 */
package com.fensavik.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;

/**
 * 废弃
 */
@Deprecated
public class SqlMapClientFactory extends SqlMapClientFactoryBean {
	
    private static final Logger logger = Logger.getLogger(SqlMapClientFactory.class);
	
	@Override
	public void setConfigLocations(Resource[] configLocations) {
		// The argument is discarded, so whatever Spring passes, the discovered list is what gets
		// set.
		super.setConfigLocations(this.getResources());
	}
	
	private Resource[] getResources() {
		List<Resource> retList = new ArrayList<Resource>();
		try {		
			List<String> list =  SearchRecourses.getRecourses("dbconfig",".xml");
			for (int j = 0; j < list.size(); j++) {
				String namePath = list.get(j);
				retList.add(new ClassPathResource(namePath));
			}
		} catch (Exception e) {
			// On failure the resources gathered so far are still returned, possibly as an empty
			// array.
			logger.error(e);
		}
	
		Resource[] rets = new Resource[retList.size()];
		retList.toArray(rets);
		
		retList.clear();
		retList = null;
		
		return rets;
	}
}
