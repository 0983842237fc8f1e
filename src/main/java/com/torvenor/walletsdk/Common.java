/*
 * Static helpers for an Android wallet SDK. They check strings for emptiness and money format, and
 * check request parameters, ending the calling Activity with an error map when a required string
 * is empty. They also convert between Base64 strings and Bitmaps. checkData uses notCheckParams to
 * choose which keys to skip and getErrorMsg for the message it reports. stringToBitmap reads the
 * Base64.DEFAULT text that bitmapToString writes, and every member is static, so no state is
 * shared.
 */
package com.torvenor.walletsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {


    static public boolean isNull(String param){
        // TextUtils.isEmpty already covers null; a string of spaces is not empty, so " " returns
        // false.
        if(param == null || TextUtils.isEmpty(param)){
            return true;
        }else {
            return false;
        }
    }

    static public  boolean checkMoneyFormat(String money){
        if(money == null){
            return false;
        }
        // The whole string must match: either a single 0 or a nonzero digit followed by up to 11
        // digits, then optionally a dot with zero to two decimals; "12.5" and "0." pass, while
        // "012", "-1" and "1.234" fail.
        String regX= "^(([1-9]{1}(\\d){0,11})|([0]{1}))(\\.(\\d){0,2})?$";
        Pattern pattern = Pattern.compile(regX);
        Matcher matcher = pattern.matcher(money);
        return matcher.matches();

    }


    /**
     * Returns true when a String value is empty. Before returning, it sets RESULT_OK on the
     * activity and finishes it. An empty map returns false.
     */
    public static boolean checkData(HashMap params, int type, Activity activity){
        if(params.isEmpty()){
            return false;
        }
        boolean isMissParams = false;
        Set<String> keySet = params.keySet();
        // HashMap order is unspecified, so when several values are empty the key that gets
        // reported is not fixed; values that are not Strings are never checked.
        for (String key : keySet){
            if(notCheckParams(key)){
                continue;
            }
            Object value = params.get(key);
            if(value instanceof String){
                isMissParams = isNull((String) value);
                if(isMissParams){
                    // Same four-key shape as ErrorMessage.getErrorMap, with the failure code under
                    // both code keys and the per-key message under both message keys.
                    HashMap map = new HashMap<String,String>();
                    map.put("returnCode", SHRBWalletSDK.HRSDK_HR_CODE_FAILURE);
                    map.put("returnMsg", getErrorMsg(key));
                    map.put("errorCode", SHRBWalletSDK.HRSDK_HR_CODE_FAILURE);
                    map.put("errorMsg", getErrorMsg(key));

                    Intent intent = new Intent();
                    intent.putExtra("data",map);
                    activity.setResult(Activity.RESULT_OK,intent);
                    activity.finish();
                    return isMissParams;

                }
            }
        }
        return isMissParams;
    }

    static private boolean notCheckParams(String key){
           // These two keys may be empty without failing the check.
           if("personUnionID".equals(key)){
               return true;
           }
           if("campaignUrl".equals(key)){
               return true;
           }
           return false;
    }


    /**
     * 本地获取错误信息
     */
    static private String getErrorMsg(String param){
        if("appAccessToken".equals(param)){
            return "请先验证开发者";
        }else if("url".equals(param)){
            return "未授权访问此接口";
        }else if("loanProperty".equals(param)){
            return "请先验证开发者信息";
        }else if("loanProductCode".equals(param)){
            return "请先验证开发者信息";
        }else if("loanProductType".equals(param)){
            return "请先验证开发者信息";
        }
        // Fallback for any key not listed above: the key name itself followed by a fixed suffix.
        return param+"为空";
    }



    /**
     * 字符串转换成bitmap的格式
     */
    static public Bitmap stringToBitmap(String item){
        try {
            // Any exception, including malformed Base64 or a null argument, is caught and yields
            // null; decodeByteArray also returns null when the bytes are not a decodable image.
            byte[] bytes=Base64.decode(item,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * bitmap转换成字符串
     */
    static public String bitmapToString(Bitmap param){
        String base64=null;
        ByteArrayOutputStream bos=null;
        if(param!=null) {
            try {
                bos = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps no alpha channel, so transparency is lost on a round
                // trip through stringToBitmap.
                param.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // written bytes afterwards.
                bos.close();
                byte[] bytes = bos.toByteArray();
                // DEFAULT inserts line breaks into the output; the DEFAULT decode in
                // stringToBitmap accepts them.
                base64 = Base64.encodeToString(bytes,Base64.DEFAULT);
                return base64;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }finally {
                if(bos!=null){
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else {
            return null;
        }

    }



}
