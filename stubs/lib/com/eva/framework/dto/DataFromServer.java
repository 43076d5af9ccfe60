/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): the
 * answer of a server call, whether it succeeded and what it returned (mostly a JSON text).
 */
package com.eva.framework.dto;

import java.io.Serializable;

public class DataFromServer implements Serializable {
	private boolean success = false;
	private Object returnValue = null;

	public static DataFromServer createDefaultFailed() {
		DataFromServer dfs = new DataFromServer();
		dfs.setSuccess(false);
		return dfs;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
