/*
 * Static holders shared across the app; both stay null until assigned.
 */
package com.welvator.util;

import com.welvator.bean.Account;
import com.welvator.bean.CompanyInfo;

/** 当前登录的账户和选中的公司 */
public class Staticc {
	public static Account account;
	public static CompanyInfo companyInfo;
}
