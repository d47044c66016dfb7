/*
 * Stand-in for the AuthCode library (tech.michaelx.authcode): which SMS carries the verification
 * code, and how long the code is.
 */
package tech.michaelx.authcode;

public class CodeConfig {
    final int codeLength;
    final long smsFromStart;
    final String smsBodyStartWith;
    final String smsBodyContains;

    private CodeConfig(Builder b) {
        codeLength = b.codeLength;
        smsFromStart = b.smsFromStart;
        smsBodyStartWith = b.smsBodyStartWith;
        smsBodyContains = b.smsBodyContains;
    }

    public static class Builder {
        private int codeLength = 6;
        private long smsFromStart = -1;
        private String smsBodyStartWith;
        private String smsBodyContains;

        public Builder codeLength(int length) {
            codeLength = length;
            return this;
        }

        /**
         * The sender's number starts with this.
         */
        public Builder smsFromStart(long prefix) {
            smsFromStart = prefix;
            return this;
        }

        public Builder smsBodyStartWith(String text) {
            smsBodyStartWith = text;
            return this;
        }

        public Builder smsBodyContains(String text) {
            smsBodyContains = text;
            return this;
        }

        public CodeConfig build() {
            return new CodeConfig(this);
        }
    }
}
