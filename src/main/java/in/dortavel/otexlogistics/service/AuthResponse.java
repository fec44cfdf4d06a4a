/*
 * Parses the token reply JSON in the constructor into final fields and a list of service groups.
 * Missing keys do not throw: optString gives an empty string, optLong 0 and optBoolean false, so
 * isValid is what confirms a usable token came back. Only malformed JSON, or a group entry that is
 * not an object, throws JSONException. The generation time is not in the JSON and is set by the
 * caller after parsing.
 */
package in.dortavel.otexlogistics.service;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The CAS token reply: the access token, its lifetime in seconds and the service groups it opens,
 * each with the identifier its API host is built from.
 */
public class AuthResponse {

    private final String accessToken;
    private final long expiresIn;
    private final boolean isPublic;
    private final List<ServiceGroup> serviceGroups = new ArrayList<>();
    /**
     * Not parsed from the reply; it stays 0 until setTokenGenerationTime is called.
     */
    private long tokenGenerationTime;

    public AuthResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        accessToken = object.optString("accessToken");
        expiresIn = object.optLong("expiresIn");
        isPublic = object.optBoolean("isPublic");
        JSONArray groups = object.optJSONArray("serviceGroups");
        // A missing or non-array serviceGroups leaves the list empty instead of failing.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            serviceGroups.add(new ServiceGroup(groups.getJSONObject(i)));
        }
    }

    public boolean isValid() {
        // Both parts are needed; for example, a reply without expiresIn parses to 0 and is invalid
        // even when a token is present.
        return !TextUtils.isEmpty(accessToken) && expiresIn > 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public List<ServiceGroup> getServiceGroups() {
        // Returns the list itself, not a copy, so a caller's changes show in this object.
        return serviceGroups;
    }

    public long getTokenGenerationTime() {
        return tokenGenerationTime;
    }

    public void setTokenGenerationTime(long tokenGenerationTime) {
        this.tokenGenerationTime = tokenGenerationTime;
    }

    public static class ServiceGroup {

        private final String name;
        private final String identifier;
        private final boolean isSecure;

        /**
         * Missing keys give an empty name or identifier and isSecure false.
         */
        ServiceGroup(JSONObject object) {
            name = object.optString("name");
            identifier = object.optString("identifier");
            isSecure = object.optBoolean("isSecure");
        }

        public String getName() {
            return name;
        }

        public String getIdentifier() {
            return identifier;
        }

        public boolean getIsSecure() {
            return isSecure;
        }
    }
}
