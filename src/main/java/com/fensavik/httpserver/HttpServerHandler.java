/*
 * Netty inbound handler that turns one HTTP request at a time into a parameter map and answers it.
 * A request message starts a cycle by loading query parameters into clientMap. GET runs on the
 * next message. A POST body is either fed chunk by chunk to a multipart decoder, which puts form
 * fields into clientMap and moves uploads into fileMap, or buffered in outBuffer and parsed as
 * JSON, XML or a form string when the last chunk arrives. doExec then either forwards to the route
 * proxy or calls httpTransService.exe, and writeResponse encodes the result and calls reset so the
 * next request on the connection starts empty.
 */
package com.fensavik.httpserver;

import com.fensavik.core.IniFileReader;
import com.fensavik.core.exception.BaseException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.httpproxy.HttpRoteProxyInf;
import com.fensavik.httpproxy.ProxyRetunTransInfo;
import com.fensavik.httpproxy.ProxySendTransInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.DiskAttribute;
import io.netty.handler.codec.http.multipart.DiskFileUpload;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpData;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Instance fields hold the state of the single request in progress on one channel, and reset()
 * must run after every response or disconnect so nothing leaks into the next request; the static
 * lists, service and factory are shared by all connections.
 */
public class HttpServerHandler extends SimpleChannelInboundHandler<HttpObject> {
	private static final Logger logger = Logger
			.getLogger(HttpServerHandler.class);
	/**
	 * Set from the first message of a request and read by later content chunks, header extraction
	 * and writeResponse; null after reset().
	 */
	private HttpRequest request;
	private boolean readingChunks;
	private HttpData partialContent;
	/**
	 * Set only when a non-multipart body looks like XML; writeResponse then answers in XML and
	 * skips the isError flag and JSONP wrapping.
	 */
	private boolean isxml = false;// 是不是XML输入
	private HttpPostRequestDecoder decoder;
	/**
	 * Map handed to the business service, built in this order: query parameters, body fields,
	 * selected request headers, uploaded file paths; later puts overwrite earlier keys of the same
	 * name.
	 */
	private Map clientMap = new LinkedHashMap();
	/**
	 * Stays null until the first completed upload part; maps a form field name to a saved path, or
	 * to several paths joined with ';'.
	 */
	private Map fileMap = null;
	/**
	 * Collects non-multipart body bytes across chunks until LastHttpContent, when it is decoded as
	 * UTF-8 in one piece.
	 */
	private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
	/**
	 * Names of request headers copied into the service map; serverhttpHeadList names reply-map
	 * entries that are sent as response headers instead of body. Both are filled once in the
	 * static block.
	 */
	private static List<String> clienthttpHeadList = new LinkedList<String>();
	private static List<String> serverhttpHeadList = new LinkedList<String>();
	private static HttpTransService httpTransService = (HttpTransService) UtilTools
			.getBean("httpTransService");
	/**
	 * With DefaultHttpDataFactory(minSize), form data larger than 16 KB is kept in temporary disk
	 * files and smaller data stays in memory.
	 */
	private static final HttpDataFactory factory = new DefaultHttpDataFactory(16 * 1024);
	static {
		DiskFileUpload.deleteOnExitTemporaryFile = true; // should delete file on
														// exit (in normal
														// exit)
		DiskFileUpload.baseDirectory = null; // system temp directory
		DiskAttribute.deleteOnExitTemporaryFile = true; // should delete file on
														// exit (in normal exit)
		DiskAttribute.baseDirectory = null; // system temp directory
		// Configured header lists are comma-separated and trimmed, e.g. "X-Token, X-User" becomes
		// ["X-Token", "X-User"].
		String clienthttpHead = httpTransService.getClienthttpHead();
		if (UtilTools.isNotNullAndBlank(clienthttpHead)) {
			String[] clientheads = clienthttpHead.split(",");
			if (clientheads != null) {
				for (int i = 0; i < clientheads.length; i++) {
					clienthttpHeadList.add(clientheads[i].trim());
				}
			}
		}
		String serverhttpHead = httpTransService.getServerHttpHead();
		if (UtilTools.isNotNullAndBlank(serverhttpHead)) {
			String[] servertheads = serverhttpHead.split(",");
			if (servertheads != null) {
				for (int i = 0; i < servertheads.length; i++) {
					serverhttpHeadList.add(servertheads[i].trim());
				}
			}
		}
	}
    /**
     * Static initializers run in textual order, so these defaults are set before the block below
     * overwrites them from the ini file.
     */
    private static String fileuploadpath = "/tmp/";
    private static int filemaxsize = 1*1024*1024;
	static{
		IniFileReader ini = new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
		fileuploadpath = ini.getStrValue("fileuploadpath");
		// The fallback passed here is 1*1024*1024*100 = 104857600 bytes when the ini has no
		// filemaxsize.
		filemaxsize = ini.getIntValue("filemaxsize",filemaxsize*100);// 100M
	}
	/**
	 * Returns the extension of the last URI path segment, ignoring the query:
	 * "/app/query.json?x=1" gives "/app/query.json", then "query.json", then "json". A segment
	 * without a dot, or one starting with a dot (index 0), falls back to the map's "ext" entry,
	 * which may be null.
	 */
	private String getTransType(Map map) {
		if (request != null) {
			String transTmp = request.uri();
			int index = transTmp.indexOf("?");
			if (index > 0) {
				transTmp = transTmp.substring(0, index);
			}
			index = transTmp.lastIndexOf("/");
			String transTmp1 = transTmp.substring(index + 1);
			index = transTmp1.indexOf(".");
			if (index > 0) {
				String fileType = transTmp1.substring(index + 1);
				return fileType;
			}
		}
		Object obj = map.get("ext");
		return obj != null ? String.valueOf(obj) : null;
	}

