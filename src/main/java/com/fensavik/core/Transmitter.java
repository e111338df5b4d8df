/*
 * Contract for posting a data object and returning the reply, with failures reported as
 * CommException.
 */
package com.fensavik.core;

import com.fensavik.core.exception.CommException;

public interface Transmitter {

    public Object doPostData(Object compressedData) throws CommException;

}
