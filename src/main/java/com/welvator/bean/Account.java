/*
 * Holds an account's profile fields, help and ranking links, and its companies, as carried in
 * Login_Result's Value.
 */
package com.welvator.bean;

import java.util.List;

public class Account {

    public String LoginID;
    public String UserName;
    public String NikeyName;
    public String Type;
    public String Image;
    public String Status;
    public String helpUrl;
    public String helpMobile;
    public String MyRankingUrl;
    public String RankingCountUrl;

    public List<CompanyInfo> CompanyInfo;
}
