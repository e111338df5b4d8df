/*
 * Holds a file download produced by service code: its bytes in a ByteArrayOutputStream plus an
 * optional name and content type. HttpServerHandler.writeResponse takes it from
 * UtilTools.httpServerTransFile, sends it as an attachment and then resets the stream.
 */
package com.fensavik.httpserver;

import com.fensavik.core.ext.UtilTools;

import java.io.ByteArrayOutputStream;

public class HttpServerTransFile {
    String contentType;
    String fileName;
	ByteArrayOutputStream baos;
	public HttpServerTransFile(String fileName,String contentType,ByteArrayOutputStream baos){
		this.fileName = fileName;
		this.contentType = contentType;
		this.baos = baos;
	}
	/**
	 * The content type stays null, so the handler falls back to "application/" plus the
	 * transaction type.
	 */
	public HttpServerTransFile(String fileName,ByteArrayOutputStream baos){
		this.fileName = fileName;
		this.baos = baos;
	}
	/**
	 * Builds a UUID name, adding an extension when UtilTools.getDownFileType() is non-null, e.g.
	 * "<uuid>.xls".
	 */
	public HttpServerTransFile(ByteArrayOutputStream baos){
		this.fileName = UtilTools.getUUid();
		if(UtilTools.getDownFileType()!=null)
		    this.fileName = this.fileName +"."+UtilTools.getDownFileType();
		this.baos = baos;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public ByteArrayOutputStream getBaos() {
		return baos;
	}
	public void setBaos(ByteArrayOutputStream baos) {
		this.baos = baos;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