	/**
	 * When code2uri is on, the last path segment up to its first dot becomes the transaction code
	 * under httpTransService.getTransCode(): "/app/query.json" gives "query". Configured request
	 * headers are then added only when non-blank.
	 */
	private Map getHttpHead() {
		Map clientHeadMap = new LinkedHashMap();
		if (httpTransService.isCode2uri()) {// 交易码从URI中获取
			if (request != null) {
				String transTmp = request.uri();
				int index = transTmp.indexOf("?");
				if (index > 0) {
					transTmp = transTmp.substring(0, index);
				}
				index = transTmp.lastIndexOf("/");
				String transTmp1 = transTmp.substring(index + 1);
				index = transTmp1.indexOf(".");
				String transCode = transTmp1;
				if (index > 0) {
					transCode = transTmp1.substring(0, index);
				}
				if (UtilTools.isNotNullAndBlank(transCode)) {
					clientHeadMap.put(httpTransService.getTransCode(), transCode);
				}
			}
		}
		for (int i = 0; i < clienthttpHeadList.size(); i++) {
			String headtmp = request.headers().get(clienthttpHeadList.get(i));
			if (UtilTools.isNotNullAndBlank(headtmp)) {
				clientHeadMap.put(clienthttpHeadList.get(i), headtmp);
			}
		}
		return clientHeadMap;
	}

