/*
 * Builds the result maps the wallet SDK returns as Map<String, Object> with "returnCode" and
 * "returnMsg" keys. generateReturnMap wraps a given code and message. generateHRMap turns a bank
 * SDK result map into that shape and copies over its other keys.
 */
package com.belvalin.utils;

import com.torvenor.walletsdk.SHRBWalletSDK;
import com.belvalin.wallet.WDLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 生成返回结果Map的工具类
 * 
 */
public class ResultMapUtil
{

    public enum SdkCode
    {
        sdk000001,
        sdk000002,
        sdk010001,
        sdk010002,
        sdk010003,
        sdk010004,
        sdk010005,
        sdk010006,
        sdk010007,
        sdk010008,
        sdk010009,
        sdk010010,
        sdk010011,
        sdk020001,
        sdk020002,
        sdk020003,
        sdk020004,
        sdk020005,
        sdk090001;
    }

    /**
     * Each constant's name, through toString, is the "returnCode" string that generateHRMap
     * writes.
     */
    public enum ResultCode
    {
        SUCCESS,
        PARAM_ERROR,
        NET_ERROR,
        PROCESS_ERROR,
        SERVER_ERROR,
        CHHR_ERROR,
        CANCEL;
    }

    /**
     * 生成返回码及返回信息
     * @param returnCode 返回码
     * @param returnMsg 返回信息
     */
    public static Map<String, Object> generateReturnMap(String returnCode, String returnMsg)
    {
        // The message is logged at error level before it is returned, so every generated return
        // map leaves a log line.
        WDLogUtil.e(returnMsg);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("returnCode", returnCode);
        map.put("returnMsg", returnMsg);
        return map;
    }

    /**
     * 将华瑞返回的Map进行转化
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Object> generateHRMap(Map<String, Object> map)
    {
        // The map must not be null, because toString is called on it here before anything else.
        WDLogUtil.e("generateHRMap==>" + map.toString());
        Map<String, Object> resultMap = new HashMap<String, Object>();
        String returnCode = (String)map.get("returnCode");
        @SuppressWarnings("unused")
		String errorCode = (String)map.get("errorCode");
        // Three cases: "999001" becomes CANCEL and keeps the caller's returnMsg. The SDK success
        // code becomes SUCCESS and uses SUCCESS as the message too. Any other code, including a
        // missing one, falls into the else branch as CHHR_ERROR and takes its message from
        // "errorMsg".
        if("999001".equals(returnCode)) 
        {//取消
            resultMap.put("returnCode", ResultCode.CANCEL.toString());
            resultMap.put("returnMsg", map.get("returnMsg"));
        }
        else if(SHRBWalletSDK.HRSDK_HR_CODE_SUCCESS.equals(returnCode))
        {//成功
            resultMap.put("returnCode", ResultCode.SUCCESS.toString());
            resultMap.put("returnMsg", ResultCode.SUCCESS.toString());
        }
        else
        {//调用华瑞接口错误
            resultMap.put("returnCode", ResultCode.CHHR_ERROR.toString());
            resultMap.put("returnMsg", map.get("errorMsg"));
        }
        for(Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Entry entry = (java.util.Map.Entry)it.next();
            // The four status keys are skipped so the mapped returnCode and returnMsg are not
            // overwritten and errorCode and errorMsg are dropped. For example,
            // {returnCode:"999001", returnMsg:"m", orderNo:"7"} becomes {returnCode:"CANCEL",
            // returnMsg:"m", orderNo:"7"}.
            if(!"errorCode".equals(entry.getKey()) && !"returnCode".equals(entry.getKey()) && !"returnMsg".equals(entry.getKey()) && !"errorMsg".equals(entry.getKey()))
            {
                resultMap.put((String)entry.getKey(), map.get(entry.getKey()));
            }
        }
        return resultMap;
    }
}
