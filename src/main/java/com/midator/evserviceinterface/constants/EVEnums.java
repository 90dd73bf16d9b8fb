/*
 * Gives each result and reason enum a fixed int code and turns codes back into constants. Every
 * enum implements Coded, and its valueByCode passes values() to the shared byCode scan, which
 * returns null for a code that no constant holds.
 */
package com.midator.evserviceinterface.constants;

/**
 * Result and reason codes shared by the core, the SDK and the service's clients. The core sends
 * the codes as event parameters; the native core stand-in mirrors them.
 */
public class EVEnums {

    /**
     * Lets the one generic byCode helper read the code of any of these enums.
     */
    interface Coded {
        int getCode();
    }

    /**
     * @return the value with this code, or null for an unknown code.
     */
    private static <E extends Coded> E byCode(E[] values, int code) {
        // Scans in declaration order; codes within each enum are distinct, so the first match is
        // the only one.
        for (E value : values) {
            if (value.getCode() == code)
                return value;
        }
        return null;
    }

    public enum abort_reason implements Coded {
        none(0),
        user_cancel(1),
        app_background(2),
        unsupported_device(3),
        abort_low_lighting(4),
        abort_camera_exception(5);

        private final int code;

        abort_reason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static abort_reason valueByCode(int code) {
            return byCode(values(), code);
        }
    }

    public enum enroll_result implements Coded {
        success(0),
        aborted(1),
        error(2);

        private final int code;

        enroll_result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static enroll_result valueByCode(int code) {
            return byCode(values(), code);
        }
    }

    public enum verify_result implements Coded {
        success(0),
        // No capture matched before max_verification_attempts ran out.
        failed(1),
        aborted(2),
        no_enrollments(3),
        key_gen_failed(4),
        error(5);

        private final int code;

        verify_result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * For example, valueByCode(5) gives error, while 6 matches no constant and gives null.
         */
        public static verify_result valueByCode(int code) {
            return byCode(values(), code);
        }
    }

    /**
     * Codes here start at 1, so valueByCode(0) returns null, unlike the other three enums, where 0
     * names a constant.
     */
    public enum license_result implements Coded {
        customer_not_active(1),
        certificate_expired(2),
        certificate_invalid(3);

        private final int code;

        license_result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static license_result valueByCode(int code) {
            return byCode(values(), code);
        }
    }

    /**
     * Compares by identity, so a null result, such as valueByCode on an unknown code, gives false.
     */
    public static boolean enroll_success(enroll_result result) {
        return result == enroll_result.success;
    }

    public static boolean verify_success(verify_result result) {
        return result == verify_result.success;
    }
}
