/*
 * Dispatches a request map by its transaction code: codes registered as service classes get an
 * object built and validated from the map and then executed, codes registered as database
 * transactions go to CommExecSQL, and any other code fails as unregistered. The key names for the
 * code, return code and message are configurable properties, and every outcome, success or
 * failure, comes back as a map rather than an exception.
 */
package com.fensavik.httpserver;

import com.fensavik.core.BaseMapModel;
import com.fensavik.core.ExecProcessFlow;
import com.fensavik.core.SearchExecProcess;
import com.fensavik.core.exception.BusinessException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.dbservice.CommExecSQL;
import com.fensavik.httpproxy.HttpRoteProxyInf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按交易码分发交易：注册的服务类或数据库交易
 */
public class HttpTransService {
	private String transCode = "transCode";
	private String returnCode = "returnCode";
	private String returnMsg = "returnMsg";
	private boolean code2uri = false;
	private String clienthttpHead;
	private String serverHttpHead;
	private HttpRoteProxyInf httpRouteProxy;

	public Map exe(Map map) {
		// The code is read under the configured key, which defaults to transCode, and turned into
		// a string, so 1001 becomes "1001".
		String code = map.get(transCode) == null ? null : String.valueOf(map.get(transCode));
		try {
			Map retMap;
			// Class registrations are checked before database ones, so a code present in both runs
			// the class.
			String className = SearchExecProcess.execProcessMap.get(code);
			if (className != null) {
				// Request entries are copied into matching fields of the new service object before
				// validation.
				Object service = UtilTools.map2Obj(map, Class.forName(className));
				((BaseMapModel) service).validater();
				retMap = ((ExecProcessFlow) service).execute(map);
			} else if (SearchExecProcess.execDbProcessMap.containsKey(code)) {
				retMap = new CommExecSQL(code).execute(map);
			} else {
				throw new BusinessException(ExceptionHelp.REGISTERERROR, new String[] { code });
			}
			// The code is put first so it leads the reply; a key of the same name in retMap
			// overwrites it.
			Map answer = new LinkedHashMap();
			answer.put(transCode, code);
			if (retMap != null) {
				answer.putAll(retMap);
			}
			return answer;
		} catch (Exception e) {
			// Any exception, including the unregistered-code case, is turned into an error map
			// keyed by the configured names.
			return ExceptionHelp.getErrorCodeMsg(transCode, code, returnCode, returnMsg, e);
		}
	}

	public String getTransCode() {
		return transCode;
	}

	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMsg() {
		return returnMsg;
	}

	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}

	public boolean isCode2uri() {
		return code2uri;
	}

	public void setCode2uri(boolean code2uri) {
		this.code2uri = code2uri;
	}

	public String getClienthttpHead() {
		return clienthttpHead;
	}

	public void setClienthttpHead(String clienthttpHead) {
		this.clienthttpHead = clienthttpHead;
	}

	public String getServerHttpHead() {
		return serverHttpHead;
	}

	public void setServerHttpHead(String serverHttpHead) {
		this.serverHttpHead = serverHttpHead;
	}

	public HttpRoteProxyInf getHttpRouteProxy() {
		return httpRouteProxy;
	}

	public void setHttpRouteProxy(HttpRoteProxyInf httpRouteProxy) {
		this.httpRouteProxy = httpRouteProxy;
	}
}
