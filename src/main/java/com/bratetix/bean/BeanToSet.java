package com.bratetix.bean;

/**
 * 设置内容：companyCode、bluePwd 为锁当前的企业码和密码（锁先核对），
 * type 1 设置新企业码 newCompanyCode 和新密码 newBluePwd，type 2 设置编码 code
 */
public class BeanToSet {
    public String companyCode;
    public String bluePwd;
    public String newCompanyCode;
    public String newBluePwd;
    public String code;
}