	/**
	 * Publishes the request and context through UtilTools so service code can reach them, then
	 * chooses the route proxy when one is configured and isRouted(uri) is true, otherwise the
	 * local service.
	 */
	private void doExec(HttpRequest request,ChannelHandlerContext ctx) {
		UtilTools.setHttpRequest(request);
		UtilTools.setChannelHandlerContext(ctx);
		boolean isRoute = false;
		if (httpTransService.getHttpRouteProxy() != null) {
			isRoute = httpTransService.getHttpRouteProxy().isRouted(request.uri());
		}
		if (isRoute) {// 走路由了
			HttpRoteProxyInf httpRouteProxy = httpTransService.getHttpRouteProxy();
			ProxySendTransInfo proxySendInfo = new ProxySendTransInfo();
			String uri = request.uri();
			proxySendInfo.setUri(uri);
			proxySendInfo.setHeadMap(getHttpHead());
			proxySendInfo.setTransObj(clientMap);
			proxySendInfo.setUploadMap(fileMap);
			proxySendInfo.setIsxml(isxml);
			try {
				// A routed reply's head map becomes response headers and its bytes the body,
				// written as-is.
				ProxyRetunTransInfo retunTransInfo = httpRouteProxy.exec(proxySendInfo);
				writeResponse(ctx.channel(), retunTransInfo.getHeadMap(),
						retunTransInfo.getTransBytes());
			} catch (Exception ex) {
				// A BaseException keeps its own code and message; any other exception is logged
				// and answered with the generic SYSCOMMERROR code.
				Map retMap = new LinkedHashMap();
				if(ex instanceof BaseException){
					BaseException baseException = (BaseException)ex;
					retMap.put(httpTransService.getReturnCode(), baseException.getErrCode());
					retMap.put(httpTransService.getReturnMsg(),baseException.getErrMsg());
				}else{
					logger.error("doExec(HttpRequest, ChannelHandlerContext)", ex);
					retMap.put(httpTransService.getReturnCode(),ExceptionHelp.SYSCOMMERROR);
					retMap.put(httpTransService.getReturnMsg(), UtilTools.getText(ExceptionHelp.SYSCOMMERROR));
				}
				
				Map headMap = new LinkedHashMap();
				headMap.put("pragma", "no-cache");
				headMap.put("cache-control", "private");
				headMap.put(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
				writeResponse(ctx.channel(),retMap,null);
			}

		} else {// 交给业务代码处理
			Map clientHeadMap = getHttpHead();
			// Headers and file paths overwrite same-named body or query keys; the transaction type
			// stored here is read and cleared by writeResponse.
			clientMap.putAll(clientHeadMap);
			if (fileMap != null) {
				clientMap.putAll(fileMap);
			}
			UtilTools.httpServerTransType.set(getTransType(clientMap));
			Map map = httpTransService.exe(clientMap);
			writeResponse(ctx.channel(), map,null);
		}
	}

	/**
	 * Drives the request cycle: the HttpRequest message resets the buffers and parses the query,
	 * and later HttpContent messages either feed the body decoder or trigger execution.
	 */
	@Override
	public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {

		if (msg instanceof HttpRequest) {
			// Clears what a previous request on a keep-alive connection may have left.
			this.clientMap.clear();
			this.outBuffer.reset();
			HttpRequest request = this.request = (HttpRequest) msg;
			QueryStringDecoder decoderQuery = new QueryStringDecoder(request.uri());
			Map parameterMap = getParameterMap(decoderQuery);
			this.clientMap.putAll(parameterMap);
			// GET stops here; it is executed by the GET branch at the end when its following
			// content message arrives.
			if (request.method().equals(HttpMethod.GET)) {
				return;
			}
			try {
				// A body that cannot be decoded is answered with FORMATERROR and the connection is
				// closed.
				this.decoder = new HttpPostRequestDecoder(factory, request);
			} catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
				logger.error(e);
				writeResponse(ctx.channel(), formatError(),null);
				ctx.channel().close();
				return;
			}

			readingChunks = HttpUtil.isTransferEncodingChunked(request);
		}

		if (this.request.method().equals(HttpMethod.POST)) {
			if (this.decoder != null) {
				if (msg instanceof HttpContent) {
					HttpContent chunk = (HttpContent) msg;
					// Multipart bodies go to the decoder; each completed part is consumed
					// immediately, and the request runs only once the last chunk has been offered.
					if (this.decoder.isMultipart()) {
						try {
							this.decoder.offer(chunk);
						} catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
							logger.error(e);
							writeResponse(ctx.channel(), formatError(),null);
							ctx.channel().close();
							return;
						}

						readHttpDataChunkByChunk();

						if (chunk instanceof LastHttpContent) {
							this.doExec(this.request,ctx);
						}

					} else {
						// Non-multipart chunks are appended raw to outBuffer; parsing waits for
						// LastHttpContent because JSON or XML may span chunks.
						ByteBuf buf = chunk.content();
						byte[] byteArray = new byte[buf.capacity()];
						buf.readBytes(byteArray);
						this.outBuffer.write(byteArray);
						if (chunk instanceof LastHttpContent) {
							// The format is chosen by first and last character only: "{...}" is
							// JSON, "<...>" is XML converted through JSON, and anything else is
							// parsed as a form string.
							String inString = this.outBuffer.toString(CharsetUtil.UTF_8);
							if (inString.startsWith("{") && inString.endsWith("}")) {// json
																						// 格式输入
								Map jsonMap = UtilTools.json2Map(inString);
								this.clientMap.putAll(jsonMap);
							} else if (inString.startsWith("<") && inString.endsWith(">")) {// xml
																						// 格式输入
								isxml = true;
								String jsonStr = UtilTools.xml2json(inString);
								Map jsonMap = UtilTools.json2Map(jsonStr);
								this.clientMap.putAll(jsonMap);
							} else {
								// Prefixing "/?" lets QueryStringDecoder treat the body as a
								// query, e.g. "a=1&b=2" gives {a=1, b=2}.
								QueryStringDecoder decoderQuery = new QueryStringDecoder("/?"
										+ inString);
								Map parameterMap = getParameterMap(decoderQuery);
								this.clientMap.putAll(parameterMap);
							}
							Map clientHeadMap = getHttpHead();
							this.clientMap.putAll(clientHeadMap);
							if (this.fileMap != null)
								this.clientMap.putAll(fileMap);
							UtilTools.httpServerTransType.set(getTransType(this.clientMap));
							this.doExec(this.request,ctx);
						}
					}

				}

			}
		} else if (this.request.method().equals(HttpMethod.GET)) {
			this.doExec(this.request,ctx);
		}

	}

	/**
	 * Standard reply map for undecodable input, using the configured return code and message keys.
	 */
	private Map formatError() {
		Map retMap = new LinkedHashMap();
		retMap.put(httpTransService.getReturnCode(), ExceptionHelp.FORMATERROR);
		retMap.put(httpTransService.getReturnMsg(), UtilTools.getText(ExceptionHelp.FORMATERROR));
		return retMap;
	}

	/**
	 * Returns the handler to its empty state: destroying the decoder frees its in-memory and
	 * temporary-file data, and failures there are ignored so the rest of the reset still runs.
	 */
	private void reset() {
		this.outBuffer.reset();
		readingChunks = false;
		isxml = false;
		request = null;
		this.fileMap = null;
		this.clientMap.clear();
		if (decoder != null) {
			try {
				decoder.destroy();
			} catch (Exception e) {
			}
			decoder = null;
		}
		UtilTools.setHttpRequest(null);
		UtilTools.setChannelHandlerContext(null);
	}

	/**
	 * Drains every part the decoder has completed so far; Netty signals the end of all data by
	 * throwing EndOfDataDecoderException from hasNext, which ends the loop.
	 */
	private void readHttpDataChunkByChunk() {
		try {
			while (decoder.hasNext()) {
				InterfaceHttpData data = decoder.next();
				if (data != null) {
					// check if current HttpData is a FileUpload and previously
					// set as partial
					if (partialContent == data) {
						partialContent = null;
					}
					try {
						// new value
						transHttpData(data);
					} finally {
						// Each part is released right after use, so transHttpData must copy
						// attribute values and move files before returning.
						data.release();
					}
				}
			}
		} catch (HttpPostRequestDecoder.EndOfDataDecoderException e) {
			// end
		}
	}

	/**
	 * Attributes become clientMap entries; file uploads over filemaxsize are deleted and not
	 * recorded; completed uploads are moved into the upload directory and their paths stored in
	 * fileMap.
	 */
	private void transHttpData(InterfaceHttpData data) {
		if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
			Attribute attribute = (Attribute) data;
			try {
				this.clientMap.put(attribute.getName(), attribute.getValue());
			} catch (IOException e1) {
				logger.error(e1);
				return;
			}
		} else if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
			FileUpload fileUpload = (FileUpload) data;
			try {
				// If getFile throws, the error is logged and the upload still goes on to be saved
				// below.
				if(UtilTools.isNotNullAndBlank(fileUpload.getFilename())){
					File file = fileUpload.getFile();
					if(file.length()>this.filemaxsize){
						file.delete();
						logger.error("Upload file:[" +file.getPath()+"] Length > "+this.filemaxsize+",System auto delete file !");
						return;
					}
				}
			} catch (IOException e) {
				logger.error(e);
			}
			if (fileUpload.isCompleted()) {
				if (this.fileMap == null)
					this.fileMap = new LinkedHashMap();
				// A file field sent with no file name is still recorded, with a null value.
				if (UtilTools.isNullOrBlank(fileUpload.getFilename())) {
					this.fileMap.put(fileUpload.getName(), null);
				} else {
					// new File(...).getName() keeps only the last name component the client sent,
					// so "../docs/a.txt" is saved as "<uuid>-a.txt" inside the upload directory.
					String uploadFileName = UtilTools.getUUid() + "-" + new File(fileUpload.getFilename()).getName();// 只取文件名，保存在上传目录内
					String uploadpath = this.fileuploadpath;
					if(!uploadpath.endsWith("/")){
						uploadpath = uploadpath+"/";
					}
					File dir = new File(uploadpath);
					if (!dir.exists())
						dir.mkdirs();
					File dest = new File(dir, uploadFileName);
					try {
						fileUpload.renameTo(dest);
					} catch (IOException e1) {
						logger.error(e1);
					}
					// Repeated field names accumulate: a second file for field "f" turns
					// "/up/x-a.txt" into "/up/x-a.txt;/up/y-b.txt". A null entry from an
					// empty-named part is replaced by the first real path.
					if (this.fileMap.containsKey(fileUpload.getName())) {
						String files = "";
						if (this.fileMap.get(fileUpload.getName()) != null)
							files = (String) this.fileMap.get(fileUpload.getName());
						if (files.isEmpty()) {
							this.fileMap.put(fileUpload.getName(), dest.getPath());
						} else {
							files += ";" + dest.getPath();
							this.fileMap.put(fileUpload.getName(), files);
						}
					} else {
						this.fileMap.put(fileUpload.getName(), dest.getPath());
					}
				}
			}
		} else {
			String putString = data.toString();
			logger.error(putString);
		}
	}

	/**
	 * The connection is closed after writing when the client sent "Connection: close", or spoke
	 * HTTP/1.0 without keep-alive (&& binds tighter than ||).
	 */
	private void writeResponse(Channel channel, Map map,byte[] retBytes) {
		// Decide whether to close the connection or not.
		boolean close = request.headers().contains(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE,
				true)
				|| request.protocolVersion().equals(HttpVersion.HTTP_1_0)
				&& !request.headers().contains(HttpHeaderNames.CONNECTION,
						HttpHeaderValues.KEEP_ALIVE, true);
		FullHttpResponse response = null;
		ByteBuf buf = null;
		// Both thread-locals are read and removed before branching so a later request handled on
		// this thread never sees them.
		String transType = UtilTools.httpServerTransType.get();
		UtilTools.httpServerTransType.remove();
		Object transFile = UtilTools.httpServerTransFile.get();
		HttpServerTransFile httpServerTransFile = null;
		UtilTools.httpServerTransFile.remove();
		// A file set by service code takes precedence over the map: its bytes become the body and
		// its stream is reset afterwards.
		if (transFile != null) {// 文件返回
			httpServerTransFile = (HttpServerTransFile) transFile;
			buf = Unpooled.buffer();
			buf.writeBytes(httpServerTransFile.getBaos().toByteArray());
			try {
				httpServerTransFile.getBaos().reset();
			} catch (Exception e) {
			}
			response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buf);
			if (httpServerTransFile.getContentType() != null)
				response.headers().set(HttpHeaderNames.CONTENT_TYPE,
						httpServerTransFile.getContentType());
			else {
				// Without an explicit content type the transaction type is used, e.g.
				// "/x/report.xls" gives "application/xls".
				if (transType != null)
					response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/" + transType);
			}
			String filename = httpServerTransFile.getFileName();
			if (UtilTools.isNotNullAndBlank(filename)) {
				try {
					// The UTF-8 bytes are reread as ISO-8859-1 so every byte of the name fits in a
					// single header character.
					filename = new String(httpServerTransFile.getFileName().getBytes("UTF-8"),
							"iso8859-1");
					response.headers().set("Content-disposition", "attachment; filename=" + filename);
				} catch (Exception e) {
				}

			}
			if (!close) {
				// There's no need to add 'Content-Length' header
				// if this is the last response.
				response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
			}
		} else {
			Object returnCode_ = map.get(httpTransService.getReturnCode());
			// A heartbeat code sends no response at all; only the per-request state is cleared.
			if (ExceptionHelp.HEARTERRORCODE.equals(returnCode_)) {//心跳交易直接返回
				this.reset();
				return;
			} else if (ExceptionHelp.DATABASEERROR.equals(returnCode_)) {//数据库错误交易处理
				if (!this.isxml)
					map.put("isError", "true");// 前端JS判断错误
			}
			// A byte body comes from the route proxy, and in that case every map entry is a
			// response header.
			if (retBytes != null) {
				buf = Unpooled.buffer();
				buf.writeBytes(retBytes);
				response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
						buf);
				Iterator it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String key = String.valueOf(entry.getKey());
					String value = String.valueOf(entry.getValue());
					response.headers().set(key, value);
				}
				if (!close) {
					// There's no need to add 'Content-Length' header
					// if this is the last response.
					response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
				}
			} else if (map != null) {
				try {
					// getRetHttpHead removes the configured header keys from the map before it is
					// serialized, so they appear only as headers.
					Map retHeadMap = getRetHttpHead(map);
					String jsonStr = UtilTools.map2Json(map);
					String callback = String.valueOf(clientMap.get("callback"));
					// Only an identifier path such as "cb.done" is accepted; otherwise the name is
					// blanked and plain JSON is returned.
					if (!callback.matches("[A-Za-z_$][\\w$.]*")) {// 回调名须为JS标识符，否则按JSON应答
						callback = "";
					}
					if (this.isxml) {
						jsonStr = UtilTools.json2xml(jsonStr);
					} else if (UtilTools.isNotNullAndBlank(callback)) {
						jsonStr = callback + "(" + jsonStr + ")";
					}
					buf = Unpooled.copiedBuffer(jsonStr, CharsetUtil.UTF_8);
					response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
							buf);
					if (UtilTools.isNotNullAndBlank(callback) && !this.isxml) {// 跨域访问
						response.headers().set("Access-Control-Allow-Origin", "*");
						response.headers().set("Access-Control-Allow-Methods", "GET,POST");
					}
					if (!this.isxml)
						response.headers().set(HttpHeaderNames.CONTENT_TYPE,
								"application/json; charset=UTF-8");
					else
						response.headers().set(HttpHeaderNames.CONTENT_TYPE,
								"text/xml; charset=UTF-8");
					response.headers().set("pragma", "no-cache");
					response.headers().set("cache-control", "private");
					putRetHttpHead(response, retHeadMap);
					if (!close) {
						// There's no need to add 'Content-Length' header
						// if this is the last response.
						response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
					}
				} catch (Exception e) {
					// Any failure while encoding yields an empty 500 response.
					logger.error(e);
					response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
					HttpUtil.setContentLength(response, 0);
				}
			}
		}

		// Each cookie the client sent is echoed back as a Set-Cookie header.
		String value = request.headers().get(HttpHeaderNames.COOKIE);
		Set<Cookie> cookies;
		if (value == null) {
			cookies = Collections.emptySet();
		} else {
			cookies = ServerCookieDecoder.STRICT.decode(value);
		}
		if (!cookies.isEmpty()) {
			// Reset the cookies if necessary.
			Iterator<Cookie> cookieIterator = cookies.iterator();
			while (cookieIterator.hasNext()) {
				Cookie cookie = cookieIterator.next();
				response.headers().add(HttpHeaderNames.SET_COOKIE,
						ServerCookieEncoder.STRICT.encode(cookie));
			}
		}
		// Write the response.
		ChannelFuture future = channel.writeAndFlush(response);
		// Close the connection after the write operation is done if necessary.
		if (close) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
		// Resetting after the write is queued lets the next request on this channel start empty.
		this.reset();
	}

	/**
	 * Moves each configured reply entry into the returned header map when non-blank, but removes
	 * it from the body map in every case, e.g. {code=0, X-Token=""} loses X-Token without
	 * producing a header. Values must be Strings because of the cast. The URI-derived transaction
	 * code is also stripped from the body.
	 */
	private Map getRetHttpHead(Map map) {// name value
		Map retMap = new LinkedHashMap();
		for (int i = 0; i < serverhttpHeadList.size(); i++) {
			Object obj = map.get(serverhttpHeadList.get(i));
			if (obj != null) {
				String headtmp = (String) obj;
				if (UtilTools.isNotNullAndBlank(headtmp)) {
					retMap.put(serverhttpHeadList.get(i), obj);
				}
				map.remove(serverhttpHeadList.get(i));
			}
		}
		if (httpTransService.isCode2uri()) {// 交易码从URI中获取
			map.remove(httpTransService.getTransCode());
		}
		return retMap;
	}

	/**
	 * Uses set, so each entry replaces a header of the same name added earlier.
	 */
	private void putRetHttpHead(FullHttpResponse response, Map map) {
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			response.headers().set(key, value);
		}
	}

	/**
	 * A single value is stored as a String and repeated values as a List: "?a=1&a=2&b=3" gives
	 * {a=[1, 2], b="3"}.
	 */
	private Map getParameterMap(QueryStringDecoder decoderQuery) {
		Map map = new LinkedHashMap();
		// get uri params
		Map<String, List<String>> uriAttributes = decoderQuery.parameters();
		Iterator attrIterator = uriAttributes.entrySet().iterator();
		while (attrIterator.hasNext()) {
			Map.Entry<String, List<String>> attr = (Map.Entry<String, List<String>>) attrIterator.next();
			String key = attr.getKey();
			List list = attr.getValue();
			if (list.size() == 1) {
				map.put(key, list.get(0));
			} else {
				map.put(key, list);
			}

		}
		return map;
	}
	@Override
    public void channelInactive(final ChannelHandlerContext ctx)
            throws Exception {
        // Frees decoder data and per-request state when the client disconnects mid-request.
        this.reset();
    }
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error("系统运行时错误,错误原因：["+cause.toString()+"]");
		// With no request in progress nothing can be answered, so the channel is just closed.
		if (this.request == null) {// 无请求可应答
			ctx.close();
			return;
		}
		String[] args = new String[1];
		// The error message is formatted with the transaction code, or with the URI when no code
		// was received.
		Object transCode = clientMap.get(httpTransService.getTransCode());
		if(transCode==null&&this.request!=null){
			transCode = request.uri();
		}
		args[0] = (String)transCode;
		Map retMap = new LinkedHashMap();
		retMap.put(httpTransService.getReturnCode(), ExceptionHelp.SYSTEMERROR);
		retMap.put(httpTransService.getReturnMsg(), UtilTools.getText(ExceptionHelp.SYSTEMERROR,args));
		writeResponse(ctx.channel(), retMap,null);
	}
}
