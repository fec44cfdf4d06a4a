/*
 * Holds the settings for one OTEx run and lets them be built step by step, with a check for the
 * required ones. Callers chain Builder setters, then call build(), which rejects a missing
 * fragment tag, QC mode, diagnose data or DER file name and otherwise copies every builder field
 * into a new OTExConfig. Registration data may stay null, and each unset boolean stays false.
 * Getters then return the stored values.
 */
package in.dortavel.otex;

import in.dortavel.otex.fragment.QcSplitManager;

/**
 * Fields are public and not final, so the non-null rules enforced in build() hold only at
 * creation; any caller may later overwrite a field, including with null.
 */
public class OTExConfig {
    public String fragmentTag;
    public QcSplitManager.QcMode qcMode;
    public String diagnoseData;
    public String registrationData;
    public OTEx.DERFileName derFileName;
    public boolean isNeedToAutoStartTest;
    public boolean isNeedToAutoProceedResult;
    public boolean isAsyncImageUpload;

    /**
     * Private, so outside code can only get an instance through Builder.build(); the
     * registerDataJson argument is stored as registrationData.
     */
    private OTExConfig(String fragmentTag, QcSplitManager.QcMode qcMode,
                       String diagnoseData, String registerDataJson,
                       OTEx.DERFileName derFileName, boolean isNeedToAutoStartTest,
                       boolean isNeedToAutoProceedResult, boolean isAsyncImageUpload) {
        this.fragmentTag = fragmentTag;
        this.qcMode = qcMode;
        this.diagnoseData = diagnoseData;
        this.registrationData = registerDataJson;
        this.derFileName = derFileName;
        this.isNeedToAutoStartTest = isNeedToAutoStartTest;
        this.isNeedToAutoProceedResult = isNeedToAutoProceedResult;
        this.isAsyncImageUpload = isAsyncImageUpload;
    }

    /**
     * Builder fields are public as well, so they can be assigned directly instead of through the
     * setters; each setter returns this for chaining.
     */
    public static class Builder {
        public String fragmentTag;
        public QcSplitManager.QcMode qcMode;
        public String diagnoseData;
        public String registrationData;
        public OTEx.DERFileName derFileName;
        public boolean isNeedToAutoStartTest;
        public boolean isNeedToAutoProceedResult;
        public boolean isAsyncImageUpload;

        public Builder setFragmentTag(String fragmentTag) {
            this.fragmentTag = fragmentTag;
            return this;
        }

        public Builder setQcMode(QcSplitManager.QcMode qcMode) {
            this.qcMode = qcMode;
            return this;
        }

        public Builder setDiagnoseData(String diagnoseData) {
            this.diagnoseData = diagnoseData;
            return this;
        }

        public Builder setRegistrationData(String registrationData) {
            this.registrationData = registrationData;
            return this;
        }

        public Builder setDerFileName(OTEx.DERFileName derFileName) {
            this.derFileName = derFileName;
            return this;
        }

        public Builder setIsNeedToAutoStartTest(boolean isNeedToAutoStartTest) {
            this.isNeedToAutoStartTest = isNeedToAutoStartTest;
            return this;
        }

        public Builder setIsNeedToAutoProceedResult(boolean isNeedToAutoProceedResult) {
            this.isNeedToAutoProceedResult = isNeedToAutoProceedResult;
            return this;
        }

        public Builder setAsyncImageUpload(boolean asyncImageUpload) {
            isAsyncImageUpload = asyncImageUpload;
            return this;
        }

        /**
         * Checks run in a fixed order and stop at the first null, so if both qcMode and
         * derFileName are unset, the message names only the QC mode. It throws a plain checked
         * Exception, which callers must catch or declare.
         */
        public OTExConfig build() throws Exception {
            if(fragmentTag == null) {
                throw new Exception("Fragment tag should not be null");
            }

            if(qcMode == null) {
                throw new Exception("Qc Mode should not be null");
            }

            if(diagnoseData == null) {
                throw new Exception("Diagnose data should not be null");
            }

            if(derFileName == null) {
                throw new Exception("DER file should not be null");
            }

            // Each call creates a new config from the builder's current values, so one builder can
            // be changed and built again without touching configs built earlier.
            return new OTExConfig(fragmentTag, qcMode, diagnoseData,
                    registrationData, derFileName, isNeedToAutoStartTest,
                    isNeedToAutoProceedResult, isAsyncImageUpload);
        }
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public QcSplitManager.QcMode getQcMode() {
        return qcMode;
    }

    public String getDiagnoseData() {
        return diagnoseData;
    }

    public String getRegistrationData() {
        return registrationData;
    }

    public OTEx.DERFileName getDerFileName() {
        return derFileName;
    }

    public boolean isNeedToAutoStartTest() {
        return isNeedToAutoStartTest;
    }

    public boolean isNeedToAutoProceedResult() {
        return isNeedToAutoProceedResult;
    }

    public boolean isAsyncImageUpload() {
        return isAsyncImageUpload;
    }
}
