/*
 * Keeps only resultStatus from a raw Alipay result: each ;-separated field is scanned, so
 * "resultStatus={9000}" yields "9000", and the status stays null when absent.
 */
package com.lanvatia.pay.entity;

/**
 * 支付宝支付结果, 格式为 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		for (String field : rawResult.split(";")) {
			if (field.startsWith("resultStatus=")) {
				resultStatus = field.substring("resultStatus=".length()).replaceAll("^\\{|\\}$", "");
			}
		}
	}

	/** 9000 成功, 8000 确认中, 其它为失败 */
	public String getResultStatus() {
		return resultStatus;
	}
}
