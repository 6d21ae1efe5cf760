/*
 * Serializable result holder with a message, an untyped payload and a success flag, plus sign-in
 * steps numbered 1 to 8.
 */
package com.dallatec.ecgpatch.utility;

import java.io.Serializable;

public class JR implements Serializable {
    public String Mess;
    public Object Data;
    public boolean Ok;

    public enum SIGN_IN_STEP {
        SignUp(1),
        VerifyCode(2),
        Login(3),
        VCExpired(4),
        PhoneNotFound(5),
        VCInvalid(6),
        Success(7),
        Failed(8);
        int value;
        SIGN_IN_STEP(int val) {
            this.value = val;
        }

        /**
         * Returns the step's fixed number.
         */
        public int Val() {
            return value;
        }
    }
}
