package com.elrerel.sdk;

/**
 * 用户的账户提供者，在支付时传入
 */
public interface IMibiAccountProvider {

}
