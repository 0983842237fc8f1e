/*
 * Single entry point that forwards each wallet operation to one of four helpers, each created on
 * first use and then reused. WalletSdkApi handles init and login, PaymentSdk handles recharge,
 * spend and extract, WalletAccount handles opening a wallet and binding cards, and WalletQuery
 * handles queries. Each public method passes its parameter map and WDResultCallback on unchanged,
 * so results reach the caller only through that callback.
 */
package com.belvalin.wallet;

import com.belvalin.entity.WalletAccount;
import com.belvalin.entity.WalletSdkApi;
import com.belvalin.entity.WalletQuery;
import com.belvalin.entity.PaymentSdk;

import java.util.Map;

public class WDPwSDK {
	
	private WalletSdkApi mManager;
	
	private static WDPwSDK mInstance;
	
	/**
	 * 获取实例
	 * @return WDPwSDK单例
	 */
	public static synchronized WDPwSDK getInstance(){
		if(mInstance == null){
			mInstance = new WDPwSDK();
		}
		return mInstance;
	}
	
	/**
	 * Synchronized on the instance, like the other helper getters, so initWalletSDK and
	 * loginWalletSDK always reach the same WalletSdkApi object.
	 */
	private synchronized WalletSdkApi getManager(){
		if(mManager == null){
			mManager = new WalletSdkApi();
		}
		return mManager;
	}
	
	/**
	 * 初始化钱包SDK(用户注册/钱包初始化接口)
	 * 
	 * @param info 初始化参数
	 * @param listener 钱包初始化接口回调
	 */
	public void initWalletSDK(Map<String, Object> info, WDResultCallback listener){
		getManager().initWalletSDK(info, listener);
	}
	
	/**
	 * 用户登录
	 * @param infos 登录参数
	 * @param sdkCallBack 返回的结果 
	 */
	public void loginWalletSDK(Map<String, Object> infos, WDResultCallback sdkCallBack){
		getManager().loginWalletSDK(infos, sdkCallBack);
	}
	
	/**
	 * Always returns SHRB, the only Channel constant.
	 */
	private static Channel getChannel(){
		return Channel.SHRB;
	}
	
	/**
	 * 渠道枚举
	 * 
	 */
	private enum Channel
	{

		/**
		 * 华瑞银行
		 */
		SHRB;

		/**
		 * With SHRB as the only constant, any non-null channel returns the first label. A null
		 * channel makes the switch throw NullPointerException.
		 */
		private static String getChannelName(Channel channel)
		{
			switch(channel)
			{
				case SHRB:
					return "华瑞银行";
				default:
					return "未知渠道";
			}
		}
	}
	/**
	 * 支付SDK
	 */
	private PaymentSdk mTransaction;
	
	/**
	 * Recharge, spend and extract share this one PaymentSdk, created on the first of those calls.
	 */
	private synchronized PaymentSdk getTransaction(){
		if(mTransaction == null){
			mTransaction = new PaymentSdk();
		}
		return mTransaction;
	}	
	
	/**
	 * 充值
	 * @param sdkCallBack 返回的结果
	 */
	public void RechargeSDK(Map<String, Object> payInfo, WDResultCallback sdkCallBack)
	{
		getTransaction().RechargeSDK(payInfo, sdkCallBack);
	}
	
	/**
	 * 支付
	 * @param sdkCallBack 返回的结果
	 */
	public void SpendSDK(Map<String, Object> payInfo, WDResultCallback sdkCallBack)
	{
		getTransaction().SpendSDK(payInfo, sdkCallBack);
	}
	
	/**
	 * 提现
	 * @param sdkCallBack 返回的结果
	 */
	public void ExtractSDK(Map<String, Object> extractInfo, WDResultCallback sdkCallBack)
	{
		getTransaction().ExtractSDK(extractInfo, sdkCallBack);
	}
	
	/**
	 * 账户管理实例
	 */
	private WalletAccount mAccount;
	/**
	 * BuildWalletSDK and AddCardSDK share this one WalletAccount.
	 */
	private synchronized WalletAccount getAccount(){
		if(mAccount == null){
			mAccount = new WalletAccount();
		}
		return mAccount;
	}
	
	/**
	 * 开通个人钱包
	 * @param callback 回调接口
	 */
	public void BuildWalletSDK(Map<String, Object> infos, WDResultCallback callback){
		getAccount().BuildWalletSDK(infos, callback);
	}
	
	/**
	 * 绑定银行卡
	 */
	public void AddCardSDK(Map<String, Object> infos, WDResultCallback callback){
		getAccount().AddCardSDK(infos, callback);
	}
	
	/**
	 * 查询实例
	 */
	private WalletQuery mQuery;
	/**
	 * All six query methods below share this one WalletQuery.
	 */
	private synchronized WalletQuery getQuery(){
		if(mQuery == null){
			mQuery = new WalletQuery();
		}
		return mQuery;
	}
	
	/**
	 * 查询账户余额
	 */
	public void queryAccountBalance(Map<String, Object> infos, WDResultCallback callback){
		getQuery().queryAccountBalance(infos, callback);
	}
	
	/**
	 * 查询钱包绑卡列表
	 */
	public void queryBindedCardList(Map<String, Object> infos, WDResultCallback callback){
		getQuery().queryBindedCardList(infos, callback);
	}
	
	/**
	 * 查询订单列表
	 */
	public void queryOrderList(Map<String, Object> infos, WDResultCallback callback){
		getQuery().queryOrderList(infos, callback);
	}
	
	/**
	 * 查询交易列表
	 */
	public void queryTransactionList(Map<String, Object> infos, WDResultCallback callback){
		getQuery().queryTransactionList(infos, callback);
	}
	
	/**
	 * 查询用户信息
	 */
	public void queryuserinfo(Map<String, Object> infos, WDResultCallback callback){
		// The public name is all lowercase but forwards to queryUserInfo.
		getQuery().queryUserInfo(infos, callback);
	}
	
	/**
	 * 账户信息查询
	 */
	public void queryAccountMsg(Map<String, Object> infos, WDResultCallback callback){
		getQuery().queryAccountMsg(infos, callback);
	}
	
	// 查询的交易类型
	public static final String Query_Payment = "1";
	/**
	 * Transaction-type codes are strings, from "1" for payment to "5" for refund.
	 */
	public static final String Query_Recharge = "2";
	public static final String Query_Extract = "3";
	public static final String Query_Spend = "4";
	public static final String Query_Refund = "5";
}
