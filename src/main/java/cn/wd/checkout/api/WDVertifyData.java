/*
 * Holds one identity-verification request as plain getters and setters: channel, merchant ids,
 * secret, nonce, transaction id, user details and two URLs. verParameters checks the required
 * fields in a fixed order before use. It returns a message naming the first missing field, or null
 * when everything required is set. The user fields are required only for the uppay_vertify
 * channel.
 */
package cn.wd.checkout.api;

import com.ta.utdid2.android.utils.StringUtils;

public class WDVertifyData {
	
	

	/**
	 * Decides which fields verParameters requires, and only uppay_vertify adds the user checks.
	 */
	public enum WDVertifyChannel{
		alipay_vertify,//支付宝验证
		uppay_vertify,//银联验证
	}
	
	/**
	 * IDCARD is the only constant, and userIdType is a free string that is never checked against
	 * this enum.
	 */
	public enum WDVertifyType{
		IDCARD,//身份证
		
	}
	
	private WDVertifyChannel vertifyChannel;
	private String appid;
	private String submerno;
	
	private String strAppsecret;
	/**
	 * verParameters does not require nonce, unlike transationId.
	 */
	private String nonce;
	private String transationId;
	
	private String userName;
	private String userIdType;
	private String userId;
	private String userPhoneno;
	private String userCardno;
	/**
	 * verParameters never checks either URL.
	 */
	private String merfontUrl;
	private String merfailfontUrl;
	
	public final WDVertifyChannel getVertifyChannel() {
		return vertifyChannel;
	}
	public final void setVertifyChannel(WDVertifyChannel vertifyChannel) {
		this.vertifyChannel = vertifyChannel;
	}
	
	public final String getAppid() {
		return appid;
	}
	public final void setAppid(String appid) {
		this.appid = appid;
	}
	public final String getSubmerno() {
		return submerno;
	}
	public final void setSubmerno(String submerno) {
		this.submerno = submerno;
	}
	public final String getNonce() {
		return nonce;
	}
	public final void setNonce(String nonce) {
		this.nonce = nonce;
	}
	public final String getTransationId() {
		return transationId;
	}
	public final void setTransationId(String transationId) {
		this.transationId = transationId;
	}
	public final String getUserName() {
		return userName;
	}
	public final void setUserName(String userName) {
		this.userName = userName;
	}
	public final String getUserIdType() {
		return userIdType;
	}
	public final void setUserIdType(String userIdType) {
		this.userIdType = userIdType;
	}
	public final String getUserId() {
		return userId;
	}
	public final void setUserId(String userId) {
		this.userId = userId;
	}
	public final String getUserPhoneno() {
		return userPhoneno;
	}
	public final void setUserPhoneno(String userPhoneno) {
		this.userPhoneno = userPhoneno;
	}
	public final String getUserCardno() {
		return userCardno;
	}
	public final void setUserCardno(String userCardno) {
		this.userCardno = userCardno;
	}
	public final String getMerfontUrl() {
		return merfontUrl;
	}
	public final void setMerfontUrl(String merfontUrl) {
		this.merfontUrl = merfontUrl;
	}
	
	public final String getMerfailfontUrl() {
		return merfailfontUrl;
	}
	public final void setMerfailfontUrl(String merfailfontUrl) {
		this.merfailfontUrl = merfailfontUrl;
	}
	public final String getStrAppsecret() {
		return strAppsecret;
	}
	public final void setStrAppsecret(String strAppsecret) {
		this.strAppsecret = strAppsecret;
	}
	
	@Override
	public String toString() {
		return "WDVertifyData [userName=" + userName + ", userIdType="
				+ userIdType + ", userId=" + userId + ", userPhoneno="
				+ userPhoneno + ", userCardno=" + userCardno 
				+ ", merfontUrl=" + merfontUrl + ", merfailfontUrl=" + merfailfontUrl
				+ ", vertifyChannel=" + vertifyChannel
				+ ", appid=" + appid + ", submerno=" + submerno
				+ ", strAppsecret=" + strAppsecret + ", nonce=" + nonce
				+ ", transationId=" + transationId + "]";
	}
	

	/**
	 * Stops at the first failing check, so only one problem is reported. Example: alipay_vertify
	 * with appid, submerno, strAppsecret and transationId set returns null even when every user
	 * field is empty. uppay_vertify with only userPhoneno empty returns the phone-number message.
	 */
	public String verParameters(){

		// An enum constant's toString is its non-empty name, so only a null channel fails this
		// check.
		if(vertifyChannel==null || StringUtils.isEmpty(vertifyChannel.toString())){
			return "认证渠道参数异常";
		}
		
		if(StringUtils.isEmpty(appid)){
			return "商户号参数异常";
		}
		
		if(StringUtils.isEmpty(submerno)){
			return "子商户号参数异常";
		}
		
		if(StringUtils.isEmpty(strAppsecret)){
			return "工作密钥参数异常";
		}
		
		if(StringUtils.isEmpty(transationId)){
			return "认证号参数异常";
		}
		
		// The user name, id type, id number, phone and card number are required only on this
		// channel.
		if(WDVertifyChannel.uppay_vertify == vertifyChannel){
			if(StringUtils.isEmpty(userName)){
				return "用户名参数异常";
			}
			
			if(StringUtils.isEmpty(userIdType)){
				return "证件类型参数异常";
			}
			
			if(StringUtils.isEmpty(userId)){
				return "证件号码参数异常";
			}
			
			if(StringUtils.isEmpty(userPhoneno)){
				return "用户手机号参数异常";
			}
			
			if(StringUtils.isEmpty(userCardno)){
				return "用户银行卡号参数异常";
			}
		}
		
		return null;
	}
	
}
