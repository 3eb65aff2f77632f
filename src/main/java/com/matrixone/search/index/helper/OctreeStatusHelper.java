package com.matrixone.search.index.helper;

public class OctreeStatusHelper {

    // value of "e" in the JSON of the last convert error
    public enum ConvertErrorOnPremise {
        E_NO_TRIANGLE("no_triangle");

        private final String convErrKey;

        private ConvertErrorOnPremise(String convErrKey) {
            this.convErrKey = convErrKey;
        }

        public String getConvErrKey() {
            return convErrKey;
        }
    }
}
