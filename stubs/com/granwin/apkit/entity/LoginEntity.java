package com.granwin.apkit.entity;

/**
 * Stand-in for Granwin's AP kit: the login body, posted as JSON under these field names.
 */
public class LoginEntity {
    private String account;
    private String pwd;
    private long merchant_id;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setMerchant_id(long merchant_id) {
        this.merchant_id = merchant_id;
    }
}
