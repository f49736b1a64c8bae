/*
 * Registers a push alias and a set of tags for the device, deriving the tags from location and
 * from the stored sex and birthday. Construction starts a location request whose callback fills
 * province, city and area and saves them. setAPPTags needs province and city, so it does nothing
 * until a fix arrives on the same instance. Each comma-separated tag is expanded into every
 * non-empty combination of its parts, joined by underscores. Requests pass through mHandler to the
 * push API, and the callbacks either clear the need_set_* flags or repost the request after 60
 * seconds.
 */
package com.selbeno.mall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.selbeno.mall.helper.DateTimeUtils;
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.utils.LogUtils;
import com.selbeno.utils.PushUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("HandlerLeak")
public class TagsSetter implements AMapLocationListener{
    private static final String TAG = "TagsSetter";

    /**
     * Values of Message.what that mHandler dispatches on; the obj field carries the alias String
     * or the tag Set.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    private Context ctx;
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * These stay null until onLocationChanged(AMapLocation) gets a successful fix.
     */
    String province;
    String city;
    String area;

    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
            case 0:
                // Clearing this flag stops MyApplication.saveAccount from registering the alias
                // again for the same user.
                Preferences.getPreferences(ctx).saveBoolean("need_set_alias", false);
                logs = "Set tag and alias success";
                Log.i(TAG, logs);
                break;
            case 6002:
                logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                Log.i(TAG, logs);
                // 延迟 60 秒来调用 Handler 设置别名
                if (PushUtil.isConnected(ctx.getApplicationContext())) {
                    // Reposts the same alias with a 60,000 ms delay. The handler resends it
                    // through this callback, so each timeout while connected schedules another
                    // try.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                } else {
                    Log.i(TAG, "No network");
                }
                break;
            // Other codes are only logged and not retried, so need_set_alias keeps its previous
            // value.
            default:
                logs = "alias Failed with errorCode = " + code;
                Log.e(TAG, logs);
            }
        }
    };

    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;

            switch (code) {
            case 0:
                // Clears the flag that setAPPTags sets to true when the birthday cannot be parsed.
                Preferences.getPreferences(ctx).saveBoolean("need_set_tags", false);
                logs = "Set tag and alias success";
                Log.i(TAG, logs);
                break;
            case 6002:
                logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                Log.i(TAG, logs);
                // 延迟 60 秒来调用 Handler 设置标签
                if (PushUtil.isConnected(ctx.getApplicationContext())) {
                    // Reposts the tag set that the push API passed back, with the same 60-second
                    // delay as the alias retry.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
                } else {
                    Log.i(TAG, "No network");
                }
                break;
            default:
                logs = "tags Failed with errorCode = " + code;
                Log.e(TAG, logs);
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs TagsSetter, so
     * that thread must have one. The callbacks post back to the same thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_SET_ALIAS:
                Log.d(TAG, "Set alias in handler.");
                JPushInterface.setAliasAndTags(ctx.getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                break;

            case MSG_SET_TAGS:
                Log.d(TAG, "Set tags in handler.");
                // The cast holds because every MSG_SET_TAGS message sent in this class carries a
                // Set<String>.
                JPushInterface.setAliasAndTags(ctx.getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
                break;

            default:
                Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };

    /**
     * The location request starts immediately, so province and city can only be filled some time
     * after construction returns.
     */
    public TagsSetter(Context ctx) {
        this.ctx = ctx;
        init();
    }

    /**
     * 设置地区和年龄的标签值
     */
    public void setAPPTags(){
        Preferences pre = Preferences.getPreferences(ctx);

        // Without both values no tags are sent and no flag is changed.
        if (province  == null|| city == null) {
            return;
        }

        String sex = null;
        String age = null;
        // "1" maps to the boy label and "0" to the girl label; any other value leaves sex null.
        String iSex = pre.getStringValue("sex");
        if (iSex != null && iSex.equalsIgnoreCase("1")) {
            sex = "男孩";
        } else if (iSex != null && iSex.equalsIgnoreCase("0")) {
            sex = "女孩";
        }

        String strBirth = pre.getStringValue("babybirthday");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Any failure, including a missing birthday, leaves age null and marks the tags as
            // still needed.
            age = DateTimeUtils.getAge(sdf.parse(strBirth));
        } catch (Exception e) {
            pre.saveBoolean("need_set_tags", true);
            e.printStackTrace();
        }

        // This branch ignores city and age. Each tag such as province,boy,0 expands to 7
        // combinations, giving 84 strings over 12 tags. The HashSet reduces these to 41 unique
        // ones: 1 province, 2 sexes, 6 ages, 2 province+sex, 6 province+age, 12 sex+age and 12 of
        // all three.
        if (sex == null) {
        	//性别未知时，按省份生成六岁以内男孩女孩的标签
            List<String> tags = new ArrayList<String>();
            for (int i = 0; i < 6; i++) {
            	String tag = province + "," + "男孩" + "," + i + "岁";
            	List<String> tagsTemp = tagCombine(tag);
            	if (tagsTemp != null) {
            		tags.addAll(tagsTemp);
            	}
            }

            for (int i = 0; i < 6; i++) {
            	String tag = province + "," + "女孩" + "," + i + "岁";
            	List<String> tagsTemp = tagCombine(tag);
            	if (tagsTemp != null) {
            		tags.addAll(tagsTemp);
            	}
            }
            Set<String> tagSet = new HashSet<String>(tags);
            if (tagSet.size() > 0) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS,tagSet));
            }
		}else if (sex != null && age == null) {
		    List<String> tags = new ArrayList<String>();
		    for (int i = 0; i < 6; i++) {
                String tag = province + "," + city + "," + sex +","+ i + "岁";
                List<String> tagsTemp = tagCombine(tag);
                if (tagsTemp != null) {
                    tags.addAll(tagsTemp);
                }
            }
		    Set<String> tagSet = new HashSet<String>(tags);
            if (tagSet.size() > 0) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS,tagSet));
            }
		} else{
			// With everything known there is a single 4-part tag, giving 15 combinations when all
			// parts differ.
			String tag = province + "," + city + "," + sex +","+ age + "岁";
			setTag(tag);
		}
    }

    /**
     * 设置标签值
     * @param tag tag的值用","隔开
     */
    public void setTag(String tag) {
        // Null or empty input sends nothing.
        if (!TextUtils.isEmpty(tag)) {
            List<String> tagsTemp = tagCombine(tag);
            // Null means a part failed validation, so nothing is sent for the whole tag.
            if (tagsTemp == null) {
                return;
            }
            Set<String> tagSet = new HashSet<String>(tagsTemp);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
        }
    }

    /**
     * 建立tag的组合
     */
    public List<String> tagCombine(String tag) {
    	// A single invalid part makes the whole tag return null rather than a partial list.
    	String[] sArray = tag.split(",");
    	// Repeated parts are dropped while keeping first-seen order. For example, "A,A,B" becomes
    	// [A,B], so there are 3 combinations instead of 7.
    	Set<String> tagSet = new LinkedHashSet<String>();
    	for (String tagItem : sArray) {
			if (!PushUtil.isValidTagAndAlias(tagItem)) {
				return null;
			}
			tagSet.add(tagItem);
		}
    	List<String> tagArray = new ArrayList<String>();
    	tagArray.addAll(tagSet);

        return getCombinations(tagArray);
    }

    /**
     * 获取位标记法的组合
     */
    public List<String> getCombinations(List<String> list) {
    	List<String> combinations = new ArrayList<String>();
        long m = 0;
        // For k items, n is 2^k masks. With k=3, masks 0 to 7 are tried, and mask 0 selects
        // nothing and is skipped, leaving 7 results.
        long n = (long) Math.pow(2, list.size());  //根据组合数学原理，排列方式为从1到2的n次方减一种
        for (m = 0; m < n; m++) {
        	String resultItem = null;
            for (int i = 0; i < list.size(); i++) {
            	// Bit i selects element i. For [P,S,A], m=5 (binary 101) yields "P_A" and m=7
            	// yields "P_S_A".
            	if (((m >>> i) & 1) == 1) {        //与1相与判断是否为1,若为1则为其对应位有值
            		if (resultItem == null) {
            			resultItem = list.get(i);
            		}else {
            			resultItem += "_" + list.get(i);
            		}
            	}
            }
        	if (resultItem != null) {
        		combinations.add(resultItem);
        	}
        }
        // Logs the full result list on every call.
        LogUtils.e(TAG, "=========================" + combinations);
        return combinations;
    }

	/**
	 * 设置别名
	 */
    public void setAlias(String alias) {
        // 检查别名的有效性
        if (TextUtils.isEmpty(alias)) {
            return;
        }
        // An alias that fails validation is silently dropped, just like an empty one.
        if (!PushUtil.isValidTagAndAlias(alias)) {
        	return;
        }
        // 调用Handler 设置别名
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));

    }

    /**
     * 初始化定位，只采用网络定位
     */
    private void init() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(ctx);
        // With GPS off, fixes come only from network positioning.
        mLocationManagerProxy.setGpsEnable(false);
        // This instance is the listener, so results arrive in onLocationChanged(AMapLocation) on a
        // later callback.
        mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
    }

    /**
     * Required by the listener interface; only the AMapLocation overload below does any work.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null result or a nonzero error code leaves the previous province, city and area
        // unchanged.
        if (amapLocation != null
                && amapLocation.getAMapException().getErrorCode() == 0) {
            //定位成功回调信息，设置相关消息
            province = amapLocation.getProvince();
            city = amapLocation.getCity();
            area = amapLocation.getDistrict();
            Preferences pre = Preferences.getPreferences(ctx);
            // Each successful fix overwrites the stored values under these keys.
            pre.saveString("province", province);
            pre.saveString("city", city);
            pre.saveString("area", area);
        }
    }
}
