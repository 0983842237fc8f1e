/*
 * Maps SDK error codes to fixed message strings and builds the result map returned for them. Each
 * public CODE_ field is paired with a private MSG_ field. getMsg finds the message by comparing
 * the given code against each CODE_ field in turn, and getErrorMap wraps the code and message into
 * a four-entry map. Codes are grouped by the digits after "sdk": 00, 01, 02 and 09.
 */
package com.torvenor.walletsdk;

import java.util.HashMap;

public class ErrorMessage {

    /**
     * Only the codes are public, so callers reach the messages through getErrorMap alone.
     */
    public static String CODE_SDK000001="sdk000001";
    private static String MSG_SDK000001="未初始化SDK";
    public static String CODE_SDK000002="sdk000002";
    private static String MSG_SDK000002="未验证开发者";

    public static String CODE_SDK010001="sdk010001";
    private static String MSG_SDK010001="用户已开通钱包";
    public static String CODE_SDK010002="sdk010002";
    private static String MSG_SDK010002="用户未开通钱包";
    public static String CODE_SDK010003="sdk010003";
    private static String MSG_SDK010003="未调用一键登录";
    public static String CODE_SDK010004="sdk010004";
    private static String MSG_SDK010004="openID不匹配";
    public static String CODE_SDK010005="sdk010005";
    private static String MSG_SDK010005="personUnionID不匹配";
    public static String CODE_SDK010006="sdk010006";
    private static String MSG_SDK010006="身份证号格式不正确";
    public static String CODE_SDK010007="sdk010007";
    private static String MSG_SDK010007="姓名格式不正确";
    public static String CODE_SDK010008="sdk010008";
    private static String MSG_SDK010008="手机号格式不正确";
    public static String CODE_SDK010009="sdk010009";
    private static String MSG_SDK010009="银行卡号格式不正确";
    public static String CODE_SDK010010="sdk010010";
    private static String MSG_SDK010010="openID为空";
    public static String CODE_SDK010011="sdk010011";
    private static String MSG_SDK010011="personUnionID为空";
    public static String CODE_SDK010012="sdk010012";
    private static String MSG_SDK010012="用户验证已通过";
    public static String CODE_SDK010013="sdk010013";
    private static String MSG_SDK010013="用户验证未通过";

    public static String CODE_SDK020001="sdk020001";
    private static String MSG_SDK020001="充值金额为空";
    public static String CODE_SDK020002="sdk020002";
    private static String MSG_SDK020002="提现金额为空";
    public static String CODE_SDK020003="sdk020003";
    private static String MSG_SDK020003="支付金额为空";
    public static String CODE_SDK020004="sdk020004";
    private static String MSG_SDK020004="支付金额必须等于订单金额减优惠金额";
    public static String CODE_SDK020005="sdk020005";
    private static String MSG_SDK020005="金额格式错误";

    public static String CODE_SDK090001="sdk090001";
    private static String MSG_SDK090001="网络错误";

    /**
     * Tests are written as CODE_X.equals(code), so a null code matches nothing and ends in null;
     * since the fields are not final, matching follows whatever values they currently hold.
     */
    static private String getMsg(String code){
        if(CODE_SDK000001.equals(code)){
            return MSG_SDK000001;
        }else if(CODE_SDK000002.equals(code)){
            return MSG_SDK000002;
        }else if(CODE_SDK010001.equals(code)){
            return MSG_SDK010001;
        }else if(CODE_SDK010002.equals(code)){
            return MSG_SDK010002;
        }else if(CODE_SDK010003.equals(code)){
            return MSG_SDK010003;
        }else if(CODE_SDK010004.equals(code)){
            return MSG_SDK010004;
        }else if(CODE_SDK010005.equals(code)){
            return MSG_SDK010005;
        }else if(CODE_SDK010006.equals(code)){
            return MSG_SDK010006;
        }else if(CODE_SDK010007.equals(code)){
            return MSG_SDK010007;
        }else if(CODE_SDK010008.equals(code)){
            return MSG_SDK010008;
        }else if(CODE_SDK010009.equals(code)){
            return MSG_SDK010009;
        }else if(CODE_SDK010010.equals(code)){
            return MSG_SDK010010;
        }else if(CODE_SDK010011.equals(code)){
            return MSG_SDK010011;
        }else if(CODE_SDK010012.equals(code)){
            return MSG_SDK010012;
        }else if(CODE_SDK010013.equals(code)){
            return MSG_SDK010013;
        }else if(CODE_SDK020001.equals(code)){
            return MSG_SDK020001;
        }else if(CODE_SDK020002.equals(code)){
            return MSG_SDK020002;
        }else if(CODE_SDK020003.equals(code)){
            return MSG_SDK020003;
        }else if(CODE_SDK020004.equals(code)){
            return MSG_SDK020004;
        }else if(CODE_SDK020005.equals(code)){
            return MSG_SDK020005;
        }else if(CODE_SDK090001.equals(code)){
            return MSG_SDK090001;
        } else{
            // Any code not listed above lands here, which getErrorMap turns into a null result.
            return null;
        }
    }

    /**
     * Returns null for an unknown code rather than an empty map, so callers must check before
     * reading it. For "sdk020005" the map holds returnCode and errorCode "sdk020005", and
     * returnMsg and errorMsg both set to MSG_SDK020005.
     */
    static public HashMap getErrorMap(String code){
        HashMap map = new HashMap<String,String>();
        if(getMsg(code) == null){
            return null;
        }
        // Code and message each go under two keys, the same layout checkData builds in Common.
        map.put("returnCode",code);
        map.put("returnMsg",getMsg(code));
        map.put("errorCode",code);
        map.put("errorMsg",getMsg(code));
        return map;
    }

}
