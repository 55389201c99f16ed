// Stand-in for ShareSDK's PlatformDb (a platform's stored session), written for this project: once signed in it answers with the account from ShareSDK's setting.
package cn.sharesdk.framework;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformDb {
    private final String platformName;
    private boolean valid;

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    private String value(String key) {
        return valid ? ShareSDK.account(key) : null;
    }

    public String getUserId() {
        return value("user.id");
    }

    public String getUserName() {
        return value("user.name");
    }

    public String getUserGender() {
        return value("user.gender");
    }

    public String getUserIcon() {
        return value("user.icon");
    }

    public String getPlatformNname() {
        return platformName;
    }

    /** The session as JSON; QQ's also carries the account icon as "iconQzone". */
    public String exportData() {
        JSONObject data = new JSONObject();
        try {
            data.put("userID", getUserId());
            data.put("nickname", getUserName());
            data.put("gender", getUserGender());
            data.put("icon", getUserIcon());
            if ("QQ".equals(platformName)) {
                data.put("iconQzone", getUserIcon());
            }
        } catch (JSONException e) {
        }
        return data.toString();
    }
}
