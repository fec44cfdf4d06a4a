/*
 * Reads and writes the app's stored values through the single PreferenceService built on the
 * application context: diagnosis state and list, registration data, result, transaction id, UDID,
 * and two keys. Each value sits under its own string key from the fields below. The string getters
 * return null when nothing has been stored, and writes are applied without waiting for disk.
 * Because the key fields are public and not final, reassigning one changes where later reads and
 * writes go, leaving earlier data under the old name.
 */
package in.dortavel.otexlogistics.utils;

import in.dortavel.otexlogistics.MainApplication;

public class Preference {
    public static String diagnoseStateKey = "diagnose_state";
    public static String diagnoseJsonKey = "diagnose_json";

    public static String registerDataKey = "register_data";
    public static String resultJsonKey = "result_json";
    public static String transactionIdKey = "transaction_id";

    public static String udidKey = "key_udid";
    public static String secretKeyKey = "key_secret";
    public static String encKeyKey = "enc_key";

    public static void setDiagnoseState(AppState state) {
        // Stores the state as its position number rather than its name, so getDiagnoseState
        // depends on AppState keeping the same position mapping.
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setInt(diagnoseStateKey, state.getPosition());
    }

    public static AppState getDiagnoseState() {
        // When no state has been saved, -1 is passed to AppState.fromPosition, so that method
        // decides what an unsaved state becomes.
        return AppState.fromPosition(PreferenceService.getPreferenceService(MainApplication.getAppContext()).getInt(diagnoseStateKey, -1));
    }

    /**
     * Stored exactly as given, and any parsing is left to callers.
     */
    public static void setDiagnoseList(String data) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(diagnoseJsonKey, data);
    }

    public static String getDiagnoseList() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(diagnoseJsonKey);
    }

    public static void setRegistrationData(String data) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(registerDataKey, data);
    }

    public static String getRegistrationData() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(registerDataKey);
    }

    public static void setResult(String data) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(resultJsonKey, data);
    }

    public static String getResult() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(resultJsonKey);
    }


    public static void setTransactionId(String data) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(transactionIdKey, data);
    }

    public static String getTransactionId() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(transactionIdKey);
    }

    /**
     * Returns null until setUDID has stored a value.
     */
    public static String getUDID() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(udidKey);
    }

    public static void setUDID(String udidString) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(udidKey, udidString);
    }

    public static void setSecretKey(String secretKey) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(secretKeyKey, secretKey);
    }

    public static void setEncKey(String encKey) {
        PreferenceService.getPreferenceService(MainApplication.getAppContext()).setString(encKeyKey, encKey);
    }

    public static String getEncKey() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(encKeyKey);
    }

    public static String getSecretKey() {
        return PreferenceService.getPreferenceService(MainApplication.getAppContext()).getString(secretKeyKey);
    }


}
