/*
 * Serializable holder for one wallet call's outcome: a return code, an error code and message, and
 * a data string. Each can be read or set through its public field or through the matching getter
 * and setter.
 */
package com.belvalin.utils;

import java.io.Serializable;

public class WalletResponse implements Serializable {
	public String returnCode;
	public String errorCode;
	public String errorMsg;
	public String data;
	
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
}
